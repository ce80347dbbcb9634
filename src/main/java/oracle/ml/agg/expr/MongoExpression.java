package oracle.ml.agg.expr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.MongoStageGroup;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Base of the parsed aggregation expression tree. createExpression turns a BSON value into a
 * path, a literal, an array or object literal, or an operator node; each operator class checks
 * the shape of its own arguments.
 */
public abstract class MongoExpression {

  /**
   * Kind of every expression node. getName() is the operator name as written in a pipeline, or
   * null for the node kinds that are not operators (array, object and path expressions).
   */
  public enum ExpressionType {
    // literals and structural nodes
    LITERAL("$literal"),
    ARRAY_EXPR(null),
    OBJ_EXPR(null),
    PATH_EXPR(null),

    // accumulators used as expressions
    AVG("$avg"),
    MAX("$max"),
    MIN("$min"),
    STD_DEV_POP("$stdDevPop"),
    STD_DEV_SAMP("$stdDevSamp"),
    SUM("$sum"),

    // arithmetic
    ABS("$abs"),
    ADD("$add"),
    CEIL("$ceil"),
    DIVIDE("$divide"),
    EXP("$exp"),
    FLOOR("$floor"),
    LN("$ln"),
    LOG("$log"),
    LOG10("$log10"),
    MOD("$mod"),
    MULTIPLY("$multiply"),
    POW("$pow"),
    ROUND("$round"),
    SQRT("$sqrt"),
    SUBTRACT("$subtract"),
    TRUNC("$trunc"),

    // trigonometry
    SIN("$sin"),
    COS("$cos"),
    TAN("$tan"),
    ASIN("$asin"),
    ACOS("$acos"),
    ATAN("$atan"),
    ATAN2("$atan2"),
    SINH("$sinh"),
    COSH("$cosh"),
    TANH("$tanh"),
    DEGREES_TO_RADIANS("$degreesToRadians"),
    RADIANS_TO_DEGREES("$radiansToDegrees"),

    // comparison and boolean
    CMP("$cmp"),
    EQ("$eq"),
    GT("$gt"),
    GTE("$gte"),
    LT("$lt"),
    LTE("$lte"),
    NE("$ne"),
    AND("$and"),
    OR("$or"),
    NOT("$not"),

    // conditional and variables
    COND("$cond"),
    IF_NULL("$ifNull"),
    SWITCH("$switch"),
    LET("$let"),

    // arrays
    ARRAY_ELEM_AT("$arrayElemAt"),
    ARRAY_TO_OBJECT("$arrayToObject"),
    CONCAT_ARRAYS("$concatArrays"),
    FILTER("$filter"),
    FIRST("$first"),
    FIRST_N("$firstN"),
    IN("$in"),
    INDEX_OF_ARRAY("$indexOfArray"),
    IS_ARRAY("$isArray"),
    LAST("$last"),
    LAST_N("$lastN"),
    MAP("$map"),
    RANGE("$range"),
    REDUCE("$reduce"),
    REVERSE_ARRAY("$reverseArray"),
    SIZE("$size"),
    SLICE("$slice"),
    SORT_ARRAY("$sortArray"),
    ZIP("$zip"),

    // sets
    ALL_ELEMENTS_TRUE("$allElementsTrue"),
    ANY_ELEMENT_TRUE("$anyElementTrue"),
    SET_DIFFERENCE("$setDifference"),
    SET_EQUALS("$setEquals"),
    SET_INTERSECTION("$setIntersection"),
    SET_IS_SUBSET("$setIsSubset"),
    SET_UNION("$setUnion"),

    // objects
    MERGE_OBJECTS("$mergeObjects"),
    OBJECT_TO_ARRAY("$objectToArray"),
    SET_FIELD("$setField"),
    UNSET_FIELD("$unsetField"),
    BSON_SIZE("$bsonSize"),
    RAND("$rand"),

