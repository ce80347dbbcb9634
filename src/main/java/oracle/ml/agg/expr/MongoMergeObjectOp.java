/*
 * Parses a $mergeObjects array into one child expression per element, kept in array order.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

/**
 * { $mergeObjects: [ { quarter: "$q1", region: "n" }, { qty: "$qty", price: "$price" } ] }
 */
public class MongoMergeObjectOp extends MongoExpression {

  final MongoExpression[] exprArray;

  @Override
  public ExpressionType getExpressionType() {
    // This type is fixed whatever op name is passed to the constructor, which only sets opName.
    return ExpressionType.MERGE_OBJECTS;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprArray;
  }

  MongoMergeObjectOp(String op, BsonValue value) throws MongoSodaException {
    this.opName = op;
    // Any array length is accepted, and an empty array yields no children. A non-array argument is
    // refused.
    if (value.isArray()) {
      BsonArray array = value.asArray();
      int size = array.size();
      exprArray = new MongoExpression[size];
      for (int i = 0; i < size; i++) {
        exprArray[i] = MongoExpression.createExpression(array.get(i));
      }
    } else {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
  }
}
