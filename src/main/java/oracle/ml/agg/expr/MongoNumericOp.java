/*
 * Parses arithmetic operators that take two or more operands (add, multiply, subtract, divide,
 * mod, pow, round, trunc, log, atan2) into a node with one child expression per operand. The
 * constructor first turns the argument into an array and pads a single add or multiply operand
 * with its identity value. It then checks the operand count for the operator and parses each
 * element in order.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonValue;

public class MongoNumericOp extends MongoExpression {

    int size;
    final MongoExpression[] exprs;

    @Override
    public ExpressionType getExpressionType() {
        return opType;
    }

    @Override
    public MongoExpression[] getChildExpressions() {
        return exprs;
    }

    public static boolean isNumericOp(ExpressionType type) {

        return type == ExpressionType.ADD
                || type == ExpressionType.DIVIDE
                || type == ExpressionType.MOD
                || type == ExpressionType.MULTIPLY
                || type == ExpressionType.POW
                || type == ExpressionType.ROUND
                || type == ExpressionType.SUBTRACT
                || type == ExpressionType.TRUNC 
                || type == ExpressionType.LOG
                || type == ExpressionType.ATAN2;
    }

     

    MongoNumericOp(String op, ExpressionType stype, BsonValue expr) throws MongoSodaException {

        this.opType = stype;
        this.opName = op;

        // A scalar argument is wrapped, so a bare "$x" is treated like ["$x"].
        if (!expr.isArray()) {
            BsonArray a = new BsonArray();
            a.add(expr);
            expr = a;
        }


        BsonArray array = expr.asArray();
        int size = array.size();

        // Pads [x] to [x, 0] for add or [x, 1] for multiply so that the count check below passes.
        // A double operand gets a double identity, and anything else gets an int32. When the
        // caller passed an array, this adds to that same BsonArray.
        if (size == 1 && (opType == ExpressionType.ADD 
                    || opType == ExpressionType.MULTIPLY)) {
            if (array.get(0).isDouble()) {
                array.add(new BsonDouble(opType == ExpressionType.ADD ? 0.0 : 1.0));
            } else {
                array.add(new BsonInt32(opType == ExpressionType.ADD ? 0 : 1));
            }
            size = array.size();
        }
        
        // Round and trunc accept one operand, and add and multiply accept any count of two or
        // more. Every other operator needs exactly two, so for example subtract with three
        // operands throws.
        if( (size < 2 && opType != ExpressionType.ROUND && opType != ExpressionType.TRUNC) 
          || ( size > 2 && opType != ExpressionType.ADD && opType != ExpressionType.MULTIPLY) )  {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
        }

        // Children keep the array order, which matters for non-commutative operators such as
        // divide or pow.
        exprs = new MongoExpression[size];
        int i = 0;
        for (BsonValue val : array) {
            exprs[i++] = MongoExpression.createExpression(val);
        }

    }

}
