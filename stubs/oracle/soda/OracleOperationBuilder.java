// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

/**
 * Selects documents of a collection (by key, keys and/or a QBE filter, then skip and limit) and
 * reads or writes them. The filter may carry "$orderby", alone or beside "$query".
 */
public interface OracleOperationBuilder {
    OracleOperationBuilder key(String key);

    /**
     * A malformed QBE is refused here: an OracleException whose cause is a QueryException.
     */
    OracleOperationBuilder filter(OracleDocument filterSpecification) throws OracleException;

    OracleOperationBuilder skip(long skip);

    /**
     * @param limit the most documents to select; 0 or less for no limit
     */
    OracleOperationBuilder limit(int limit);

    /**
     * getOne and getCursor lock the documents they read until the connection commits, rolls back
     * or closes (none in auto-commit mode).
     */
    OracleOperationBuilder lock();

    /**
     * Documents read come without content.
     */
    OracleOperationBuilder headerOnly();

    /**
     * The first selected document, or null.
     */
    OracleDocument getOne() throws OracleException;

    OracleCursor getCursor() throws OracleException;

    long count() throws OracleException;

    /**
     * Replaces the content of the first selected document, keeping its key.
     */
    boolean replaceOne(OracleDocument document) throws OracleException;

    /**
     * Removes every selected document and returns how many.
     */
    int remove() throws OracleException;

    /**
     * Applies an RFC 7396 JSON merge patch to the first selected document.
     */
    boolean mergeOne(OracleDocument patch) throws OracleException;
}
