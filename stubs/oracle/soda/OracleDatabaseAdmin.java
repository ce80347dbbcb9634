// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

import java.sql.Connection;

public interface OracleDatabaseAdmin {
    /**
     * Creates the collection with the given metadata (JSON text: "keyColumn": {"assignmentMethod":
     * "UUID" or "CLIENT"}, "contentColumn": {"sqlType"}), or returns the existing one.
     */
    OracleCollection createCollection(String name, OracleDocument metadata) throws OracleException;

    Connection getConnection();
}
