/*
 * Parses $convert and the single-argument conversion operators such as $toInt, $toString,
 * $isNumber and $type into a tree of child expressions. For the single-argument operators, the
 * whole argument becomes the input expression and nothing else is read. For $convert, the argument
 * must be a document whose input, to, format and onNull entries each become child expressions. The
 * target type may be a string or int literal, or a document with type and an optional subtype.
 * getChildExpressions exposes all six child slots, and any of them may be null.
 */
package oracle.ml.agg.expr;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;

/**
 * ex: { $project: { age: { $toInt: "$age" } } }
 * <p>
 * { $project: { age: { $toInt: { $trim: { input: { $getField: { field: { $literal: "age" }, input: "$$ROOT" } }, chars: "$-" } } } } }
 * <p>
 * { $project: { convertToInt: { $toInt: "$year" } } }
 * <p>
 * {$project: {item: 1, YearAsInteger: {$convert: {input: "$item", to: "int", onError: {$concat: ["ID is ", {$toString: "$item"}]}}}}}
 * <p>
 * { $convert: { input: <expression>, to: <type expression>,<not supported: [ onError: <expression>, ]onNull: <expression>, format: <expression> <literal string or numeric constant value>}}
 * <p>
 */
public class MongoConvertOp extends MongoExpression {
  private MongoExpression expr; // input expression
  private MongoExpression onError = null; // error expression
  private MongoExpression onNull = null; // null expression
  private MongoExpression convertToExpr; // expression convertTo value
  private MongoExpression convertToSubtypeExpr;
  private MongoExpression formatExpr; // expression format value

  /**
   * Set only when to is a plain value rather than a document, and in that case it is also the
   * source of convertToExpr.
   */
  private BsonValue convertToLiteral; // convertTo literal value eg:" "bool","string"..." or a numeric type int.
  private BsonValue toDotType;
  private BsonValue toDotSubtype;
  private BsonDocument convertToObj;

  /**
   * Only CONVERT has an entry, so getSupportedFields throws for every other type. The
   * single-argument path in the constructor returns before validateOpFields is reached.
   */
  private static final Map<ExpressionType, Set<String>> SUPPORTED_FIELDS;
  static {
    Map<ExpressionType, Set<String>> m = new EnumMap<>(ExpressionType.class);
    m.put(ExpressionType.CONVERT, new HashSet<String>(Arrays.asList("input", "to", "format", "onError", "onNull")));
    SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
  }

  /**
   * A document-valued to may carry only these keys; any other key inside to raises a
   * field-not-supported error.
   */
  private static HashSet<String> convertObjKeys = new HashSet<String> (Arrays.asList("type", "subtype"));

  @Override
  public ExpressionType getExpressionType() {
    return this.opType;
  }

  /**
   * Target type names for the to field; for example, getName on INT gives "int".
   */
  public enum ConvertLiterals {
    DOUBLE("double"),
    STRING("string"),
    OBJECTID("objectId"),
    BOOL("bool"),
    DATE("date"),
    INT("int"),
    LONG("long"),
    DECIMAL("decimal"),
    BINDATA("binData");

    private final String typeName;

    ConvertLiterals(String name){
      this.typeName=name;
    }
    public String getName() {
      return typeName;
    }
  }
  MongoConvertOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opType = stype;
    this.opName = op;
    if (opType != ExpressionType.CONVERT) {
      // treat all other operators as equivalent to convert, with the value itself as the input
      this.expr = MongoExpression.createExpression(value);
      return;
    }
    validateOpFields(value);
    BsonDocument doc = value.asDocument();
    expr = MongoExpression.createExpression(doc.get("input"));
    BsonValue toField = doc.get("to");
    if (toField == null) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
    if (toField.isDocument()) {
      convertToObj = toField.asDocument();
      for (String f:convertToObj.keySet()) {
        if (!convertObjKeys.contains(f)) {
          throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(new Object[]{f, opName}));
        }
      }
      toDotType = convertToObj.get("type");
      // An explicit null type is refused the same way as a missing one, so { to: { type: null } }
      // fails.
      if (toDotType == null || toDotType.getBsonType().equals(BsonType.NULL)) {
        throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
      }
      convertToExpr = MongoExpression.createExpression(toDotType);

      toDotSubtype = convertToObj.get("subtype");
      if (toDotSubtype != null) {
        convertToSubtypeExpr = MongoExpression.createExpression(toDotSubtype);
      }
    } else {
      // A plain to value must be a string such as "int" or a 32-bit int. A double such as 16.0 or
      // an int64 is refused.
      convertToLiteral = toField;
      if (convertToLiteral.isString() || convertToLiteral.isInt32()) {
        convertToExpr = MongoExpression.createExpression(convertToLiteral);
      } else {
        throw new MongoSodaException(MongoMessage.PSH_INVALID_ARG.get(new Object[]{opName, "to","string/int"}));
      }
    }
    BsonValue formatField = doc.get("format");
    if (formatField != null) {
      formatExpr = MongoExpression.createExpression(formatField);
    }
    // onError appears in the supported field set, so it passes validation, but any value given for
    // it is rejected here. The onError slot therefore stays null.
    BsonValue val = doc.get("onError");
    if (val != null) {
       throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(new Object[]{"onError", opName}));
    }
    // Without onNull the input expression must exist; when onNull is supplied, a null expr is let
    // through.
    val = doc.get("onNull");
    if (val != null) {
      onNull = MongoExpression.createExpression(val);
    } else if (expr == null) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(new Object[]{opName}));
    }
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    // The slots are positional: input, onError, onNull, target type, target subtype, format. For
    // the single-argument operators only the first is filled.
    MongoExpression[] exprs = {expr, onError, onNull, convertToExpr, convertToSubtypeExpr, formatExpr};
    return exprs;
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    if (!(SUPPORTED_FIELDS.containsKey(opType))) {
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(new Object[] {opName}));
    }
    return SUPPORTED_FIELDS.get(opType);
  }

  public static boolean isConvertOp(ExpressionType type) {
    // The eleven types this class accepts; every one except CONVERT takes the single-argument path
    // in the constructor.
    return ((type == ExpressionType.CONVERT) || (type == ExpressionType.IS_NUMBER) ||
            (type == ExpressionType.TO_BOOL) ||
            (type == ExpressionType.TO_DATE) ||
            (type == ExpressionType.TO_DECIMAL) ||
            (type == ExpressionType.TO_DOUBLE) ||
            (type == ExpressionType.TO_INT) ||
            (type == ExpressionType.TO_LONG) ||
            (type == ExpressionType.TO_OBJECT_ID) ||
            (type == ExpressionType.TO_STRING) ||
            (type == ExpressionType.TYPE));
  }
}
