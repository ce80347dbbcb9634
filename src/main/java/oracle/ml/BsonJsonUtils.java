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
            c = a.isDouble() || b.isDouble()
                    ? Double.compare(a.asNumber().doubleValue(), b.asNumber().doubleValue())
                    : a.asNumber().decimal128Value().bigDecimalValue()
                            .compareTo(b.asNumber().decimal128Value().bigDecimalValue());
        } else if (a.getClass() == b.getClass() && a instanceof Comparable) {
            c = ((Comparable) a).compareTo(b);
        } else {
            c = a.getBsonType().compareTo(b.getBsonType());
        }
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
        return v.asNumber().intValue();
    }
}
