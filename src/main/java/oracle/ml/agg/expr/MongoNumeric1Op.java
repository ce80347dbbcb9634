/*
 * Builds a parse-tree node for a single-argument numeric operator, such as absolute value,
 * rounding, logarithms and trigonometric functions. The constructor records the operator name and
 * type, unwraps a one-element array into its only element, and parses the result into one child
 * expression through MongoExpression.createExpression. getChildExpressions exposes that child, and
 * getExpressionType returns the stored type.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoNumeric1Op extends MongoExpression {

    private MongoExpression expr;

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        MongoExpression[] exprs = { expr };
        return exprs;
    }

    /**
     * True only for the eighteen single-argument types listed here, so a caller can use it to tell
     * whether a type belongs to this node class.
     */
    public static boolean isNumeric1Op(ExpressionType type) {
        return type == ExpressionType.ABS
                || type == ExpressionType.CEIL
                || type == ExpressionType.EXP 
                || type == ExpressionType.FLOOR
                || type == ExpressionType.LN
                || type == ExpressionType.LOG10
                || type == ExpressionType.SQRT
                || type == ExpressionType.SIN
                || type == ExpressionType.COS
                || type == ExpressionType.TAN
                || type == ExpressionType.ASIN
                || type == ExpressionType.ACOS
                || type == ExpressionType.ATAN
                || type == ExpressionType.SINH
                || type == ExpressionType.COSH
                || type == ExpressionType.TANH
                || type == ExpressionType.DEGREES_TO_RADIANS
                || type == ExpressionType.RADIANS_TO_DEGREES;
     }

    

    MongoNumeric1Op(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {

        this.opType = stype;
        this.opName = op;

        // A one-element array such as ["$x"] and the bare "$x" give the same child. Arrays of any
        // other length, including an empty one, are passed whole to createExpression.
        if (value.isArray()) {
            BsonArray arr = value.asArray();
            if (arr.size() == 1) {
                value = arr.get(0);
            }

        }

        this.expr = MongoExpression.createExpression(value);
    }
}
