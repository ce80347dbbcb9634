/*
 * Node for the random-number operator, which takes no operands and has no children. The
 * constructor accepts only an empty document as its argument. Anything else, including an empty
 * array or a non-empty document, throws an invalid-arguments error.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

public class MongoRandOp extends MongoExpression {

    @Override
    public ExpressionType getExpressionType() {
        return ExpressionType.RAND;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return new MongoExpression[0];
    }

     

    MongoRandOp(String op, BsonValue value) throws MongoSodaException {

        this.opName = op;

        if (value.isDocument() && value.asDocument().size() == 0) {
            return;
        }
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));

    }

}
