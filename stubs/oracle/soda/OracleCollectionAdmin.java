// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

import java.util.List;

public interface OracleCollectionAdmin {
    String getName();

    void drop() throws OracleException;

    /**
     * The metadata JSON given at creation, or the default one.
     */
    OracleDocument getMetadata() throws OracleException;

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
     * Keeps the JSON schema text of the collection's validator (null removes it).
     */
    void setJsonSchema(String jsonSchema) throws OracleException;

    String getJsonSchema() throws OracleException;
}
