/*
 * Parses the date-part operators ($year through $millisecond and the ISO week variants) and
 * $dateToParts, $dateFromString and $dateToString into child expressions for the date, timezone,
 * format and onNull values. The constructor switches on the operator type. The single-part
 * operators accept either a bare date expression or a document with date and timezone. The other
 * three require a document that is checked against the per-type key sets in SUPPORTED_FIELDS.
 * $dateToParts also records an iso8601 flag as a plain boolean rather than as an expression.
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
import org.bson.BsonValue;

/**
 * $year, $month, $dayofweek, $dateFromString etc
 *
 * date: <dateExpression>, timezone: <tzExpression>
 */
public class MongoDatePartsOp extends MongoExpression {

  /**
   * Maps each type to its allowed keys. A type missing from the map, such as DATE_FROM_PARTS,
   * makes getSupportedFields throw.
   */
  private static final Map<ExpressionType, Set<String>> SUPPORTED_FIELDS;

  static {
    Map<ExpressionType, Set<String>> m = new EnumMap<>(ExpressionType.class);
    m.put(ExpressionType.DATE_FROM_STRING, new HashSet<String>(Arrays.asList("dateString","format","timezone","onNull")));
    m.put(ExpressionType.DATE_TO_STRING, new HashSet<String>(Arrays.asList("date", "format", "timezone", "onNull")));
    m.put(ExpressionType.DATE_TO_PARTS, new HashSet<String>(Arrays.asList("date", "iso8601", "timezone"))); // { date: <date>, timezone: <timezone>, iso8601: <boolean> }
    m.put(ExpressionType.YEAR, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.WEEK, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.SECOND, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.MINUTE, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.MONTH, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.MILLISECOND, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.HOUR, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.ISO_WEEK_YEAR, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.ISO_WEEK, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.ISO_DAY_OF_WEEK, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.DAY_OF_YEAR, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.DAY_OF_WEEK, new HashSet<String>(Arrays.asList("date", "timezone")));
    m.put(ExpressionType.DAY_OF_MONTH, new HashSet<String>(Arrays.asList("date", "timezone")));
    SUPPORTED_FIELDS = Collections.unmodifiableMap(m);
  }

  @Override
  public ExpressionType getExpressionType() {
    return this.opType;
  }

  /**
   * Holds the date argument; for $dateFromString it is built from dateString rather than date.
   */
  MongoExpression dateExpr;
  MongoExpression timeZone;
  String formatStr;
  MongoExpression formatExpr;
  MongoExpression onNull;
  MongoExpression onError;
  boolean iso8601;

  @Override
  public MongoExpression[] getChildExpressions() {
    // Four slots in date, format, timezone, onNull order. Any of the last three may be null when
    // its key was absent, and iso8601 has no slot because it is not an expression.
    MongoExpression[] exprs = {dateExpr, formatExpr, timeZone, onNull};
    return exprs;
  }

  public static boolean isDatePartsOp(ExpressionType type) {
    // Includes DATE_FROM_PARTS, for which the constructor has no case and throws not-supported.
    return (type == ExpressionType.DATE_FROM_PARTS ||
            type == ExpressionType.DATE_FROM_STRING ||
            type == ExpressionType.DATE_TO_PARTS ||
            type == ExpressionType.DAY_OF_MONTH ||
            type == ExpressionType.DAY_OF_WEEK ||
            type == ExpressionType.DAY_OF_YEAR ||
            type == ExpressionType.HOUR ||
            type == ExpressionType.ISO_DAY_OF_WEEK ||
            type == ExpressionType.ISO_WEEK_YEAR ||
            type == ExpressionType.ISO_WEEK ||
            type == ExpressionType.MILLISECOND ||
            type == ExpressionType.MINUTE ||
            type == ExpressionType.MONTH ||
            type == ExpressionType.SECOND ||
            type == ExpressionType.WEEK ||
            type == ExpressionType.YEAR ||
            type == ExpressionType.DATE_TO_STRING);
  }

  @Override
  public Set<String> getSupportedFields() throws MongoSodaException {
    if (!(SUPPORTED_FIELDS.containsKey(opType))) {
      throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(new Object[] {opName}));
    }
    return SUPPORTED_FIELDS.get(opType);
  }

  public String getFormatString() {
    return formatStr;
  }

  public boolean getiso8601() {
    return iso8601;
  }

  MongoDatePartsOp(String op, ExpressionType stype, BsonValue value) throws MongoSodaException {
    this.opType = stype;
    this.opName = op;
    switch (opType) {
      case YEAR:
      case WEEK:
      case SECOND:
      case MONTH:
      case MINUTE:
      case MILLISECOND:
      case ISO_WEEK_YEAR:
      case ISO_WEEK:
      case ISO_DAY_OF_WEEK:
      case HOUR:
      case DAY_OF_YEAR:
      case DAY_OF_WEEK:
      case DAY_OF_MONTH:
        // A non-document value such as "$orderDate" is used directly as the date expression. A
        // document such as { date: "$d", timezone: "UTC" } is validated and unpacked, and value is
        // replaced by its date entry before the shared createExpression call below.
        if (value != null && value.isDocument()) {
           validateOpFields(value);
           BsonDocument dateDoc = value.asDocument();
           // A document without a "date" key is refused.
           value = dateDoc.get("date");
           if (value == null) {
             throw new MongoSodaException(MongoMessage.PSH_OP_FIELD_MISSING.get("date", opName));
           }
           BsonValue timeZoneVal = dateDoc.get("timezone");
           if (timeZoneVal != null) {
             this.timeZone = MongoExpression.createExpression(timeZoneVal);
           }
         }
        this.dateExpr = MongoExpression.createExpression(value);
        break;
      case DATE_TO_PARTS:
      {
        // The argument must be a document, since asDocument throws for any other BSON type.
        validateOpFields(value);
        BsonDocument bdoc = value.asDocument();
        BsonValue val = bdoc.get("timezone");
        if (val != null) {
          this.timeZone = MongoExpression.createExpression(val);
        }
         val = bdoc.get("iso8601");
        // Only a BSON boolean true sets the flag. A missing key, false, or a non-boolean such as 1
        // leaves it false.
        if (val != null && val.isBoolean()) {
          if (val.asBoolean().getValue()==true) {
            this.iso8601 = true;
          }
        }
        this.dateExpr = getFieldAsExpression(bdoc, "date", true);
      }
        break;
      case DATE_FROM_STRING:
      case DATE_TO_STRING:
      {
        validateOpFields(value);
        BsonDocument doc = value.asDocument();
        BsonValue val = doc.get("onNull");
        if (val != null) {
           this.onNull = MongoExpression.createExpression(val);
        }
        val = doc.get("timezone");
        if (val != null) {
          this.timeZone = MongoExpression.createExpression(val);
        }
        // $dateFromString takes its input from dateString and $dateToString from date; both end up
        // in dateExpr.
        this.dateExpr = getFieldAsExpression(doc, (opType == ExpressionType.DATE_FROM_STRING)? "dateString" : "date", true);
        val =  doc.get("format");
        if (val != null) {
          this.formatExpr = MongoExpression.createExpression(val);
        }
     }
      break;
      // Reached by DATE_FROM_PARTS and by any other type that has no case above.
      default:
        throw new MongoSodaException(MongoMessage.PSH_OP_NOT_SUPPORT.get(new Object[] {opName}));
    }
  }
}
