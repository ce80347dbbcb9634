// Stand-in database (JDBC side): the DatabaseMetaData of a connection (schemas, version, user).
package standin.jdbc;

import java.lang.reflect.Method;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler of the {@link DatabaseMetaData} of a stand-in connection.
 */
class StandInMetaData extends StandInProxy {

    private final StandInConnection conn;

    StandInMetaData(StandInConnection conn) {
        super(DatabaseMetaData.class);
        this.conn = conn;
    }

    @Override
    Object call(String name, Method m, Object[] args) throws SQLException {
        switch (name) {
            case "getSchemas":
                if (args.length > 0) {
                    throw unsupported(m);
                }
                // One row per account, in name order (the accounts map is sorted).
                List<Object[]> rows = new ArrayList<>();
                for (String schema : conn.accounts.keySet()) {
                    rows.add(new Object[] { schema });
                }
                // Only TABLE_SCHEM here, while the JDBC getSchemas result also has a TABLE_CATALOG
                // column.
                return new StandInResultSet(new String[] { "TABLE_SCHEM" }, rows).proxy;
            case "getDatabaseMajorVersion":
                return conn.major;
            case "getDatabaseMinorVersion":
                return conn.minor;
            case "getDatabaseProductVersion":
                return conn.version;
            case "getUserName":
                return conn.user;
            case "getURL":
                return conn.url;
            case "getConnection":
                return conn.proxy;
            default:
                throw unsupported(m);
        }
    }
}
