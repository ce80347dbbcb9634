// Stand-in database (SODA side): the collections of every schema, kept in memory and shared by all
// connections of the process; the oracle.soda stand-in works on it.
package standin.soda;

import jakarta.json.Json;
import jakarta.json.JsonNumber;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bson.BsonArray;
import org.bson.BsonBinaryWriter;
import org.bson.BsonBoolean;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.Decimal128;

import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.rdbms.impl.CollectionDescriptor;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import standin.jdbc.StandInDriver;

/**
 * The collections by schema and name, and the document content codec.
 * <p>
 * Content is JSON text (UTF-8) or the binary image: bytes FF 4A 5A, then 0x01 and the BSON
 * encoding of an object root, or 0x02 and the BSON encoding of {"": root} for any other root.
 * <p>
 * Every read and write holds {@link #LOCK}. A write made through a connection outside auto-commit
 * registers its undo with the JDBC stand-in, which runs it on rollback. A locking read made through
 * such a connection locks the documents it selects until that connection's transaction ends;
 * meanwhile the locking reads and the writes of other connections wait for them.
 */
public final class SodaStore {
    private static final Logger log = Logger.getLogger(SodaStore.class.getName());

    public static final Object LOCK = new Object();

    /** How long, in ms, an operation waits for documents that another connection has locked. */
    public static final long LOCK_WAIT = 30_000;

    private static final byte[] MAGIC = { (byte) 0xFF, 0x4A, 0x5A };
    private static final JsonWriterSettings RELAXED =
        JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

    private static final Map<String, Map<String, StoredCollection>> SCHEMAS = new HashMap<>();
    private static long versions;

    private SodaStore() {
    }

    /**
     * One collection: documents by key (in insertion order), index specifications by name and the
     * connection that holds the lock of a document by key.
     */
    public static final class StoredCollection {
        public final CollectionDescriptor descriptor;
        public final Map<String, OracleDocumentImpl> documents = new LinkedHashMap<>();
        public final Map<String, OracleDocument> indexes = new LinkedHashMap<>();
        final Map<String, Connection> locks = new HashMap<>();

        StoredCollection(CollectionDescriptor descriptor) {
            this.descriptor = descriptor;
        }
    }

    /**
     * The collection, or null when the schema has none of that name.
     */
    public static StoredCollection get(String schema, String name) {
        synchronized (LOCK) {
            return SCHEMAS.getOrDefault(schema, Map.of()).get(name);
        }
    }

    /**
     * Creates the collection, or returns the existing one of that name.
     *
     * @param metadata JSON content naming "keyColumn": {"assignmentMethod"} (the server's calls)
     *                 and "contentColumn": {"sqlType"} (not JSON: not native; SearchIndexTest's
     *                 own call), or null for the defaults (UUID keys, JSON content); the table is
     *                 the name upper-cased
     */
    public static StoredCollection create(Connection conn, String schema, String name,
                                          byte[] metadata) throws OracleException {
        synchronized (LOCK) {
            StoredCollection c = get(schema, name);
            // An existing collection is returned whatever the metadata asks, while Oracle SODA
            // refuses a create whose metadata differs from the existing collection's.
            if (c != null) {
                return c;
            }
            BsonDocument m = metadata == null ? new BsonDocument() : decode(metadata).asDocument();
            String table = name.toUpperCase(Locale.ROOT);
            String assignment = m.getDocument("keyColumn", new BsonDocument())
                .getString("assignmentMethod", new BsonString("UUID")).getValue();
            boolean nativeTable = m.getDocument("contentColumn", new BsonDocument())
                .getString("sqlType", new BsonString("JSON")).getValue().equals("JSON");
            StoredCollection created = new StoredCollection(
                new CollectionDescriptor(name, schema, table, assignment, nativeTable));
            SCHEMAS.computeIfAbsent(schema, s -> new HashMap<>()).put(name, created);
            log.fine(() -> "created collection " + schema + "." + name);
            // A rollback removes the collection here, while in Oracle the table's DDL commits, so
            // a create outlives a rollback.
            onRollback(conn, () -> SCHEMAS.get(schema).remove(name, created));
            return created;
        }
    }

    /**
     * Drops the collection; nothing happens when it does not exist.
     */
    public static void drop(Connection conn, String schema, String name) throws OracleException {
        synchronized (LOCK) {
            StoredCollection dropped = SCHEMAS.getOrDefault(schema, new HashMap<>()).remove(name);
            if (dropped != null) {
                log.fine(() -> "dropped collection " + schema + "." + name);
                // Likewise, a rollback restores a dropped collection here, which Oracle's
                // committing DDL would not.
                onRollback(conn, () -> SCHEMAS.get(schema).put(name, dropped));
            }
        }
    }

