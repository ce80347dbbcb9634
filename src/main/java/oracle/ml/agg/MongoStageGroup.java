package oracle.ml.agg;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * 
 * Class to represent the $group operator in pipeline mode
 *
 */
public class MongoStageGroup extends PipelineStage {

    /**
     * enum to hold the supported aggregate operators
     *
     */
    public static enum MongoAccumulator {
        $avg,
        $max,
        $min,
        $stdDevPop,
        $stdDevSamp,
        $sum,
        $addToSet,
        $count,
        $first,
        $last,
        $merge,
        $push,
        $top,
        $bottom
    }

    private MongoExpression keyExpression; // if keys are dynamic    
    private LinkedHashMap<String, MongoExpression> keyExpressions; // If keys are static                   
    private MongoAccumulator[] accumulators; // the aggregate operators
    private String[] fields; // field names
    private MongoExpression[] expressions; // expressions of the aggregate fields
    private int size; // number of accumulators
    private Map<Integer, BsonDocument> topBottomSortBy = null; // holds top/bottom sortbys, map key is the position in the expressions array.

    
    /**
     * Init the group operator
     * 
     * @param stageVal BsonValue containing the definition of the state
     * @throws MongoSodaException
     */
    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        BsonDocument document = assertDocument(stageVal);
        BsonValue keyVal = document.get("_id"); // Get the _id field from the document
        int idx;
        BsonDocument keyDoc;
        MongoExpression expr;

