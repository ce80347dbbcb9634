// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

import java.sql.Connection;
import java.util.List;

public interface OracleDatabaseAdmin {
    /**
     * Creates the collection with default metadata, or returns the existing one.
     */
    OracleCollection createCollection(String name) throws OracleException;

    /**
     * Creates the collection with the given metadata (JSON text: "tableName", and
     * "keyColumn": {"assignmentMethod": "UUID" or "CLIENT"}), or returns the existing one.
     */
    OracleCollection createCollection(String name, OracleDocument metadata) throws OracleException;

    /**
     * The collection names of the schema, sorted.
     */
    List<String> getCollectionNames() throws OracleException;

    Connection getConnection();
}
