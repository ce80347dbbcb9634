/*
 * Parses a switch operator's argument document into child expressions for the aggregation
 * expression tree. The constructor reads "branches", an array of case/then documents, and an
 * optional "default". It flattens them into one exprs array, which getChildExpressions returns,
 * and also keeps the default separately for getDefault. Any malformed input raises a
 * MongoSodaException carrying PSH_OP_INVALID_ARGS.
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

public class MongoSwitchOp extends MongoExpression {
  private static final Set<String> SUPPORTED_FIELDS = Collections
      .unmodifiableSet(new HashSet<>(Arrays.asList("branches", "default")));
  /**
   * Case and then expressions in branch order, followed by the default when present; for two
   * branches plus a default the layout is [case0, then0, case1, then1, default].
   */
  MongoExpression[] exprs;

  MongoExpression defaultExpr;

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  public MongoExpression getDefault() {
    return defaultExpr;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    return SUPPORTED_FIELDS;
  }

  public static boolean isSwitchOp(ExpressionType type) {
    return type == ExpressionType.SWITCH;
  }

  MongoSwitchOp(String op, ExpressionType stype, BsonValue value)
      throws MongoSodaException {
    opType = stype;
    opName = op;
    BsonArray branches = null;
    // A missing or non-document value leaves branches null, which the check after this block
    // rejects.
    if (value == null || !value.isDocument()) {
      // nothing to do
    } else {
      validateOpFields(value);
      BsonDocument doc = value.asDocument();
      BsonValue opv = doc.get("branches");
      if (opv != null && opv.isArray()) {
        branches = opv.asArray();
      } else {
        throw new MongoSodaException(
            MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
      }

      opv = doc.get("default");

      // The default takes the final slot, so the array needs one entry more than two per branch.
      if (opv != null) {
        defaultExpr = createExpression(opv);
        exprs = new MongoExpression[branches.size() * 2 + 1];

        exprs[exprs.length - 1] = defaultExpr;
      } else {
        exprs = new MongoExpression[branches.size() * 2];
      }

      int i = 0;
      for (BsonValue branch : branches) {
        BsonValue caseVal = null;
        BsonValue thenVal = null;

        if (branch.isDocument()) {
          BsonDocument branchDoc = branch.asDocument();
          // A branch must hold exactly two keys; a two-key branch whose keys are not case and then
          // still fails below because get returns null.
          if (branchDoc.size() != 2) {
            throw new MongoSodaException(
                MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
          }

          caseVal = branchDoc.get("case");
          thenVal = branchDoc.get("then");
        }

        // This also rejects branches that are not documents, since both values stay null for them.
        if (caseVal == null || thenVal == null) {
          throw new MongoSodaException(
              MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
        }

        exprs[i++] = createExpression(caseVal);
        exprs[i++] = createExpression(thenVal);
      }
    }

    // An empty branches array is rejected here, after the default has already been parsed.
    if (branches == null || branches.isEmpty()) {
      throw new MongoSodaException(
          MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
  }
}
