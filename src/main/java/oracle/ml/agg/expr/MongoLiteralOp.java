/*
 * Wraps a constant BSON value as a leaf expression with no children. It reports LITERAL as its
 * type and derives its static return type from the value's BSON type. The one-argument constructor
 * leaves dollarLiteral false.
 */
package oracle.ml.agg.expr;

import org.bson.BsonBoolean;
import org.bson.BsonValue;

/**
 * 1, -10, true, false, "string"
 */
public class MongoLiteralOp extends  MongoExpression {
  /**
   * Shared instances for the two boolean constants, each built with dollarLiteral false.
   */
  public static MongoLiteralOp TRUE = new MongoLiteralOp(new BsonBoolean(true));
  public static MongoLiteralOp FALSE = new MongoLiteralOp(new BsonBoolean(false));
  BsonValue value;
  boolean dollarLiteral; // true if composed with dollar literal

  public MongoLiteralOp(BsonValue expr, boolean dollarLiteral) {
    this.opName = "literal";
    this.dollarLiteral = dollarLiteral;
    this.value = expr;
  }

  public MongoLiteralOp(BsonValue value) {
    this(value, false);
  }
  @Override
  public void toString(StringBuilder builder, int depth) {
    indent(builder, depth);
    // Prints the BSON value's own string form after the indentation for depth.
    builder.append(value.toString());
  }

  public BsonValue getValue() {
    return value;
  }

  @Override
  public ExpressionStaticType returnType() {
    // Maps the twelve listed BSON types to their static-type constants. Any other type, such as a
    // TIMESTAMP or REGULAR_EXPRESSION value, yields ITEM_ONE.
    switch(value.getBsonType()) {
      case BINARY:
        return BINARY_ONE;
      case BOOLEAN:
        return BOOLEAN_ONE;
      case DATE_TIME:
        return DATE_ONE;
      case DECIMAL128:
        return DECIMAL_ONE;
      case DOUBLE:
        return DOUBLE_ONE;
      case INT32:
       return INT32_ONE;
      case INT64:
        return INT64_ONE;
      case NULL:
        return NULL_ONE;
      case OBJECT_ID:
        return OBJID_ONE;
      case STRING:
        return STRING_ONE;
      case ARRAY:
        return ARRAY_ONE;
      case DOCUMENT:
        return OBJ_ONE;
      default:
        return ITEM_ONE;
    }
  }

  @Override
  public ExpressionType getExpressionType() {
    return ExpressionType.LITERAL;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return new MongoExpression[0];
  }

  public boolean isDollarLiteral() {
    return dollarLiteral;
  }
}
