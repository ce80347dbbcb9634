// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

/**
 * A string value of the JSON value tree.
 */
public final class OracleJsonString implements OracleJsonValue {
    private final String value;

    OracleJsonString(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }

    @Override
    public OracleJsonType getOracleJsonType() {
        return OracleJsonType.STRING;
    }
}