    // strings
    BINARY_SIZE("$binarySize"),
    CONCAT("$concat"),
    INDEX_OF_BYTES("$indexOfBytes", false),
    INDEX_OF_CP("$indexOfCP"),
    LTRIM("$ltrim"),
    REPLACE_ALL("$replaceAll", false),
    REPLACE_ONE("$replaceOne"),
    RTRIM("$rtrim"),
    SPLIT("$split"),
    STRCASECMP("$strcasecmp"),
    STR_LEN_BYTES("$strLenBytes", false),
    STR_LEN_CP("$strLenCP", false),
    SUBSTR("$substr", false),
    SUBSTR_BYTES("$substrBytes", false),
    SUBSTR_CP("$substrCP"),
    TO_LOWER("$toLower"),
    TO_UPPER("$toUpper"),
    TRIM("$trim"),

    // type conversion
    CONVERT("$convert"),
    IS_NUMBER("$isNumber"),
    TO_BOOL("$toBool"),
    TO_DATE("$toDate"),
    TO_DECIMAL("$toDecimal"),
    TO_DOUBLE("$toDouble"),
    TO_INT("$toInt"),
    TO_LONG("$toLong"),
    TO_OBJECT_ID("$toObjectId"),
    TO_STRING("$toString"),
    TYPE("$type"),

    // dates
    DATE_FROM_PARTS("$dateFromParts", false),
    DATE_FROM_STRING("$dateFromString"),
    DATE_TO_PARTS("$dateToParts"),
    DATE_TO_STRING("$dateToString"),
    DAY_OF_MONTH("$dayOfMonth"),
    DAY_OF_WEEK("$dayOfWeek"),
    DAY_OF_YEAR("$dayOfYear"),
    HOUR("$hour"),
    ISO_DAY_OF_WEEK("$isoDayOfWeek"),
    ISO_WEEK("$isoWeek"),
    ISO_WEEK_YEAR("$isoWeekYear"),
    MILLISECOND("$millisecond"),
    MINUTE("$minute"),
    MONTH("$month"),
    SECOND("$second"),
    WEEK("$week"),
    YEAR("$year");

    private static final Map<String, ExpressionType> BY_NAME = new HashMap<>();
    static {
      for (ExpressionType type : values()) {
        // Node kinds without a name are left out, so they can never be picked as operators.
        if (type.name != null) {
          BY_NAME.put(type.name, type);
        }
      }
    }

    private final String name;
    private final boolean supported;

    ExpressionType(String name) {
      this(name, true);
    }

    ExpressionType(String name, boolean supported) {
      this.name = name;
      this.supported = supported;
    }

    public String getName() {
      return name;
    }

    /**
     * False for the operators that are recognised but always rejected when parsed.
     */
    public boolean isSupported() {
      return supported;
    }
  }

  /**
   * The kind of value an expression yields.
   */
  public enum ItemType {
    ITEM, ARRAY, BINARY, BOOLEAN, DATE, DECIMAL, DOUBLE, INT32, INT64, NULL, OBJECT, OBJID, STRING
  }

  /**
   * How many values an expression yields: exactly one, or any number (a path may match none or
   * several).
   */
  public enum Quantifier {
    ONE, ANY
  }

  /**
   * Static result type of an expression, as far as it is known at parse time.
   */
  public record ExpressionStaticType(ItemType item, Quantifier qty) {
    /**
     * Only the four concrete numeric kinds count. ITEM, an unknown kind, is not numeric.
     */
    public boolean isItemNumeric() {
      return item == ItemType.DECIMAL || item == ItemType.DOUBLE
          || item == ItemType.INT32 || item == ItemType.INT64;
    }
  }

