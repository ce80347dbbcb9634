// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda.rdbms.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bson.BsonValue;

import oracle.soda.OracleCollection;
import oracle.soda.OracleCollectionAdmin;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import standin.soda.SodaStore;
import standin.soda.SodaStore.StoredCollection;

/**
 * A collection, looked up by name in the store at each operation; it is its own admin().
 */
public class OracleCollectionImpl implements OracleCollection, OracleCollectionAdmin {
    private final Connection connection;
    private final String schema;
    private final String name;

    OracleCollectionImpl(Connection connection, String schema, String name) {
        this.connection = connection;
        this.schema = schema;
        this.name = name;
    }

    Connection getConnection() {
        return connection;
    }

    /**
     * The stored collection; an error once it has been dropped.
     */
    StoredCollection stored() throws OracleException {
        StoredCollection c = SodaStore.get(schema, name);
        if (c == null) {
            throw new OracleException("collection " + name + " does not exist");
        }
        return c;
    }

    public CollectionDescriptor getDescriptor() throws OracleException {
        return stored().descriptor;
    }

    @Override
    public void insert(OracleDocument document) throws OracleException {
        insertAndGet(document);
    }

    @Override
    public OracleDocument insertAndGet(OracleDocument document) throws OracleException {
        synchronized (SodaStore.LOCK) {
            StoredCollection c = stored();
            String key = document.getKey();
            if (key == null) {
                if (!"UUID".equals(c.descriptor.getKeyAssignmentMethod())) {
                    throw new OracleException("collection " + name + " needs a key with each document");
                }
                key = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            }
            if (c.documents.containsKey(key)) {
                throw new OracleException(new SQLException("unique constraint violated: key " + key
                    + " already exists in " + c.descriptor.getDbObjectName(), "23000", 1));
            }
            OracleDocumentImpl stored = new OracleDocumentImpl(key, SodaStore.nextVersion(),
                                                               document.getContentAsByteArray());
            c.documents.put(key, stored);
            String k = key;
            SodaStore.onRollback(connection, () -> c.documents.remove(k, stored));
            // Unlike Oracle's SODA, whose insertAndGet returns a result document that has the key
            // and version but no content, this stub returns the stored document with its content.
            return stored;
        }
    }

    @Override
    public OracleOperationBuilder find() {
        return new OracleOperationBuilderImpl(this);
    }

    @Override
    public OracleCollectionAdmin admin() {
        return this;
    }

    @Override
    public void drop() throws OracleException {
        SodaStore.drop(connection, schema, name);
    }

    @Override
    public void createIndex(OracleDocument indexSpecification) throws OracleException {
        byte[] content = indexSpecification.getContentAsByteArray();
        BsonValue named = SodaStore.decode(content).asDocument().get("name");
        if (named == null || !named.isString()) {
            throw new OracleException("an index specification needs a name");
        }
        String index = named.asString().getValue();
        synchronized (SodaStore.LOCK) {
            StoredCollection c = stored();
            if (c.indexes.containsKey(index)) {
                throw new OracleException("index " + index + " already exists on " + name);
            }
            c.indexes.put(index, new OracleDocumentImpl(null, null, content));
        }
    }

    @Override
    public boolean dropIndex(String indexName) throws OracleException {
        synchronized (SodaStore.LOCK) {
            return stored().indexes.remove(indexName) != null;
        }
    }

    @Override
    public List<OracleDocument> getIndexes() throws OracleException {
        synchronized (SodaStore.LOCK) {
            return new ArrayList<>(stored().indexes.values());
        }
    }

    @Override
    public void setJsonSchema(String jsonSchema) {
    }
}
