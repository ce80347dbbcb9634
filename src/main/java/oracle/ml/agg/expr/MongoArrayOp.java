/*
 * Parses array operators such as filter, map, reduce, zip and in from their BSON argument into
 * child expressions and a few per-operator settings. The constructor first handles operators
 * taking one operand, then parses positional array operands or sizes slots for named document
 * fields, and a second switch checks counts and fills fields per operator. Children land in exprs,
 * read through getChildExpressions, while name, limit, longest and defaultArr hold options that
 * only filter, map or zip set.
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

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoArrayOp extends MongoExpression {
  /**
   * Allowed named fields per operator type; an empty set names no fields, and a type missing from
   * the map makes getSupportedFields throw.
   */
  private static final Map<ExpressionType, Set<String>> SUPPORTED_FIELDS;
  static {
    Map<ExpressionType, Set<String>> m = new EnumMap<>(ExpressionType.class);
    m.put(ExpressionType.IN, Collections.<String>emptySet());
    m.put(ExpressionType.IS_ARRAY, Collections.<String>emptySet());
    m.put(ExpressionType.ARRAY_TO_OBJECT, Collections.<String>emptySet());
    m.put(ExpressionType.REVERSE_ARRAY, Collections.<String>emptySet());
    m.put(ExpressionType.SIZE, Collections.<String>emptySet());
    m.put(ExpressionType.SLICE, Collections.<String>emptySet());
    m.put(ExpressionType.ARRAY_ELEM_AT, Collections.<String>emptySet());
    m.put(ExpressionType.CONCAT, Collections.<String>emptySet());
    m.put(ExpressionType.FIRST, Collections.<String>emptySet());
    m.put(ExpressionType.LAST, Collections.<String>emptySet());
    m.put(ExpressionType.FILTER, new HashSet<String>(Arrays.asList("input", "cond", "as", "limit")));
    m.put(ExpressionType.MAP, new HashSet<String>(Arrays.asList("input", "as", "in")));
    m.put(ExpressionType.REDUCE, new HashSet<String>(Arrays.asList("input", "initialValue", "in")));
    m.put(ExpressionType.ZIP,
        new HashSet<String>(Arrays.asList("inputs", "useLongestLength", "defaults")));
    m.put(ExpressionType.FIRST_N, new HashSet<String>(Arrays.asList("input", "n")));
    m.put(ExpressionType.LAST_N, new HashSet<String>(Arrays.asList("input", "n")));
    SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
  }

  private MongoExpression[] exprs;

  // specific to filter
  private String name = "this";
  /**
   * Stays 0 when the filter document has no limit or a null limit; otherwise it is the given
   * 32-bit integer.
   */
  private int limit = 0;

  // specific to zip
  private boolean longest = false;
  /**
   * Set only for zip when a defaults field is present, which in turn requires useLongestLength to
   * be true.
   */
  private MongoExpression defaultArr;

  public String getName() {
    return name;
  }

  public int getLimit() {
    return limit;
  }

  public MongoExpression getDefaults() {
    return defaultArr;
  }

  public boolean isLongest() {
    return longest;
  }

  @Override
  public ExpressionType getExpressionType() {
    return opType;
  }

  @Override
  public MongoExpression[] getChildExpressions() {
    return exprs;
  }

  public static boolean isArrayOp(ExpressionType type) {
    return (type == ExpressionType.ARRAY_ELEM_AT)
        || (type == ExpressionType.ARRAY_TO_OBJECT)
        || (type == ExpressionType.CONCAT_ARRAYS)
        || (type == ExpressionType.FILTER) || (type == ExpressionType.IN)
        || (type == ExpressionType.INDEX_OF_ARRAY) || (type == ExpressionType.IS_ARRAY)
        || (type == ExpressionType.MAP) || (type == ExpressionType.RANGE)
        || (type == ExpressionType.REDUCE) || (type == ExpressionType.REVERSE_ARRAY)
        || (type == ExpressionType.SIZE) || (type == ExpressionType.SLICE)
        || (type == ExpressionType.ZIP) || (type == ExpressionType.FIRST)
        || (type == ExpressionType.FIRST_N) || (type == ExpressionType.LAST)
        || (type == ExpressionType.LAST_N);
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    // containsKey is checked first because get would return null for unmapped types such as RANGE;
    // the operator is rejected by name instead.
    if (!SUPPORTED_FIELDS.containsKey(opType)) {
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
    }
    return SUPPORTED_FIELDS.get(opType);
  }

  MongoArrayOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    opType = stype;
    opName = op;

    BsonArray array = null;
    BsonDocument doc = null;
    int size = 0;

    // handle some single parameter operations
    switch (opType) {
    // These operators take one operand, given bare or as a one-element array; for example [ "$a" ]
    // and "$a" both yield one child, while [ "$a", "$b" ] throws.
    case FIRST:
    case LAST:
    case REVERSE_ARRAY:
    case SIZE:
    case IS_ARRAY:
    case ARRAY_TO_OBJECT:
      if (value.isArray()) {
        array = value.asArray();
        if (array.size() != 1) {
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }
        exprs = new MongoExpression[1];
        exprs[0] = createExpression(array.get(0));
      } else {
        exprs = new MongoExpression[1];
        exprs[0] = createExpression(value);
      }
      return;
    default:
      // parse the operands
      if (value.isArray()) {
        array = value.asArray();
        size = array.size();
        // Array operands are parsed positionally, one child per element, before the per-operator
        // checks run.
        exprs = new MongoExpression[size];
        for (int i = 0; i < size; i++) {
          exprs[i] = createExpression(array.get(i));
        }
      } else if (value.isDocument()) {
        doc = value.asDocument();
        size = doc.size();
        // zip has special handling of valueArray, and cannot be initialized here.
        if (opType != ExpressionType.ZIP) {
          exprs = new MongoExpression[size];
        }
      }

      // handle multiple parameter operations
      // check arguments and types
      switch (opType) {
      case FILTER:
        validateOpFields(doc);
        // Filter puts input in slot 0 and cond in slot 1; the as and limit options go to fields,
        // not to exprs.
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "cond", true);
        if (doc.containsKey("as")) {
          if (!doc.get("as").isString()) {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          }
          name = doc.get("as").asString().getValue();
        }
        if (doc.containsKey("limit") && !doc.get("limit").isNull()) {
          if (!doc.get("limit").isInt32()) {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          }
          // For example {input: "$xs", cond: ..., limit: 2} sets limit to 2, while a limit given
          // as a double or a string throws.
          limit = doc.get("limit").asInt32().getValue();
        }
        break;
      case IN: {
        if ((array == null) || (size != 2)) {
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }
        // Operands are stored swapped: for [ "$x", [1, 2] ] slot 0 holds the array [1, 2] and slot
        // 1 holds the searched value "$x".
        exprs[0] = createExpression(array.get(1));
        exprs[1] = createExpression(array.get(0));
        break;
      }
      case INDEX_OF_ARRAY: {
        // Only the operand count, two to four, is checked here; the children were already parsed
        // positionally above.
        if ((array == null) || (size < 2) || (size > 4)) {
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }
        break;
      }
      case MAP: {
        validateOpFields(doc);
        exprs[0] = getFieldAsExpression(doc, "input", true);
        // Map keeps input in slot 0 and the per-element in expression in slot 1, with the loop
        // variable name taken from as.
        exprs[1] = getFieldAsExpression(doc, "in", true);
        if (doc.containsKey("as")) {
          BsonValue val = doc.get("as");
          if (!val.isString()) {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          }
          name = val.asString().getValue();
        }
        break;
      }
      case RANGE: {
        if ((array == null) || (size < 2) || (size > 3)) {
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }

        exprs[0] = createExpression(array.get(0));
        exprs[1] = createExpression(array.get(1));
        // The optional third operand fills slot 2 only when given; with two operands exprs has
        // just two slots.
        if (size == 3) {
          exprs[2] = createExpression(array.get(2));
        }
        break;
      }
      case REDUCE: {
        validateOpFields(doc);
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "initialValue", true);
        exprs[2] = getFieldAsExpression(doc, "in", true);
        break;
      }
      case FIRST_N:
      case LAST_N: {
        validateOpFields(doc);
        // firstN and lastN keep input in slot 0 and the count n in slot 1.
        exprs[0] = getFieldAsExpression(doc, "input", true);
        exprs[1] = getFieldAsExpression(doc, "n", true);
        break;
      }
      case SLICE: {
        break;
      }
      case ZIP: {
        validateOpFields(doc);
        // Zip children are the elements of the inputs array rather than document fields, so exprs
        // is allocated here with one slot per input.
        array = getFieldAsArray(doc, "inputs", true);
        size = array.size();
        exprs = new MongoExpression[size];
        for (int i = 0; i < size; i++) {
          exprs[i] = createExpression(array.get(i));
        }

        BsonValue val = doc.get("useLongestLength");
        // A missing useLongestLength leaves longest false; a non-boolean value throws.
        if (val != null) {
          if (!val.isBoolean()) {
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          }
          longest = val.asBoolean().getValue();
        }

        if (doc.containsKey("defaults")) {
          // Because longest is read here, useLongestLength must be parsed before defaults;
          // {inputs: [...], defaults: [0, 0]} without useLongestLength: true throws.
          if (!longest) {
            // defaults are only allowed together with useLongestLength
            throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
          }

          defaultArr = MongoExpression.createExpression(doc.get("defaults"));
        }
        break;
      }
      case ARRAY_ELEM_AT: {
        // Only the count of two operands is checked; both were already parsed positionally.
        if ((array == null) || (size != 2)) {
          throw new MongoSodaException(MongoMessage.PSH_OP_INVALID_ARGS.get(opName));
        }
        break;
      }
      case CONCAT_ARRAYS: {
        // A document argument leaves array null, so the whole value is parsed as one child and
        // replaces the field-sized exprs.
        if (array == null) {
          // not an array but pass into concat treated as a single element array, just like concat
          exprs = new MongoExpression[]{MongoExpression.createExpression(value)};
        }
        break;
      }
      default:
        throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(opName));
      } // end of multiple operands
    }
  }
}
