// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

/**
 * The collections of one schema, seen through one JDBC connection.
 */
public interface OracleDatabase {
    /**
     * The collection, or null when the schema has none of that name.
     */
    OracleCollection openCollection(String name) throws OracleException;

    OracleDatabaseAdmin admin();

    OracleDocument createDocumentFromByteArray(byte[] content) throws OracleException;

    OracleDocument createDocumentFromByteArray(String key, byte[] content) throws OracleException;

    OracleDocument createDocumentFromString(String content) throws OracleException;

    OracleDocument createDocumentFromString(String key, String content) throws OracleException;
}
