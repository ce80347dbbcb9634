/*
 * Parses a $project stage into one tree of object expressions plus a projection mode. init pulls
 * an include/exclude _id out into removeKey. Each remaining field then goes through
 * getNormalizedExpression, which turns flags into TRUE/FALSE literals and fixes the mode through
 * setMode, and through normalizeEntry, which nests dotted keys. merge folds every entry into the
 * shared projection, so paths with a common first step share one nested object.
 */
package oracle.ml.agg;

import java.util.AbstractMap;
import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * 
 * Class to represent the $project operator in pipeline mode
 *
 */
public class MongoStageProject extends PipelineStage {

    /**
     * This class never picks SET itself; once SET is in effect, setMode accepts any later mode and
     * values skip the flag test.
     */
    enum ProjectionMode {
        EXCLUDE, INCLUDE, SET
    }

    /**
     * Set to the negation of the _id flag; it stays false when _id is absent or holds an
     * expression.
     */
    protected boolean removeKey;
    protected MongoObjectExpr projection;
    protected ProjectionMode projectionMode;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (!stageVal.isDocument()) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, 
                "$project", stageVal.getBsonType().toString());
        }
        BsonDocument selector = stageVal.asDocument();
        int size = selector.size();
        if (size == 0) {
            throw MongoCmd.buildException(MongoMessage.RR_EMPTY_PROJECT);
        }
        // An _id given as a flag is removed from the selector, and so from the input document
        // itself, so it never affects the mode. For example, {_id: 0, a: 1} gives removeKey true
        // and INCLUDE mode. An _id holding an expression stays in the selector and is parsed like
        // any other field.
        BsonValue idValue = selector.get("_id");
        if (idValue != null) {
            Boolean incExclude = getIncExc(idValue);
            if (incExclude != null) {
                removeKey = !incExclude;
                selector.remove("_id");
                size--;
            }
        }

        // Only _id was given, so the stage defaults to including.
        if (size == 0) {
            projectionMode = ProjectionMode.INCLUDE;
        }

        projection = new MongoObjectExpr();
        for (Map.Entry<String, BsonValue> entry : selector.entrySet()) {
            Map.Entry<String, MongoExpression> e = getNormalizedEntry(entry);
            merge(projection, e.getKey(), e.getValue());
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.PROJECT;
    }

    /**
     * When both the existing and the new value are objects, the new entries are merged into the
     * existing child in place, recursively. For example, a.b: 1 then a.c: 1 yields a: {b: true, c:
     * true}, while a: 1 then a.b: 1 clash at a.
     */
    protected void merge(MongoObjectExpr result, String key, MongoExpression value) throws MongoSodaException {
        MongoExpression existing = result.getExpression(key);
        if (existing == null) {
            result.add(key, value);
            return;
        }
        if ((existing.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR
            && value.getExpressionType() == MongoExpression.ExpressionType.OBJ_EXPR)) {
            MongoObjectExpr existingChild = (MongoObjectExpr) existing;
            MongoObjectExpr newChild = (MongoObjectExpr) value;
            for (Map.Entry<String, MongoExpression> e : newChild.getEntries()) {
                merge(existingChild, e.getKey(), e.getValue());
            }
        } else {
            throw MongoCmd.buildException(MongoMessage.RR_PROJECT_CONFLICT, key);
        }
    }

    protected Map.Entry<String, MongoExpression> getNormalizedEntry(Map.Entry<String, BsonValue> entry) throws MongoSodaException {
        String key = entry.getKey();
        MongoExpression value = getNormalizedExpression(entry.getValue());
        return normalizeEntry(key, value);
    }

    protected Map.Entry<String, MongoExpression> normalizeEntry(String key, MongoExpression value) throws MongoSodaException {
        if (key.isEmpty()) {
            throw MongoCmd.buildException(MongoMessage.RR_PROJ_PATH_EMPTY);
        }
        if (key.startsWith("$") && !"$id".equals(key) && !"$db".equals(key) && !"$ref".equals(key)) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_START);
        }
        if (key.endsWith(".")) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_FIELD_NAME_END);
        }
        String[] steps = MongoExpression.parsePath(key);

        // wrap the value in nested objects for each path step after the first
        for (int j = steps.length - 1; j > 0; j--) {
            // Nesting is built from the innermost step outward. For steps a, b, c with value TRUE
            // this gives {c: TRUE}, then {b: {c: TRUE}}, and finally the entry a -> {b: {c:
            // TRUE}}.
            if (steps[j].isEmpty()) {
                throw MongoCmd.buildException(MongoMessage.RR_PROJ_PATH_EMPTY);
            }
            value = new MongoObjectExpr(steps[j], value);
        }
        return new AbstractMap.SimpleEntry<>(steps[0], value);
    }

    /**
     * Plain booleans and numbers become the shared TRUE or FALSE literal and set the mode
     * directly. Anything else is parsed as an expression and normalized recursively.
     */
    private MongoExpression getNormalizedExpression(BsonValue value) throws MongoSodaException {
        if (projectionMode == ProjectionMode.SET) {
            return normalizeAndSetMode(MongoExpression.createExpression(value));
        }
        Boolean b = getIncExc(value);
        if (b == null) {
            MongoExpression expr = MongoObjectExpr.createExpr(value, true);
            return normalizeAndSetMode(expr);
        }
        if (b) {
            setMode(ProjectionMode.INCLUDE);
            return MongoLiteralOp.TRUE;
        }
        setMode(ProjectionMode.EXCLUDE);
        return MongoLiteralOp.FALSE;
    }

    /**
     * Nonzero means include; any type other than boolean or number gives null, so callers treat
     * the value as an expression. For example, 2 and -1 both include, and 0L excludes.
     */
    private Boolean getIncExc(BsonValue value) throws MongoSodaException {
        switch (value.getBsonType()) {
        case BOOLEAN:
            return value.asBoolean().getValue();
        case INT32:
            return value.asInt32().intValue() != 0;
        case INT64:
            return value.asInt64().longValue() != 0;
        case DECIMAL128:
            // Decimal128 is tested as a double, like DOUBLE, so a fraction such as 0.5 counts as
            // include.
            return value.asDecimal128().doubleValue() != 0;
        case DOUBLE:
            return value.asDouble().doubleValue() != 0;
        default:
            break;
        }
        return null;
    }

    private MongoExpression normalizeAndSetMode(MongoExpression expr) throws MongoSodaException {
        switch (expr.getExpressionType()) {
        case ARRAY_EXPR:
            // if in set mode, leave array expression unchanged. If in any other mode,
            // switch to include mode
            if (projectionMode == ProjectionMode.SET) {
                return expr;
            }
            break;
        case LITERAL:
            if (projectionMode == ProjectionMode.SET) {
                return expr;
            }
            MongoLiteralOp op = (MongoLiteralOp) expr;
            BsonValue value = op.getValue();
            Boolean val = null;
            // Dollar literals are kept verbatim, even when their value would read as a flag.
            if (!op.isDollarLiteral() && ((val = getIncExc(value)) != null)) {
                if (val) {
                    setMode(ProjectionMode.INCLUDE);
                    return MongoLiteralOp.TRUE;
                }
                setMode(ProjectionMode.EXCLUDE);
                return MongoLiteralOp.FALSE;
            }
            // a dollarLiteral or a non-include/exclude value is kept as an include
            setMode(ProjectionMode.INCLUDE);
            return expr;
        case OBJ_EXPR:
            MongoObjectExpr obj = (MongoObjectExpr) expr;
            if (obj.isEmpty() && projectionMode != ProjectionMode.SET) {
                // BAD_PROJ_FIELD: projection object can't be nested
                throw MongoCmd.buildException(MongoMessage.RR_BAD_NESTED_PROJECT);
            }
            // The object is rebuilt rather than edited. Each child value is normalized first, then
            // a dotted child key is nested through normalizeEntry; add is used directly, so
            // rebuilt children are not merged with each other.
            MongoObjectExpr newObject = new MongoObjectExpr();
            for (String key : obj.getKeys()) {
                MongoExpression newExpr = normalizeAndSetMode(obj.getExpression(key));
                Map.Entry<String, MongoExpression> newEntry = normalizeEntry(key, newExpr);
                newObject.add(newEntry.getKey(), newEntry.getValue());
            }
            return newObject;
        default:
            break;
        }
        // Array expressions outside SET mode, and every other expression kind, count as includes
        // and are kept unchanged.
        setMode(ProjectionMode.INCLUDE);
        return expr;
    }

    /**
     * The first call fixes the mode. A later, different mode fails as a mixed projection unless
     * the current mode is SET; for example, {a: 1, b: 0} sets INCLUDE and then fails on b.
     */
    private void setMode(ProjectionMode value) throws MongoSodaException {
        if (projectionMode == null) {
            this.projectionMode = value;
            return;
        }
        if (projectionMode != value && projectionMode != ProjectionMode.SET) {
            throw MongoCmd.buildException(MongoMessage.RR_MIXED_PROJECT);
        }

    }

    public MongoObjectExpr getProjection() {
        return projection;
    }

    public ProjectionMode getMode() {
        return projectionMode;
    }

    public boolean removeKey() {
        return removeKey;
    }
}
