/*
 * Parses the array argument of $ifNull into one or more candidate expressions followed by a final
 * replacement expression. getChildExpressions returns them in the same order, with the replacement
 * last.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * $ifNull:
 *
 * ex: { $ifNull: [ { $ifNull: [ { $trim: { input: "$user.age" } }, 0 ] }, 1 ] }
 * <p>
 * { $ifNull: [ <expression>, ..., <replacement-expression-if-null> ] }
 */
public class MongoIfNullOp extends MongoExpression {

  MongoExpression[] inputs;
  MongoExpression replace;
  int size;

  @Override
  public ExpressionType getExpressionType() {
      return this.opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // Copies inputs into an array one slot longer and puts replace in that last slot.
    MongoExpression[] allExprs = Arrays.copyOf(inputs, inputs.length + 1);
    allExprs[inputs.length] = replace;
    return allExprs;
  }

  public static boolean isIfNullOp(ExpressionType type) {
    return (type == ExpressionType.IF_NULL);
  }

  MongoIfNullOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opType = stype;
    this.opName = op;
    // At least two elements are needed. For example, ["$a", "$b", 0] gives size 2, inputs for "$a"
    // and "$b", and replace for 0. A one-element array or a non-array argument is refused.
    if (value.isArray() && value.asArray().size() >= 2) {
      BsonArray array = value.asArray();
      size = array.size() -1;
      inputs = new MongoExpression[size];
      for (int i = 0; i < size; i++) {
        inputs[i] = MongoExpression.createExpression(array.get(i));
      }
      replace = MongoExpression.createExpression(array.get(size));
    } else {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
  }
}
