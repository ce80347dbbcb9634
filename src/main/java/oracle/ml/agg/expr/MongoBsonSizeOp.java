/*
 * Parses a single-operand size operator, unwrapping a one-element array so ["$doc"] and "$doc"
 * give the same child.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

public class MongoBsonSizeOp extends MongoExpression {
  MongoExpression expr;

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    MongoExpression[] exprs = { expr};
    return exprs;
  }

  MongoBsonSizeOp(String op, ExpressionType stype, BsonValue expr) throws MongoSodaException {
    opType = stype;
    opName = op;

    if (expr.isArray()) {
      if (expr.asArray().size() != 1) {
        throw new MongoSodaException(MongoMessage.RR_INVALID_BSONSIZE);
      }
      // Reassigns the parameter, from which the field is set next; arrays of any other length
      // throw.
      expr = expr.asArray().get(0);
    }
    this.expr = createExpression(expr);
  }
}
