/*
 * Parses the set-field and unset-field operators from a document with the keys field and input,
 * plus value when setting. The constructor checks the allowed keys and requires field to be a
 * literal string. It then parses input and value into child expressions. When the value is the
 * $$REMOVE variable, the node switches to unset mode, so later stages read getFieldString and
 * unsetField to learn which field to write or remove.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.HashSet;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

public class MongoSetFieldOp extends MongoExpression {

    String field;
    MongoExpression fieldExpr;
    MongoExpression input;
    MongoExpression setVal;
    boolean unset;

    /**
     * Allowed keys for each mode. The unset flag passed to the constructor chooses the set, so for
     * example a value key in unset mode is rejected.
     */
    HashSet<String> setKeys = new HashSet<String>(Arrays.asList(
            new String[] { "field", "input", "value" }));
    HashSet<String> unsetKeys = new HashSet<String>(Arrays.asList(new String[] { "field", "input" }));

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        // When the node was built with unset true, setVal is never assigned, so the second slot is
        // null.
        MongoExpression[] exprs = { input, setVal };
        return exprs;
    }

    public String getFieldString() {
        return field;
    }

    public boolean unsetField() {
        return unset;
    }

     

    MongoSetFieldOp(String op, ExpressionType stype, BsonValue value, boolean unset) throws MongoSodaException {

        this.opType = stype;
        this.opName = op;
        this.unset = unset;

        if (!value.isDocument()) {

            throw new MongoSodaException(MongoMessage.PSH_INVALID_INPUT.get(new Object[]{opName}));
        }

        BsonDocument doc = value.asDocument();

        for (String key : doc.keySet()) {

            // Because && binds tighter than ||, this reads as (unset and key not in unsetKeys) or
            // (not unset and key not in setKeys).
            if (unset && !unsetKeys.contains(key) || !unset && !setKeys.contains(key))
                throw new MongoSodaException(
                        MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(
                        new Object[] { key, opName }));
        }

        BsonValue val = doc.get("field");

        // A field that is missing, BSON null or undefined is rejected before any parsing.
        if ((val == null) || val.isNull() || val.getBsonType() == BsonType.UNDEFINED) {

            throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(new Object[]{"\"field\""}));
        }

        fieldExpr = MongoExpression.createExpression(val);

        // Any field expression that does not parse to a MongoLiteralOp holding a string is
        // rejected, so the field name is fixed when the node is parsed.
        if (fieldExpr instanceof MongoLiteralOp) {

            MongoLiteralOp lit = (MongoLiteralOp) fieldExpr;
            BsonValue fieldVal = lit.getValue();

            if (!fieldVal.isString()) {
                throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(new Object[]{"\"field\""}));
            }

            this.field = fieldVal.asString().getValue();
        }

        else {
            throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(new Object[]{"\"field\""}));

        }

        // Input is not checked for presence. When it is absent, doc.get yields null, and that null
        // is passed to createExpression unchanged.
        input = MongoExpression.createExpression(doc.get("input"));

        if (!unset) {
            val = doc.get("value");
            // Unlike field, a BSON null value is accepted here; only a missing or undefined value
            // throws.
            if (val == null || val.getBsonType() == BsonType.UNDEFINED) {

                throw new MongoSodaException(MongoMessage.PSH_VALUE_NOT_SUPPORTED.get(new Object[]{"\"value\""}));
            }

            
            setVal = MongoExpression.createExpression(val);

            // A value of $$REMOVE turns a set into an unset, so unsetField reports true even
            // though setVal still holds the path node.
            if (setVal instanceof MongoPathExpr) {
                MongoPathExpr expr = (MongoPathExpr) setVal;
                if (MongoPathExpr.VAR_REMOVE.equals(expr.getVariable())) {
                    this.unset = true;
                }
            }

        }
    }
}
