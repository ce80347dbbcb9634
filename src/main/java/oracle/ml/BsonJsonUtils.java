package oracle.ml;

import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonDocument;
import org.bson.BsonNumber;
import org.bson.BsonValue;

/**
 * Helpers for reading BSON values.
 */
public class BsonJsonUtils {

    private BsonJsonUtils() {
    }

    /**
     * Whether the value is an int32, int64 or double.
     */
    public static boolean isNumber(BsonValue v) {
        // Decimal128 is not counted, so the callers that gate on this never treat it as a number.
        return v != null && (v.isInt32() || v.isInt64() || v.isDouble());
    }

    public static BsonNumber asNumber(BsonValue v) {
        return v.asNumber();
    }

    /**
     * The field as a boolean: a number counts as true when it is not zero; the default when the
     * field is absent or of another type.
     */
    public static boolean getAsBoolean(BsonDocument doc, String field, boolean defaultValue) {
        BsonValue v = doc.get(field);
        if (v != null && v.isBoolean()) {
            return v.asBoolean().getValue();
        }
        // Any non-zero number is true and 0 or -0.0 is false. NaN is true, since NaN != 0 holds.
        return isNumber(v) ? asNumber(v).doubleValue() != 0 : defaultValue;
    }

    /**
     * Compares two numbers by value, or two values of one type that has an order (string, date,
     * timestamp, ObjectId, boolean); other values by their type. Returns -1, 0 or 1.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static int compareTo(BsonValue a, BsonValue b) {
        int c;
        if (a.isNumber() && b.isNumber()) {
            // If either side is a double, the values compare as doubles. Otherwise they compare
            // exactly through BigDecimal, so int64 values 9007199254740993 and 9007199254740992
            // stay distinct, where as doubles they would be equal.
            c = a.isDouble() || b.isDouble()
                    ? Double.compare(a.asNumber().doubleValue(), b.asNumber().doubleValue())
                    : a.asNumber().decimal128Value().bigDecimalValue()
                            .compareTo(b.asNumber().decimal128Value().bigDecimalValue());
        } else if (a.getClass() == b.getClass() && a instanceof Comparable) {
            c = ((Comparable) a).compareTo(b);
        } else {
            // Values of different types order by their position in the BsonType enum.
            c = a.getBsonType().compareTo(b.getBsonType());
        }
        // Any magnitude is reduced to -1, 0 or 1.
        return Integer.signum(c);
    }

    /**
     * The bytes as a binary value of the UUID subtype.
     */
    public static BsonValue makeUUID(byte[] uuid) {
        return new BsonBinary(BsonBinarySubType.UUID_STANDARD, uuid);
    }

    /**
     * A numeric field as an int (a double is truncated); dflt when the field is missing or null.
     * A value of another type is RR_INVALID_TYPE when typeCheck is set, else dflt.
     */
    public static int getNumAsInt32(BsonDocument doc, String field, int dflt, boolean typeCheck)
            throws MongoSodaException {
        BsonValue v = doc.get(field);
        if (v == null || v.isNull()) {
            return dflt;
        }
        if (!isNumber(v)) {
            if (typeCheck) {
                MongoCmd.throwInvalidType(v, field);
            }
            return dflt;
        }
        // A double is cut toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return v.asNumber().intValue();
    }

    /**
     * The key of a document's _id, or null when it has none or the _id term of a filter is not
     * an equality.
     */
    public static String extractKey(BsonDocument doc) {
        BsonValue id = keyTerm(doc.get("_id"));
        return id == null ? null : getKeyAsString(id);
    }

    /**
     * The value of the _id equality of a filter (_id: value or _id: {$eq: value}), which is
     * removed from the filter; null, leaving the filter alone, when there is none.
     */
    public static BsonValue getKeyFromFilter(BsonDocument filter) {
        BsonValue id = keyTerm(filter.get("_id"));
        if (id != null) {
            // This changes the caller's filter in place.
            filter.remove("_id");
        }
        return id;
    }

    private static BsonValue keyTerm(BsonValue v) {
        // {$eq: v} is unwrapped only when $eq is its sole key.
        if (v != null && v.isDocument() && v.asDocument().size() == 1 && v.asDocument().containsKey("$eq")) {
            v = v.asDocument().get("$eq");
        }
        // A document whose first key starts with $ is an operator term such as {$in: [...]}, not a
        // key. An empty document {} still counts as a key.
        boolean operators = v != null && v.isDocument() && !v.asDocument().isEmpty()
                && v.asDocument().getFirstKey().startsWith("$");
        // Arrays and regular expressions can match many documents, so they give no single key.
        return v == null || operators || v.isArray() || v.isRegularExpression() ? null : v;
    }

    /**
     * The key of an _id value: an ObjectId in hex, a string as it is, a number by its value (an
     * integral one without a fraction) and anything else as JSON text.
     */
    public static String getKeyAsString(BsonValue id) {
        if (id.isObjectId()) {
            return id.asObjectId().getValue().toHexString();
        }
        if (id.isString()) {
            return id.asString().getValue();
        }
        if (isNumber(id)) {
            double d = id.asNumber().doubleValue();
            // An integral double within the long range prints like an integer, so 5.0 and 5 give
            // the same key "5". Examples: 2.5 gives "2.5", 1e19 gives "1.0E19", and NaN gives
            // "NaN".
            return id.isDouble() && (d != Math.rint(d) || Math.abs(d) >= 0x1p63) ? Double.toString(d) : Long.toString(id.asNumber().longValue());
        }
        // The value is wrapped in a document so it can be written as JSON. The prefix {"v": and
        // the final } are then cut off, so true becomes "true".
        String json = new BsonDocument("v", id).toJson();
        return json.substring("{\"v\": ".length(), json.length() - 1);
    }

    /**
     * The _id of a document, or null; the flag (duality view or materialized key column) is not
     * read, as the key is the _id either way.
     */
    public static BsonValue getKeyValue(BsonDocument doc, boolean flag) {
        // The flag has no effect on the result.
        return doc.get("_id");
    }
}
