/*
 * Turns a BSON array literal into an expression whose children are its elements, each parsed in
 * order by createExpression.
 */
package oracle.ml.agg.expr;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonValue;

public class MongoArrayExpr extends MongoExpression {
  // number of elements
  final int size;
  MongoExpression[] values;

  public MongoArrayExpr(BsonValue value) throws MongoSodaException {
    BsonArray array = value.asArray();
    this.size = array.size();
    // An empty array gets the shared EMPTY_ARRAY instead of a zero-length allocation, so values is
    // set in both cases.
    if (size > 0) {
      values = new MongoExpression[size];
      int i = 0;
      for (BsonValue val : array) {
        values[i++] = createExpression(val);
      }
    } else {
      // empty array
      values = EMPTY_ARRAY;
    }
  }

  @Override
  public ExpressionStaticType returnType() {
    return ARRAY_ONE;
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.ARRAY_EXPR;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return values;
  }
}
