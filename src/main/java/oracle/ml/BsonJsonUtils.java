package oracle.ml;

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
}
