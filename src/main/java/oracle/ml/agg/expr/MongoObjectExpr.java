/*
 * Represents an object-literal expression as an insertion-ordered map from field name to parsed
 * value expression. The document constructor validates each key and parses each value through
 * createExpr. In projection mode, a nested document whose first key has no "$" becomes a nested
 * MongoObjectExpr; every other value goes to MongoExpression.createExpression. The node can also
 * be built step by step with the no-argument or single-entry constructor and add. toString renders
 * the tree indented by depth.
 */
package oracle.ml.agg.expr;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoObjectExpr extends MongoExpression {

    /**
     * The LinkedHashMap keeps fields in source order, and getChildExpressions, getEntries, getKeys
     * and toString all follow that order.
     */
    LinkedHashMap<String, MongoExpression> map = new LinkedHashMap<String, MongoExpression>();

     
    public MongoObjectExpr(BsonValue expr) throws MongoSodaException {
        this(expr, false);
    }

    public MongoObjectExpr() {
    }

    public MongoObjectExpr(BsonValue expr, boolean forProjection) throws MongoSodaException {

        this();
        BsonDocument doc = expr.asDocument();

        for (Map.Entry<String, BsonValue> e : doc.entrySet()) {

            String key = e.getKey();

            validateFieldName(key, forProjection);
            // Each key is validated before its value is parsed, so a bad name fails before any
            // nested parsing is done.
            map.put(key, createExpr(e.getValue(), forProjection));
        }
    }

    /**
     * Recurses only for a non-empty document in projection mode whose first key lacks a leading
     * "$". For example, {a: {b: 1}} nests, while {a: {$add: [...]}} and {a: {}} go to
     * createExpression. Only the first key is inspected.
     */
    static public MongoExpression createExpr(BsonValue value, boolean forProjection) throws MongoSodaException {
        if (forProjection && value.isDocument()) {
            BsonDocument doc = (BsonDocument) value;
            if (!doc.isEmpty()) {
                String firstKey = doc.getFirstKey();
                if (!firstKey.startsWith("$")) {
                    return new MongoObjectExpr(value, forProjection);
                }
            }
        }

        return MongoExpression.createExpression(value);
    }

    public MongoObjectExpr(String key, MongoExpression value) {
        this();
        map.put(key, value);
    }


    /**
     * Each entry prints its key indented one level deeper, then its value rendered at that same
     * depth. Entries are separated by ",\n", and the closing brace is appended without
     * indentation.
     */
    public void toString(StringBuilder builder, int depth) {
        indent(builder, depth);
        builder.append("MongoObjectExpr {\n");
        boolean first = true;
        for (Map.Entry<String, MongoExpression> e : map.entrySet()) {
            if (!first)
                builder.append(",\n");

            indent(builder, depth + 1);
            builder.append(e.getKey());
            builder.append(" :\n");
            e.getValue().toString(builder, depth + 1);
            first = false;
        }
        builder.append("}");

    }

    /**
     * Putting a key that already exists replaces its value but keeps its original position in the
     * order.
     */
    public void add(String key, MongoExpression value) {
        map.put(key, value);
    }

    public MongoExpression getExpression(String key) {
        return map.get(key);
    }

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.OBJ_EXPR;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return map.values().toArray(new MongoExpression[0]);
    }

    @Override
    public ExpressionStaticType returnType() {
        return OBJ_ONE;
    }


    public Set<Map.Entry<String, MongoExpression>> getEntries() {
        return map.entrySet();
    }

    public Set<String> getKeys() {
        return map.keySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }



    /**
     * Dots are rejected only outside projection, where a dotted key would be a nested path. A NUL
     * character is rejected in both modes.
     */
    private void validateFieldName(String key, boolean forProjection) throws MongoSodaException {
        if (!forProjection && key.indexOf('.') != -1) {
            throw new MongoSodaException(
                    MongoMessage.RR_INVALID_CHAR_IN_NAME.get(new Object[]{Character.valueOf('.')}));
        }

        if (key.indexOf(0) != -1) {
            throw new MongoSodaException(
                    MongoMessage.RR_INVALID_CHAR_IN_NAME.get(new Object[]{"\0"}));
        }
    }



}
