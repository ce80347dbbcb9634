/*
 * Parses the sort-array operator, whose argument is a document with input and sortBy. The
 * inherited validateOpFields and getFieldAsExpression check the keys against getSupportedFields
 * and parse input as the only child expression. sortBy is kept as the raw BSON value and exposed
 * through getSortBy for later stages.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.BsonJsonUtils;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoSortArrayOp extends MongoExpression {

    /**
     * The key set returned by getSupportedFields. It is wrapped as unmodifiable, so callers cannot
     * change it.
     */
    private static final Set<String> SUPPORTED_FIELDS = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList(new String[] { "input", "sortBy" })));

    private MongoExpression input;
    private BsonValue sortBy; // either a document or a number

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        MongoExpression[] childExprs = { input };
        return childExprs;
    }

    @Override
    public Set<String> getSupportedFields() throws MongoSodaException {
        return SUPPORTED_FIELDS;
    }

    public static boolean isSortArrayOp(ExpressionType type) {
        return type == ExpressionType.SORT_ARRAY;
    }

    public BsonValue getSortBy() {
        return sortBy;
    }

     

    MongoSortArrayOp(String op, ExpressionType stype, BsonValue val) throws MongoSodaException {

        this.opType = stype;
        this.opName = op;

        validateOpFields(val);

        BsonDocument doc = val.asDocument();

        input = getFieldAsExpression(doc, "input", true);

        if (doc.containsKey("sortBy")) {
            sortBy = doc.get("sortBy");

            // sortBy must be a number or a non-empty document such as {a: 1}; a string or {} is
            // rejected. The numeric value itself is not range-checked here.
            if ((!sortBy.isDocument() && !BsonJsonUtils.isNumber(sortBy))
                    || (sortBy.isDocument() && sortBy.asDocument().size() == 0)) {
                throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));

            }
        } else {
            // A missing sortBy is reported with its own field-missing message rather than the
            // invalid-arguments one.
            throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get(new Object[]{"sortBy", opName}));
        }

    }


}
