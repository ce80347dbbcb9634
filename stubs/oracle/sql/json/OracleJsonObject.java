// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

import java.util.LinkedHashMap;

import org.bson.BsonBoolean;
import org.bson.BsonInt64;
import org.bson.BsonNumber;

/**
 * A JSON object: a map from field name to value that keeps the field order.
 */
public final class OracleJsonObject extends LinkedHashMap<String, OracleJsonValue>
        implements OracleJsonValue {
    private static final long serialVersionUID = 1L;

    OracleJsonObject() {
    }

    @Override
    public OracleJsonType getOracleJsonType() {
        return OracleJsonType.OBJECT;
    }

    /**
     * @throws OracleJsonException if the field is missing or not a string.
     */
    public String getString(String key) {
        OracleJsonValue v = get(key);
        if (!(v instanceof OracleJsonString)) {
            throw new OracleJsonException("field " + key + " is not a string");
        }
        return ((OracleJsonString) v).getString();
    }

    /**
     * Any number is accepted and narrowed as by BsonNumber.intValue.
     * @throws OracleJsonException if the field is missing or not a number.
     */
    public int getInt(String key) {
        return number(key).intValue();
    }

    /**
     * @throws OracleJsonException if the field is missing or not a number.
     */
    public long getLong(String key) {
        return number(key).longValue();
    }

    /**
     * Returns defaultValue when the field is missing or not true/false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        OracleJsonValue v = get(key);
        if (v == null) {
            return defaultValue;
        }
        switch (v.getOracleJsonType()) {
        case TRUE:
            return true;
        case FALSE:
            return false;
        default:
            return defaultValue;
        }
    }

    /** Stores a LONG value. */
    public OracleJsonValue put(String key, long value) {
        return put(key, new OracleJsonScalar(OracleJsonType.LONG, new BsonInt64(value)));
    }

    /** Stores TRUE or FALSE. */
    public OracleJsonValue put(String key, boolean value) {
        return put(key, new OracleJsonScalar(value ? OracleJsonType.TRUE : OracleJsonType.FALSE,
                BsonBoolean.valueOf(value)));
    }

    private BsonNumber number(String key) {
        OracleJsonValue v = get(key);
        if (v instanceof OracleJsonScalar && ((OracleJsonScalar) v).getBsonValue() instanceof BsonNumber) {
            return (BsonNumber) ((OracleJsonScalar) v).getBsonValue();
        }
        throw new OracleJsonException("field " + key + " is not a number");
    }
}
