/*
 * Parses a trim-family operator's argument document, which holds one or two fields, into child
 * expressions: slot 0 for "input" and slot 1 for "chars" when given. A literal string for chars is
 * also kept as an array of Unicode code points.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoTrimStrOp extends MongoExpression {
  private static final Set<String> SUPPORTED_FIELDS = Collections
      .unmodifiableSet(new HashSet<String>(Arrays
          .asList("input", "chars")));
  MongoExpression[] exprs;
  /**
   * Stays null when chars is absent or is not a string literal; for "ab" it holds [97, 98].
   */
  int[] constantChars = null;

  int size;

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    return SUPPORTED_FIELDS;
  }

  public static boolean isTrimOp(ExpressionType type) {
    return type == ExpressionType.TRIM
        || type == ExpressionType.LTRIM
        || type == ExpressionType.RTRIM;
  }

  MongoTrimStrOp(String op, ExpressionType stype, BsonValue value)
      throws MongoSodaException {
    opType = stype;
    opName = op;
    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    size = doc.size();

    // Only one or two fields are accepted, and exprs is sized to that count.
    if (size > 2 || size < 1) {
      throw new MongoSodaException(
          MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }

    exprs = new MongoExpression[size];

    exprs[0] = getFieldAsExpression(doc, "input", true);

    BsonValue val = doc.get("chars");
    if (val != null) {
      if (val.isString()) {
        constantChars = val.asString().getValue().codePoints().toArray();
      }

      exprs[1] = createExpression(val);
    }
  }
}
