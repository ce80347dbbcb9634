/*
 * Parses the set operators and the all-elements-true and any-element-true tests into a node with
 * one child per array operand. Union and intersection also accept a single non-array operand,
 * which becomes the only child. Every other operator requires an array, and the operand count is
 * checked per operator.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoSetOp extends MongoExpression {

    private MongoExpression[] exprs;

    
    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return exprs;
    }

    public static boolean isSetOp(ExpressionType type) {

        return type == ExpressionType.ALL_ELEMENTS_TRUE
                || type == ExpressionType.ANY_ELEMENT_TRUE
                || type == ExpressionType.SET_DIFFERENCE
                || type == ExpressionType.SET_EQUALS
                || type == ExpressionType.SET_INTERSECTION
                || type == ExpressionType.SET_IS_SUBSET
                || type == ExpressionType.SET_UNION;
    }

     

    MongoSetOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {

        this.opName = op;
        this.opType = stype;

        // Throws when value is null, or when it is not an array and the operator is neither union
        // nor intersection.
        if (value == null || !(value.isArray()
                                || (opType == ExpressionType.SET_UNION || opType == ExpressionType.SET_INTERSECTION))) {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
        }

        if (value.isArray()) {
            BsonArray array = value.asArray();

            int size = array.size();
            // An empty array is padded in place with one empty array, so [] becomes [[]] with size
            // 1. That passes for the all/any tests and for union, intersection and equals, but set
            // difference and subset still fail because they need exactly two operands.
            if (size == 0) {
                array.add(new BsonArray());
                size = 1;
            }

            // All/any need exactly one operand, and difference and subset exactly two. Union,
            // intersection, equals and any other type fall through with no count check.
            switch (opType) {
                case ALL_ELEMENTS_TRUE:
                case ANY_ELEMENT_TRUE:
                    if (size != 1) {
                        throw new MongoSodaException(
                                MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                    }
                    break;

                case SET_DIFFERENCE:
                case SET_IS_SUBSET:
                    if (size != 2) {
                        throw new MongoSodaException(
                                MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
                    }
                    break;

                case SET_UNION:
                case SET_INTERSECTION:
                case SET_EQUALS:
                default:
                    break;
            }

            exprs = new MongoExpression[size];

            for (int i = 0; i < size; i++) {
                exprs[i] = MongoExpression.createExpression(array.get(i));
            }
        } else {

            // Reached only for union or intersection with a non-array operand, such as a path that
            // is expected to hold an array.
            exprs = new MongoExpression[1];
            exprs[0] = MongoExpression.createExpression(value);
        }
    }

}
