/*
 * Wraps the argument of the object-to-array operator as one child expression parsed by
 * MongoExpression.createExpression. The type is fixed, so the constructor records only the
 * operator name.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

public class MongoObjectToArrayOp extends MongoExpression {

    MongoExpression expr;

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.OBJECT_TO_ARRAY;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        MongoExpression[] exprs = { expr };
        return exprs;
    }

     

    MongoObjectToArrayOp(String op, BsonValue value) throws MongoSodaException {

        this.opName = op;
        expr = MongoExpression.createExpression(value);
    }


}
