// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda.rdbms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.soda.OracleDatabase;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.OracleDatabaseImpl;

public class OracleRDBMSClient {

    public OracleRDBMSClient() {
    }

    /**
     * The collections of the connection's current schema.
     */
    public OracleDatabase getDatabase(Connection connection) throws OracleException {
        try {
            return new OracleDatabaseImpl(connection, connection.getSchema());
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }
}
