// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

public interface OracleCollection {
    void insert(OracleDocument document) throws OracleException;

    /**
     * Inserts the document and returns it as stored, with its key and version. A collection that
     * assigns keys (UUID) gives a keyless document a key; a key already present is refused with an
     * OracleException whose cause is an SQLException with error code 1.
     */
    OracleDocument insertAndGet(OracleDocument document) throws OracleException;

    OracleOperationBuilder find();

    OracleCollectionAdmin admin();
}
