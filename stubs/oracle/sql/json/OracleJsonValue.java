// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

/**
 * A node of the JSON value tree: an object, an array or a scalar.
 */
public interface OracleJsonValue {

    /**
     * The kinds of value the tree holds. The numbers keep the BSON kind they were read as:
     * INT (int32), LONG (int64), DOUBLE, DECIMAL (decimal128); TIMESTAMP is a BSON date; BINARY
     * is any other BSON type (ObjectId, regular expression, binary, MinKey, ...).
     */
    enum OracleJsonType {
        OBJECT,
        ARRAY,
        STRING,
        INT,
        LONG,
        DOUBLE,
        DECIMAL,
        TRUE,
        FALSE,
        NULL,
        TIMESTAMP,
        BINARY
    }

    OracleJsonType getOracleJsonType();

    /**
     * @throws OracleJsonException if this value is not an object.
     */
    default OracleJsonObject asJsonObject() {
        if (this instanceof OracleJsonObject) {
            return (OracleJsonObject) this;
        }
        throw new OracleJsonException("not an object: " + getOracleJsonType());
    }

    /**
     * @throws OracleJsonException if this value is not an array.
     */
    default OracleJsonArray asJsonArray() {
        if (this instanceof OracleJsonArray) {
            return (OracleJsonArray) this;
        }
        throw new OracleJsonException("not an array: " + getOracleJsonType());
    }

    /**
     * Returns this value as a jakarta.json value of the given type (JsonValue, JsonObject,
     * JsonArray, ...). The result is a copy, not a live view. A TIMESTAMP becomes a JsonString
     * holding the ISO-8601 instant, e.g. "2024-01-02T03:04:05Z"; a BINARY one a JsonString of
     * its text (the hex of an ObjectId, the pattern of a regular expression).
     * @throws OracleJsonException if the value is not of that type.
     */
    default <T> T wrap(Class<T> type) {
        Object v = JsonTrees.toJakarta(this);
        if (!type.isInstance(v)) {
            throw new OracleJsonException("cannot wrap " + getOracleJsonType() + " as " + type.getName());
        }
        return type.cast(v);
    }
}