  public static final ExpressionStaticType ITEM_ANY = new ExpressionStaticType(ItemType.ITEM, Quantifier.ANY);
  public static final ExpressionStaticType ITEM_ONE = new ExpressionStaticType(ItemType.ITEM, Quantifier.ONE);
  public static final ExpressionStaticType ARRAY_ONE = new ExpressionStaticType(ItemType.ARRAY, Quantifier.ONE);
  public static final ExpressionStaticType BINARY_ONE = new ExpressionStaticType(ItemType.BINARY, Quantifier.ONE);
  public static final ExpressionStaticType BOOLEAN_ONE = new ExpressionStaticType(ItemType.BOOLEAN, Quantifier.ONE);
  public static final ExpressionStaticType DATE_ONE = new ExpressionStaticType(ItemType.DATE, Quantifier.ONE);
  public static final ExpressionStaticType DECIMAL_ONE = new ExpressionStaticType(ItemType.DECIMAL, Quantifier.ONE);
  public static final ExpressionStaticType DOUBLE_ONE = new ExpressionStaticType(ItemType.DOUBLE, Quantifier.ONE);
  public static final ExpressionStaticType INT32_ONE = new ExpressionStaticType(ItemType.INT32, Quantifier.ONE);
  public static final ExpressionStaticType INT64_ONE = new ExpressionStaticType(ItemType.INT64, Quantifier.ONE);
  public static final ExpressionStaticType NULL_ONE = new ExpressionStaticType(ItemType.NULL, Quantifier.ONE);
  public static final ExpressionStaticType OBJ_ONE = new ExpressionStaticType(ItemType.OBJECT, Quantifier.ONE);
  public static final ExpressionStaticType OBJID_ONE = new ExpressionStaticType(ItemType.OBJID, Quantifier.ONE);
  public static final ExpressionStaticType STRING_ONE = new ExpressionStaticType(ItemType.STRING, Quantifier.ONE);

  /**
   * A shared zero-length array, so nodes without operands allocate nothing.
   */
  static final MongoExpression[] EMPTY_ARRAY = new MongoExpression[0];

  /**
   * Operator name as written in the pipeline, used in error messages.
   */
  String opName;
  ExpressionType opType;

  public abstract ExpressionType getExpressionType();

  /**
   * Operands in the positional layout of each operator class; entries may be null.
   */
  public abstract MongoExpression[] getChildExpressions();

  /**
   * Unless a subclass knows better, an expression may yield any kind and number of values.
   */
  public ExpressionStaticType returnType() {
    return ITEM_ANY;
  }

  /**
   * Keys accepted in the document form of the operator's argument (see validateOpFields).
   */
  public Set<String> getSupportedFields() throws MongoSodaException {
    return Collections.emptySet();
  }

  public void toString(StringBuilder builder, int depth) {
    // Two spaces per level, e.g. depth 2 gives four spaces before the type.
    indent(builder, depth);
    builder.append(getExpressionType());
  }

  void indent(StringBuilder builder, int depth) {
    for (int i = 0; i < depth; i++) {
      builder.append("  ");
    }
  }

