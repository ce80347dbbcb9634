// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

import java.util.List;

public interface OracleCollectionAdmin {
    void drop() throws OracleException;

    /**
     * Keeps the index specification (JSON with a "name" field); a second index of the same name
     * is an error.
     */
    void createIndex(OracleDocument indexSpecification) throws OracleException;

    /**
     * @return whether an index of that name existed (and is now gone)
     */
    boolean dropIndex(String indexName) throws OracleException;

    /**
     * The index specifications in the order they were created.
     */
    List<OracleDocument> getIndexes() throws OracleException;

    /**
     * Accepted and ignored: the stand-in checks no document against a schema.
     */
    void setJsonSchema(String jsonSchema) throws OracleException;
}
