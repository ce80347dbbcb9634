// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda.rdbms.impl;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import oracle.soda.OracleCollection;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDatabaseAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import standin.soda.SodaStore;

/**
 * The collections of one schema through one connection; it is its own admin().
 */
public class OracleDatabaseImpl implements OracleDatabase, OracleDatabaseAdmin {
    private final Connection connection;
    private final String schema;

    public OracleDatabaseImpl(Connection connection, String schema) {
        this.connection = connection;
        this.schema = schema;
    }

    @Override
    public OracleCollection openCollection(String name) {
        return SodaStore.get(schema, name) == null ? null
            : new OracleCollectionImpl(connection, schema, name);
    }

    @Override
    public OracleDatabaseAdmin admin() {
        return this;
    }

    @Override
    public OracleDocument createDocumentFromByteArray(byte[] content) {
        return new OracleDocumentImpl(null, null, content);
    }

    @Override
    public OracleDocument createDocumentFromByteArray(String key, byte[] content) {
        return new OracleDocumentImpl(key, null, content);
    }

    @Override
    public OracleDocument createDocumentFromString(String content) {
        return createDocumentFromString(null, content);
    }

    @Override
    public OracleDocument createDocumentFromString(String key, String content) {
        return new OracleDocumentImpl(key, null, content.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public OracleCollection createCollection(String name, OracleDocument metadata)
            throws OracleException {
        SodaStore.create(connection, schema, name,
                         metadata == null ? null : metadata.getContentAsByteArray());
        return new OracleCollectionImpl(connection, schema, name);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }
}
