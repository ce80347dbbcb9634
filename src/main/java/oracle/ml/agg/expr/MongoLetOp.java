/*
 * Parses $let into variable names with their defining expressions, plus the body expression taken
 * from in. varNames[i] names the variable defined by exprs[i]. The body sits in the extra last
 * slot of exprs, so getChildExpressions returns the definitions followed by the body.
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

/**
 * $let: { vars: { subTotal: { $add: [ "$price", "$tax" ] }}, in: { $multiply: [ "$$subTotal" , { $add: [ 1, "$rate" ] }] } }}
 * <p>
 */
public class MongoLetOp extends MongoExpression {

  private static final Set<String> SUPPORTED_FIELDS =
      Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("vars", "in")));

  /**
   * One slot per variable plus one for the body; for vars { a, b } it is [a, b, in].
   */
  private MongoExpression[] exprs;
  private String[] varNames;

  @Override
  public ExpressionType getExpressionType() {
    return this.opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  public static boolean isLetOp(ExpressionType type) {
    return (type == ExpressionType.LET);
  }

  public String[] getVarNames() {
    return varNames;
  }

  @Override
  public Set<String> getSupportedFields() {
    return SUPPORTED_FIELDS;
  }

  public MongoLetOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opType = stype;
    this.opName = op;
    if (value == null || !value.isDocument()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }
    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    BsonValue opv = doc.get("vars");
    // vars must be a document. An empty one is accepted, leaving varNames empty and exprs holding
    // only the body.
    if(opv == null || !opv.isDocument()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }
    BsonDocument vars = opv.asDocument();
    varNames = new String[vars.size()];
    exprs = new MongoExpression[vars.size() + 1];
    int i = 0;
    // Names and expressions are filled in the order keySet iterates the vars document, which keeps
    // the two arrays aligned by index.
    for (String key : vars.keySet()) {
      varNames[i] = key;
      exprs[i] = createExpression(vars.get(key));
      i++;
    }


    opv = doc.get("in");
    if (opv == null) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[] {opName}));
    }
    exprs[exprs.length - 1] = createExpression(opv);
  }
}