        if (keyVal == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_NO_ID_IN_GBY);
        }

        // Parse the _id field to either get an expression or a document of expressions
        if (keyVal.isDocument() && !keyVal.asDocument().isEmpty()) {
            keyDoc = keyVal.asDocument();
            // A single-key document whose key starts with "$" is an operator expression such as
            // {$toUpper: "$x"}, not a composite key, so it becomes one expression.
            if (keyDoc.size() == 1 && (keyDoc.getFirstKey().startsWith("$"))) {
                keyExpression = MongoExpression.createExpression(keyVal);
            } else {
                setKeyExpressions(keyDoc);
            }
        } else {
            // Non-documents and an empty document are both treated as a single key expression, so
            // {} never reaches setKeyExpressions.
            keyExpression = MongoExpression.createExpression(keyVal);
        }

        // Every key other than _id is one accumulator field, so the three parallel arrays are
        // sized to the document minus the _id entry. For { _id: ..., a: {...}, b: {...} } this
        // gives size 2.
        size = document.size() - 1;
        accumulators = new MongoAccumulator[size];
        expressions = new MongoExpression[size];
        fields = new String[size];

        idx = 0;  // index to hold the current accumulator index
        
        // loop through the input fields and parse them as aggregate operators
        for (Map.Entry<String, BsonValue> entry : document.entrySet()) {
            String key = entry.getKey();
            if ("_id".equals(key)) {
                continue;
            }
            // The same idx addresses fields, accumulators and expressions, so entry i of each
            // array describes one output field in document order.
            fields[idx] = key; // field name
            BsonValue value = entry.getValue();
            if (!value.isDocument()) {
                throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_OBJ.get("$group", key));
            }
            BsonDocument doc = value.asDocument();
            if (doc.size() != 1) {
                throw new MongoSodaException(MongoMessage.RR_GBY_FIELD_NOT_SINGL.get("$group", key));
            }

            key = doc.getFirstKey();
            try {
                accumulators[idx] = MongoAccumulator.valueOf(key);   // get the accumulator function            
            } catch (IllegalArgumentException e) {
                throw new MongoSodaException(
                    MongoMessage.RR_GBY_FIELD_NOT_ACCUM.get("$group", fields[idx], key));
            }
            // parse the expression, for $top and $bottom, get the sortBy and store it in a map, create expression from output field.
            if (accumulators[idx] == MongoAccumulator.$top || accumulators[idx] == MongoAccumulator.$bottom) {
                // The sortBy map is only created once a $top or $bottom is seen, so it stays null
                // for groups without them and callers must check for null.
                if (topBottomSortBy == null) {
                    topBottomSortBy = new HashMap<>(1);
                }
                // The sortBy document goes into topBottomSortBy under idx, so lookups by
                // accumulator position line up with the expressions array.
                expr = getTopBottomExpression(doc.get(key), idx, accumulators[idx]);
            } else {
                expr = MongoExpression.createExpression(doc.get(key));
            }
            expressions[idx] = expr;
            // $first, $last and $addToSet reject an array expression as their argument.
            if (((accumulators[idx] == MongoAccumulator.$first 
                || accumulators[idx] == MongoAccumulator.$last
                || accumulators[idx] == MongoAccumulator.$addToSet)
                && expr.getExpressionType() == MongoExpression.ExpressionType.ARRAY_EXPR)) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_EXPR_ACCUM.get(accumulators[idx]));
            } else if (accumulators[idx] == MongoAccumulator.$count) {
                // $count can't support any expression
                if (expr.getExpressionType() != MongoExpression.ExpressionType.OBJ_EXPR
                    || expr.getChildExpressions().length != 0) {
                    throw new MongoSodaException(MongoMessage.RR_GBY_BAD_COUNT.get());
                }
            }
            idx++;
        }
    }

    /**
     * Parse the _id field to check if it is a map of expressions.
     *
     * @param keyVal
     * @throws MongoSodaException
     */
    private void setKeyExpressions(BsonDocument keyVal) throws MongoSodaException {
        MongoExpression expr;

        // LinkedHashMap keeps the _id sub-keys in their input order.
        keyExpressions = new LinkedHashMap<>();
        for (Map.Entry<String, BsonValue> entry : keyVal.entrySet()) {
            expr = MongoExpression.createExpression(entry.getValue());
            keyExpressions.put(entry.getKey(), expr);
        }
    }
    
    /**
     * Parse the accumulator expression and validate the input
     *
     * @param topBottomValue
     * @param accumPosition
     * @param accum
     * @return
     * @throws MongoSodaException
     */
    private MongoExpression getTopBottomExpression(BsonValue topBottomValue, int accumPosition, MongoAccumulator accum) throws MongoSodaException {
        if (!topBottomValue.isDocument()) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_ACCUM_INPUT.get(accum.toString(), "object"));
        }
        BsonDocument doc = topBottomValue.asDocument();
        // The document must contain exactly sortBy and output; a missing key or any third key is
        // rejected.
        if (!(doc.containsKey("sortBy") && doc.containsKey("output"))
            || doc.size() > 2) {
            throw new MongoSodaException((MongoMessage.RR_INVALID_TOP_BOT_ACUM.get(accum.toString())));
        }
        BsonValue sortBy = doc.get("sortBy");
        if (!sortBy.isDocument()) {
            throw new MongoSodaException(MongoMessage.RR_ACCUM_MISSING_FIELD.get("sortBy", accum.toString()));
        }
        BsonDocument sortDoc = sortBy.asDocument();
        topBottomSortBy.put(accumPosition, sortDoc); // store the sortBy information
        // Validate the sort document
        for (Map.Entry<String, BsonValue> sort : sortDoc.entrySet()) {
            String key = sort.getKey();
            if (key.isEmpty()) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_KEY);
            }
            BsonValue val = sort.getValue();
            if (!BsonJsonUtils.isNumber(val)) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE);
            } else {
                // The number is truncated to int before the check, so 1.5 becomes 1 and passes,
                // while 0 or 2 are rejected.
                int order = BsonJsonUtils.asNumber(val).intValue();
                if (order != 1 && order != -1) {
                    throw new MongoSodaException(MongoMessage.RR_INVALID_SORTBY_VALUE);
                }
            }
        }
        return MongoExpression.createExpression(doc.get("output"));
    }

    @Override
    public StageType getStageType() {
        return StageType.GROUP;
    }

    public MongoExpression getKeyExpression() {
        return keyExpression;
    }

    public LinkedHashMap<String, MongoExpression> getKeyExpressions() {
        return keyExpressions;
    }

    public String[] getFields() {
        return fields;
    }

    public MongoAccumulator[] getAccumulators() {
        return accumulators;
    }

    public MongoExpression[] getExpressions() {
        return expressions;
    }
    
    public Map<Integer, BsonDocument> getTopBottomSortBy() {
        return topBottomSortBy;
    }
}
