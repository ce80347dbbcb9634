/*
 * Parses comparison operators such as eq, lt and cmp, which require exactly two operands given as
 * an array, and keeps them as left and right children in order.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoCompOp extends MongoExpression {
  private MongoExpression expr1;
  private MongoExpression expr2;

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // A new two-element array is built on every call, in operand order.
    MongoExpression[] exprs = { expr1, expr2};
    return exprs;
  }

  public static boolean isCompOp(ExpressionType type) {
    return (type == ExpressionType.CMP) || (type == ExpressionType.EQ)
        || (type == ExpressionType.GT) || (type == ExpressionType.GTE)
        || (type == ExpressionType.LT) || (type == ExpressionType.LTE)
        || (type == ExpressionType.NE);
  }

  MongoCompOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;

    // A bare value or an array of one or three elements throws; for example [ "$a", 5 ] gives
    // expr1 from "$a" and expr2 from 5.
    if (!value.isArray() || value.asArray().size() != 2) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }

    BsonArray array = value.asArray();
    expr1 = createExpression(array.get(0));
    expr2 = createExpression(array.get(1));
  }
}
