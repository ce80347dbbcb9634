/*
 * Represents a $cond expression by parsing its argument into three child expressions: the
 * condition, the true case and the false case. The constructor accepts the document form with if,
 * then and else keys or the three-element array form, and refuses anything else.
 * getChildExpressions returns the three children in that positional order.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * $cond: [ <boolean-expression>, <true-case>, <false-case> ] $cond: { if: <boolean-expression>, then: <true-case>, else: <false-case> }
 * <p>
 * ex: { $project: { field: {$cond: { if: { $gte: [ "$qty", 250 ] }, then: 30,else: 20} }}}
 */
public class MongoCondOp extends MongoExpression {

  /**
   * These are the only keys allowed in the document form. The constructor passes the whole value
   * to validateOpFields before it reads any of them.
   */
  private static final Set<String> SUPPORTED_FIELDS =
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("if", "then", "else")));

  MongoExpression opIf; // if : true : false
  MongoExpression opThen;
  MongoExpression opElse;

  @Override
  public ExpressionType getExpressionType() {
    return this.opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // The order is fixed: index 0 is the condition, 1 the true case and 2 the false case.
    MongoExpression[] exprs = {opIf,opThen,opElse};
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    return SUPPORTED_FIELDS;
  }

  public static boolean isCondOp(ExpressionType type) {
    return (type == ExpressionType.COND);
  }

  MongoCondOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opType = stype;
    this.opName = op;
    BsonValue opv = null;
    BsonValue opt = null;
    BsonValue ope = null;
    if (value.isDocument()) {
      validateOpFields(value);
      BsonDocument doc = value.asDocument();
      opv = doc.get("if");
      opt = doc.get("then");
      ope = doc.get("else");
    }
    else if (value.isArray()) {
      BsonArray array = value.asArray();
      if (array.size() != 3) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
      }
      opv = array.get(0);
      opt =  array.get(1);
      ope = array.get(2);
    }
    // A value that is neither a document nor an array leaves all three null and ends up here. So
    // does a document missing any of the three keys.
    if (opv == null || opt == null || ope == null) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }
    this.opIf = MongoExpression.createExpression(opv);
    this.opThen = MongoExpression.createExpression(opt);
    this.opElse = MongoExpression.createExpression(ope);
  }
}
