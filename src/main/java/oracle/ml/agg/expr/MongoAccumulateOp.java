/*
 * Parses one group-stage accumulator, such as a sum or average, into a single child expression and
 * keeps the accumulator it belongs to. The operand goes through createExpression once in the
 * constructor, and getChildExpressions hands it to callers walking the expression tree.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonValue;

public class MongoAccumulateOp extends MongoExpression {
  private MongoExpression expr;
  private MongoExpression[] exprs = null;

  private MongoStageGroup.MongoAccumulator accumulator;

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    if (exprs != null) {
      return exprs;
    }

    // The lone operand is wrapped in a new one-element array on every call, so callers always get
    // an array.
    MongoExpression[] childExpr = { expr};
    return childExpr;
  }

  public static boolean isAccumulatorOp(ExpressionType type) {
    return (type == ExpressionType.AVG)
        || (type == ExpressionType.MAX)
        || (type == ExpressionType.MIN)
        || (type == ExpressionType.STD_DEV_POP)
        || (type == ExpressionType.STD_DEV_SAMP)
        || (type == ExpressionType.SUM);
  }

  public MongoStageGroup.MongoAccumulator getAccumulator() {
    return accumulator;
  }

  MongoAccumulateOp(String op, ExpressionType stype, MongoStageGroup.MongoAccumulator acc,
      BsonValue value) throws MongoSodaException {
    opName = op;
    opType = stype;
    accumulator = acc;

    expr = createExpression(value);
  }
}
