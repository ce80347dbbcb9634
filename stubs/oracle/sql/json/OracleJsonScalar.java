// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

import org.bson.BsonValue;

/**
 * Any scalar other than a string (number, true, false, null, timestamp, binary), kept as the BSON value
 * it stands for. Not public: callers only test the type and read the values through
 * OracleJsonObject, the parser and wrap.
 */
final class OracleJsonScalar implements OracleJsonValue {
    private final OracleJsonType type;
    private final BsonValue value;

    OracleJsonScalar(OracleJsonType type, BsonValue value) {
        this.type = type;
        this.value = value;
    }

    BsonValue getBsonValue() {
        return value;
    }

    @Override
    public OracleJsonType getOracleJsonType() {
        return type;
    }
}