    /**
     * A new document version: "1", "2"... across the store.
     */
    public static String nextVersion() {
        synchronized (LOCK) {
            return String.valueOf(++versions);
        }
    }

    /**
     * Registers the undo of a write just made, when the connection is not in auto-commit. The
     * undo runs holding LOCK.
     */
    public static void onRollback(Connection conn, Runnable undo) throws OracleException {
        try {
            if (!conn.getAutoCommit()) {
                StandInDriver.onRollback(conn, () -> {
                    synchronized (LOCK) {
                        undo.run();
                    }
                });
            }
        } catch (SQLException e) {
            throw new OracleException(e);
        }
    }

    /**
     * Waits until no other connection than conn holds the lock of one of the documents; then, when
     * hold is set and conn is not in auto-commit, locks them for conn until its transaction ends.
     * The caller holds LOCK, which the wait gives up.
     *
     * @param deadline the time (System.currentTimeMillis) when a wait fails
     * @return false after a wait: the documents may have changed, the caller selects them again
     * @throws OracleException caused by an SQLException of code 54 (resource busy) after the
     *                         deadline
     */
    public static boolean lock(Connection conn, StoredCollection c, List<? extends OracleDocument> docs,
                               boolean hold, long deadline) throws OracleException {
        for (OracleDocument d : docs) {
            Connection owner = c.locks.get(d.getKey());
            if (owner != null && owner != conn) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new OracleException(new SQLException("resource busy: document " + d.getKey()
                        + " is locked by another connection", "61000", 54));
                }
                try {
                    LOCK.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new OracleException(e);
                }
                return false;
            }
        }
        for (OracleDocument d : docs) {
            String key = d.getKey();
            if (hold && !c.locks.containsKey(key) && StandInDriver.onEnd(conn, () -> {
                synchronized (LOCK) {
                    c.locks.remove(key);
                    LOCK.notifyAll();
                }
            })) {
                c.locks.put(key, conn);
            }
        }
        return true;
    }

    public static boolean isBinary(byte[] content) {
        return content != null && content.length > 4 && content[0] == MAGIC[0]
            && content[1] == MAGIC[1] && content[2] == MAGIC[2];
    }

    /**
     * The root value of a content, binary image or JSON text.
     */
    public static BsonValue decode(byte[] content) {
        if (isBinary(content)) {
            RawBsonDocument doc = new RawBsonDocument(content, 4, content.length - 4);
            return content[3] == 0x01 ? doc : doc.get("");
        }
        try (JsonReader reader = Json.createReader(
                new StringReader(new String(content, StandardCharsets.UTF_8)))) {
            return fromJson(reader.readValue());
        }
    }

    /**
     * The binary image of a root value.
     */
    public static byte[] encode(BsonValue root) {
        BasicOutputBuffer out = new BasicOutputBuffer();
        out.writeBytes(MAGIC);
        out.writeByte(root.isDocument() ? 0x01 : 0x02);
        BsonDocument doc = root.isDocument() ? root.asDocument() : new BsonDocument("", root);
        new BsonDocumentCodec().encode(new BsonBinaryWriter(out), doc,
            EncoderContext.builder().build());
        return out.toByteArray();
    }

    /**
     * A value as relaxed extended JSON text.
     */
    public static String toJson(BsonValue value) {
        if (value.isDocument()) {
            return value.asDocument().toJson(RELAXED);
        }
        String wrapped = new BsonDocument("v", value).toJson(RELAXED);
        return wrapped.substring("{\"v\": ".length(), wrapped.length() - 1);
    }

    /**
     * A jakarta.json value as a BSON value: integral numbers become int32, int64 or decimal128 by
     * size, other numbers doubles.
     */
    public static BsonValue fromJson(JsonValue value) {
        switch (value.getValueType()) {
            case OBJECT:
                BsonDocument doc = new BsonDocument();
                value.asJsonObject().forEach((k, v) -> doc.put(k, fromJson(v)));
                return doc;
            case ARRAY:
                BsonArray array = new BsonArray();
                value.asJsonArray().forEach(v -> array.add(fromJson(v)));
                return array;
            case STRING:
                return new BsonString(((JsonString) value).getString());
            case NUMBER:
                JsonNumber n = (JsonNumber) value;
                if (!n.isIntegral()) {
                    return new BsonDouble(n.doubleValue());
                }
                BigDecimal bd = n.bigDecimalValue();
                if (bd.compareTo(BigDecimal.valueOf(Long.MIN_VALUE)) < 0
                        || bd.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) > 0) {
                    return new BsonDecimal128(new Decimal128(bd));
                }
                long l = bd.longValue();
                return l == (int) l ? new BsonInt32((int) l) : new BsonInt64(l);
            case TRUE:
                return BsonBoolean.TRUE;
            case FALSE:
                return BsonBoolean.FALSE;
            default:
                return BsonNull.VALUE;
        }
    }
}
