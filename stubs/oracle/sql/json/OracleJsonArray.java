// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

import java.util.ArrayList;

/**
 * A JSON array: a list of values.
 */
public final class OracleJsonArray extends ArrayList<OracleJsonValue> implements OracleJsonValue {
    private static final long serialVersionUID = 1L;

    OracleJsonArray() {
    }

    @Override
    public OracleJsonType getOracleJsonType() {
        return OracleJsonType.ARRAY;
    }
}
