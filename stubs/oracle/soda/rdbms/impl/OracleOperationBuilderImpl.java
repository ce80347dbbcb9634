// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda.rdbms.impl;

import jakarta.json.JsonException;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import standin.soda.SodaStore;
import standin.soda.SodaStore.StoredCollection;

/**
 * Selects by key(s) and QBE filter (through AndORTree), orders by the filter's $orderby, then
 * applies skip and limit. Reads and writes run on the store under its lock; a cursor reads a
 * snapshot taken when it was opened. After lock(), getOne and getCursor lock the documents they
 * select (SodaStore.lock); they and the writes first wait for the locks of other connections.
 */
public class OracleOperationBuilderImpl implements OracleOperationBuilder {
    private final OracleCollectionImpl collection;
    private Set<String> keys;
    private AndORTree filter;
    private long skip;
    private int limit;
    private boolean headerOnly;
    private boolean lock;

    OracleOperationBuilderImpl(OracleCollectionImpl collection) {
        this.collection = collection;
    }

    @Override
    public OracleOperationBuilder key(String key) {
        this.keys = Collections.singleton(key);
        return this;
    }

    @Override
    public OracleOperationBuilder filter(OracleDocument filterSpecification) throws OracleException {
        try {
            BsonValue qbe = decodeFilter(filterSpecification.getContentAsByteArray());
            if (!qbe.isDocument()) {
                throw new QueryException("a QBE filter must be a JSON object");
            }
            this.filter = AndORTree.createTree(qbe.asDocument(), true, true);
        } catch (QueryException e) {
            throw new OracleException(e);
        }
        return this;
    }

    private static BsonValue decodeFilter(byte[] content) throws QueryException {
        try {
            return SodaStore.decode(content);
        } catch (JsonException e) {
            throw new QueryException("a QBE filter must be JSON: " + e.getMessage());
        }
    }

    @Override
    public OracleOperationBuilder skip(long skip) {
        this.skip = skip;
        return this;
    }

    @Override
    public OracleOperationBuilder limit(int limit) {
        this.limit = limit;
        return this;
    }

    @Override
    public OracleOperationBuilder lock() {
        this.lock = true;
        return this;
    }

    @Override
    public OracleOperationBuilder headerOnly() {
        this.headerOnly = true;
        return this;
    }

    @Override
    public OracleDocument getOne() throws OracleException {
        synchronized (SodaStore.LOCK) {
            List<OracleDocumentImpl> found = select(lock);
            return found.isEmpty() ? null : output(found.get(0));
        }
    }

    @Override
    public OracleCursor getCursor() throws OracleException {
        Iterator<OracleDocumentImpl> found;
        synchronized (SodaStore.LOCK) {
            found = select(lock).iterator();
        }
        return new OracleCursor() {
            @Override
            public boolean hasNext() {
                return found.hasNext();
            }

            @Override
            public OracleDocument next() {
                return output(found.next());
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public long count() throws OracleException {
        synchronized (SodaStore.LOCK) {
            return select().size();
        }
    }

    @Override
    public boolean replaceOne(OracleDocument document) throws OracleException {
        synchronized (SodaStore.LOCK) {
            List<OracleDocumentImpl> found = select(false);
            if (!found.isEmpty()) {
                store(found.get(0), document.getContentAsByteArray());
            }
            return !found.isEmpty();
        }
    }

    @Override
    public int remove() throws OracleException {
        synchronized (SodaStore.LOCK) {
            StoredCollection c = collection.stored();
            List<OracleDocumentImpl> found = select(false);
            found.forEach(d -> c.documents.remove(d.getKey()));
            SodaStore.onRollback(collection.getConnection(),
                                 () -> found.forEach(d -> c.documents.put(d.getKey(), d)));
            return found.size();
        }
    }

    /**
     * The merged document keeps the form of the stored one (binary image or JSON text).
     */
    @Override
    public boolean mergeOne(OracleDocument patch) throws OracleException {
        BsonValue p = SodaStore.decode(patch.getContentAsByteArray());
        synchronized (SodaStore.LOCK) {
            List<OracleDocumentImpl> found = select(false);
            if (found.isEmpty()) {
                return false;
            }
            OracleDocumentImpl old = found.get(0);
            BsonValue merged = merge(SodaStore.decode(old.getContentAsByteArray()), p);
            store(old, old.isBinary() ? SodaStore.encode(merged)
                : SodaStore.toJson(merged).getBytes(StandardCharsets.UTF_8));
            return true;
        }
    }

    /**
     * RFC 7396: an object patch merges member by member, a null member removes, any other patch
     * replaces the target.
     */
    private static BsonValue merge(BsonValue target, BsonValue patch) {
        if (!patch.isDocument()) {
            return patch;
        }
        BsonDocument out = new BsonDocument();
        if (target.isDocument()) {
            out.putAll(target.asDocument());
        }
        patch.asDocument().forEach((k, v) -> {
            if (v.isNull()) {
                out.remove(k);
            } else {
                out.put(k, merge(out.getOrDefault(k, BsonNull.VALUE), v));
            }
        });
        return out;
    }

    /**
     * Stores new content under the key of a selected document. The caller holds the lock.
     */
    private void store(OracleDocumentImpl old, byte[] content) throws OracleException {
        StoredCollection c = collection.stored();
        OracleDocumentImpl stored = new OracleDocumentImpl(old.getKey(), SodaStore.nextVersion(),
                                                           content);
        c.documents.put(old.getKey(), stored);
        SodaStore.onRollback(collection.getConnection(), () -> c.documents.put(old.getKey(), old));
    }

    /**
     * The selected documents, once no other connection holds the lock of one of them; with hold
     * set, locked for the connection. The caller holds the lock of the store.
     */
    private List<OracleDocumentImpl> select(boolean hold) throws OracleException {
        long deadline = System.currentTimeMillis() + SodaStore.LOCK_WAIT;
        List<OracleDocumentImpl> found = select();
        while (!SodaStore.lock(collection.getConnection(), collection.stored(), found, hold, deadline)) {
            found = select();
        }
        return found;
    }

    /**
     * The selected documents in order, after skip and limit. The caller holds the lock.
     */
    private List<OracleDocumentImpl> select() throws OracleException {
        Map<String, OracleDocumentImpl> documents = collection.stored().documents;
        Stream<OracleDocumentImpl> docs = keys == null ? documents.values().stream()
            : keys.stream().map(documents::get).filter(Objects::nonNull);
        if (filter != null) {
            Stream<Map.Entry<BsonValue, OracleDocumentImpl>> found = docs
                .map(d -> Map.entry(SodaStore.decode(d.getContentAsByteArray()), d))
                .filter(e -> filter.evaluate(e.getKey()));
            if (filter.getOrderBy() != null) {
                found = found.sorted(Map.Entry.comparingByKey(filter.getOrderBy()));
            }
            docs = found.map(Map.Entry::getValue);
        }
        return docs.skip(skip).limit(limit > 0 ? limit : Long.MAX_VALUE)
            .collect(Collectors.toList());
    }

    private OracleDocument output(OracleDocumentImpl d) {
        return headerOnly ? new OracleDocumentImpl(d.getKey(), d.getVersion(), null) : d;
    }
}
