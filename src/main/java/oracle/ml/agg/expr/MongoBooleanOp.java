/*
 * Parses and, or and not into child expressions: and and or need an array of at least one operand,
 * while not accepts one bare operand or a one-element array.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoBooleanOp extends MongoExpression {
  MongoExpression[] exprs;

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  public static boolean isBooleanOp(ExpressionType type) {
    return (type == ExpressionType.AND) || (type == ExpressionType.OR)
        || (type == ExpressionType.NOT);
  }

  MongoBooleanOp(String op, ExpressionType stype, BsonValue expr) throws MongoSodaException {
    opType = stype;
    opName = op;

    if (!expr.isArray() && stype != ExpressionType.NOT) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }

    BsonArray array = null;
    if (expr.isArray()) {
      array = expr.asArray();
    }

    // A bare operand for not counts as one; for example {$not: "$a"} yields one child built from
    // "$a" itself, while an empty array for and throws.
    int size = array == null ? 1 : array.size();
    if ((size < 1) || ((size > 1) && (opType == ExpressionType.NOT))) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }

    exprs = new MongoExpression[size];
    for (int i = 0; i < size; i++) {
      exprs[i] = createExpression(array == null ? expr : array.get(i));
    }
  }
}