  /**
   * The argument must be a document whose keys are all in getSupportedFields().
   */
  void validateOpFields(BsonValue value) throws MongoSodaException {
    // A null value means the argument is absent, and it is rejected like a non-document.
    if (value == null || !value.isDocument()) {
      throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
    }
    Set<String> supported = getSupportedFields();
    // Keys may come in any order. The first unsupported key is the one reported.
    for (String key : value.asDocument().keySet()) {
      if (!supported.contains(key)) {
        throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get(key, opName));
      }
    }
  }

  MongoExpression getFieldAsExpression(BsonDocument doc, String field, boolean required)
      throws MongoSodaException {
    BsonValue value = doc.get(field);
    // An explicit BSON null is a value, not Java null, so it passes and becomes a literal. An
    // absent optional field gives null.
    if (value == null && required) {
      throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get(field, opName));
    }
    return createExpression(value);
  }

  BsonArray getFieldAsArray(BsonDocument doc, String field, boolean required)
      throws MongoSodaException {
    BsonValue value = doc.get(field);
    if (value == null) {
      if (required) {
        throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get(field, opName));
      }
      return null;
    }
    if (!value.isArray()) {
      // The message names only the operator, not the field.
      throw new MongoSodaException(MongoMessage.PSH_OP_NON_ARRAY_INPUT.get(opName));
    }
    return value.asArray();
  }

  /**
   * Splits a dotted field path into its steps.
   */
  public static String[] parsePath(String path) {
    // Uses String.split, so "a.b.c" gives ["a", "b", "c"] and "a..b" gives an empty middle step.
    // Trailing dots are dropped, so "a." gives ["a"].
    return path.split("\\.");
  }

  /**
   * Parses an aggregation expression. A null value (an absent field) gives null, a string
   * starting with "$" a path, an array an array literal, a document whose first key starts with
   * "$" an operator, any other document an object literal, and anything else a literal.
   */
  public static MongoExpression createExpression(BsonValue value) throws MongoSodaException {
    if (value == null) {
      return null;
    }
    switch (value.getBsonType()) {
    case STRING:
      String str = value.asString().getValue();
      // Any string starting with "$", including "$$" forms, becomes a path node. A literal "$"
      // text needs $literal.
      return str.startsWith("$") ? new MongoPathExpr(str) : new MongoLiteralOp(value);
    case ARRAY:
      return new MongoArrayExpr(value);
    case DOCUMENT:
      BsonDocument doc = value.asDocument();
      // Only the first key decides. An empty document and {a: 1, $b: 2} are both object literals.
      if (doc.isEmpty() || !doc.getFirstKey().startsWith("$")) {
        return new MongoObjectExpr(value);
      }
      // an operator document holds exactly one key, the operator name
      if (doc.size() != 1) {
        throw new MongoSodaException(MongoMessage.PSH_BAD_EXPR.get(doc.toJson()));
      }
      String op = doc.getFirstKey();
      return createOperator(op, doc.get(op));
    default:
      return new MongoLiteralOp(value);
    }
  }

  private static MongoExpression createOperator(String op, BsonValue arg) throws MongoSodaException {
    // Unknown names fail here. Operators marked unsupported pass this lookup and are rejected by
    // their class.
    ExpressionType type = ExpressionType.BY_NAME.get(op);
    if (type == null) {
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(op));
    }
    // Date parts go first: $dateFromString is also listed among the string operators, which
    // reject it.
    if (MongoDatePartsOp.isDatePartsOp(type)) {
      return new MongoDatePartsOp(op, type, arg);
    }
    if (MongoAccumulateOp.isAccumulatorOp(type)) {
      return new MongoAccumulateOp(op, type, MongoStageGroup.MongoAccumulator.valueOf(op), arg);
    }
    if (MongoArrayOp.isArrayOp(type)) {
      return new MongoArrayOp(op, type, arg);
    }
    if (MongoBooleanOp.isBooleanOp(type)) {
      return new MongoBooleanOp(op, type, arg);
    }
    if (MongoCompOp.isCompOp(type)) {
      return new MongoCompOp(op, type, arg);
    }
    if (MongoCondOp.isCondOp(type)) {
      return new MongoCondOp(op, type, arg);
    }
    if (MongoConvertOp.isConvertOp(type)) {
      return new MongoConvertOp(op, type, arg);
    }
    if (MongoIfNullOp.isIfNullOp(type)) {
      return new MongoIfNullOp(op, type, arg);
    }
    if (MongoLetOp.isLetOp(type)) {
      return new MongoLetOp(op, type, arg);
    }
    if (MongoNumeric1Op.isNumeric1Op(type)) {
      return new MongoNumeric1Op(op, type, arg);
    }
    if (MongoNumericOp.isNumericOp(type)) {
      return new MongoNumericOp(op, type, arg);
    }
    if (MongoSetOp.isSetOp(type)) {
      return new MongoSetOp(op, type, arg);
    }
    if (MongoSortArrayOp.isSortArrayOp(type)) {
      return new MongoSortArrayOp(op, type, arg);
    }
    if (MongoStringOp.isStringOp(type)) {
      return new MongoStringOp(op, type, arg);
    }
    if (MongoSwitchOp.isSwitchOp(type)) {
      return new MongoSwitchOp(op, type, arg);
    }
    if (MongoTrimStrOp.isTrimOp(type)) {
      return new MongoTrimStrOp(op, type, arg);
    }
    switch (type) {
    case LITERAL:
      // The argument is not passed through createExpression, so a "$" string in it is not turned
      // into a path here.
      return new MongoLiteralOp(arg, true);
    case BSON_SIZE:
      return new MongoBsonSizeOp(op, type, arg);
    case MERGE_OBJECTS:
      return new MongoMergeObjectOp(op, arg);
    case OBJECT_TO_ARRAY:
      return new MongoObjectToArrayOp(op, arg);
    case RAND:
      return new MongoRandOp(op, arg);
    case SET_FIELD:
      return new MongoSetFieldOp(op, type, arg, false);
    case UNSET_FIELD:
      return new MongoSetFieldOp(op, type, arg, true);
    default:
      // A named type that no class above claims is rejected like an unknown name.
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(op));
    }
  }
}
