package oracle.ml;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import oracle.json.common.DocumentCodec;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.soda.OracleCollection;
import oracle.soda.OracleCursor;
import oracle.soda.OracleDatabase;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;
import oracle.soda.rdbms.OracleRDBMSClient;
import oracle.soda.rdbms.impl.CollectionDescriptor;
import oracle.soda.rdbms.impl.OracleCollectionImpl;
import oracle.soda.rdbms.impl.OracleDocumentImpl;
import oracle.sql.json.OracleJsonObject;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * One database (schema) of one client connection: its JDBC connection, its collections and
 * documents, and its users.
 */
public class MongoSodaHandler {

    static final Logger log = Logger.getLogger(MongoSodaHandler.class.getName());

    private final MongoSharedServices shared;
    private MongoSodaManager mgr;
    private final String dbname;
    private final String schemaName;
    private Connection conn;
    /** Whether startTransaction opened a transaction that endTransaction has not ended. */
    private boolean transaction;
    /**
     * Cursors still reading through this handler's connection; close refuses while this is above
     * zero.
     */
    private int cursorCount;
    /**
     * Built on conn, and reset whenever conn is replaced or closed, so it never outlives its
     * connection.
     */
    private OracleDatabase database;
    private String collName;
    /**
     * The current collection, or null when collName names none or names the user store.
     */
    private OracleCollection collection;

    /**
     * The metadata of the collections this server creates: the key of a document is its _id.
     */
    private static final String COLLECTION_METADATA =
            "{\"keyColumn\": {\"assignmentMethod\": \"EMBEDDED_OID\"}}";

    public MongoSodaHandler(MongoSharedServices shared, MetricsCollector metrics, MongoSodaManager mgr,
                            String dbname) {
        this.shared = shared;
        this.mgr = mgr;
        this.dbname = dbname;
        // The schema is derived once from the database name; every connection and user document of
        // this handler uses it.
        this.schemaName = MongoServer.schemaFromDb(dbname);
    }

    public String getAccountName() {
        return dbname;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public MongoSodaManager getManager() {
        return mgr;
    }

    // ---- for the statements that aggregate builds

    /** The columns of the collection tables that the database makes by default. */
    public static final String DEFAULT_KEY_COLUMN = "ID";
    public static final String DEFAULT_CONTENT_COLUMN = "DATA";
    public static final String DEFAULT_CREATED_COLUMN = "CREATED";
    public static final String DEFAULT_MODIFIED_COLUMN = "LAST_MODIFIED";
    public static final String DEFAULT_VERSION_COLUMN = "VERSION";

    /**
     * The SQL hint text of a command's or a stage's hint: a string hint is the text itself; other
     * hints (index keys, options such as $preview) give none.
     */
    public String getOracleHint(BsonValue hint) {
        return hint != null && hint.isString() ? hint.asString().getValue() : null;
    }

    /**
     * Whether a sort puts nulls last when ascending; no hint asks for it, so a sort keeps Mongo's
     * order (nulls first).
     */
    public boolean isReverseOrderByNullOrder(BsonValue hint) {
        return false;
    }

    public boolean isDBVersionAbove23Free() {
        // For example, 23.2 and 24.0 count as above, and 23.1 does not.
        return getDbMajorVersion() > 23 || getDbMajorVersion() == 23 && getDbMinorVersion() >= 2;
    }

    /**
     * Whether the current collection exists.
     */
    public boolean isCollectionExists() {
        return collection != null;
    }

    public String getKeyColumnType() throws MongoSodaException {
        return getOptions().getKeyColumnType();
    }

    public String getKeyAssignmentMethod() throws MongoSodaException {
        return getOptions().getKeyAssignmentMethod();
    }

    /**
     * Drops the collection, if it exists; when it was the current one, that no longer exists.
     */
    public void dropCollection(String name) throws MongoSodaException {
        try {
            OracleCollection coll = getDatabase().openCollection(name);
            if (coll != null) {
                coll.admin().drop();
            }
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
        // The current collection is cleared only after the drop succeeds; dropping another
        // collection leaves the current one set.
        if (name.equals(collName)) {
            collection = null;
        }
    }

    public int getCompatible() {
        return mgr.getCompatible();
    }

    public MongoAccessLog.RequestLog getRequestLog() {
        return mgr.getContext().getRequestLog();
    }

    /**
     * A collection name must not be empty, hold '$' or NUL, or start with "system." unless
     * allowSystem is set.
     */
    public static void validateCollectionName(String name, boolean allowSystem) throws MongoSodaException {
        if (name.isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_COLL_NAME);
        }
        if (name.indexOf('$') >= 0 || name.indexOf('\0') >= 0 || !allowSystem && name.startsWith("system.")) {
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_COLL_NAME, name);
        }
    }

    void attachManager(MongoSodaManager mgr) {
        this.mgr = mgr;
    }

    /**
     * Accepted for the manager's call and not kept: nothing here expires by time.
     */
    void setCacheTimeout(long timeout) {
    }

    /**
     * The handler's connection, opened on first use in the handler's schema; the first connection
     * of a client also gives the manager the database's version.
     */
    public Connection getConnection() throws MongoSodaException {
        try {
            // explain closes the connection it asked for a plan on: a new one is opened
            if (conn != null && conn.isClosed()) {
                conn = null;
            }
        } catch (SQLException e) {
            conn = null;
        }
        if (conn == null) {
            database = null; // the SODA database follows the connection
            MongoContext ctx = mgr.getContext();
            // The manager may have no context yet; the connection is then opened without a request
            // log.
            conn = shared.getDatabaseServices().getConnection(schemaName,
                    ctx == null ? null : ctx.getRequestLog());
            // The version is read and handed to the manager only while the manager reports
            // Integer.MAX_VALUE as the major version.
            if (mgr.getDbMajorVersion() == Integer.MAX_VALUE) {
                try {
                    mgr.setDatabaseInfo(conn.getMetaData().getURL(), JdbcDatabaseServices.getDatabaseVersion(conn),
                            null, 0);
                } catch (SQLException e) {
                    throw MongoSodaException.fromSqlException(e);
                }
            }
        }
        return conn;
    }

    /**
     * Starts a local transaction: writes wait for endTransaction.
     */
    void startTransaction() throws MongoSodaException {
        try {
            // endTransaction checks for auto-commit being off. The flag is set only after this
            // call succeeds, so a failure leaves no transaction marked open.
            getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
        transaction = true;
    }

    /**
     * Commits or rolls back the local transaction, if one is open, or the writes whose commit was
     * deferred.
     */
    void endTransaction(boolean commit) throws MongoSodaException {
        // Cleared first, so the handler leaves the transaction even when no connection was opened
        // or the commit or rollback throws.
        transaction = false;
        if (conn == null) {
            return;
        }
        try {
            // Only a connection with auto-commit off can hold uncommitted work here, whether from
            // a transaction or from a deferred commit.
            if (!conn.getAutoCommit()) {
                if (commit) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
                // Restored so that later writes commit on their own again; this step is not
                // reached when the commit or rollback throws.
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    public void setClientInfo(String action) {
        try {
            // Opens the connection if needed. A failure only loses the ACTION tag, so it is logged
            // at FINE and not passed on.
            getConnection().setClientInfo("ACTION", action);
        } catch (SQLClientInfoException | MongoSodaException e) {
            log.log(Level.FINE, "client info not set", e);
        }
    }

    public void clearClientInfo() {
        setClientInfo("");
    }

    // ---- collections

    private OracleDatabase getDatabase() throws MongoSodaException {
        Connection c = getConnection(); // reopens a closed connection, and drops the database built on it
        if (database == null) {
            try {
                database = new OracleRDBMSClient().getDatabase(c);
            } catch (OracleException e) {
                throw new MongoSodaException(e);
            }
        }
        return database;
    }

    /**
     * Makes the named collection the current one; false when it does not exist, which leaves
     * forceCreate to create it. The user store is no client's collection: to them it does not exist.
     */
    public boolean setCollection(String name, String cmdName) throws MongoSodaException {
        collName = name;
        try {
            // collName still names the user store, so a later forceCreate reaches createCollection
            // and is refused there.
            collection = USER_COLLECTION.equals(name) ? null : getDatabase().openCollection(name);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
        return collection != null;
    }

    public String getCollection() {
        return collName;
    }

    /**
     * Creates the collection that the last setCollection named.
     */
    public void forceCreate(String cmdName) throws MongoSodaException {
        createCollection(collName, null);
    }

    /**
     * Creates the collection, or opens it when it exists, and makes it the current one. Without
     * metadata it gets the server's: the documents' _id gives their keys. The user store is refused.
     */
    public OracleCollection createCollection(String name, OracleDocument metadata) throws MongoSodaException {
        if (USER_COLLECTION.equals(name)) {
            throw MongoSodaException.buildException(MongoMessage.RR_NOT_AUTHORIZED, "createCollection", dbname + "." + name);
        }
        try {
            OracleDatabase db = getDatabase();
            collection = db.admin().createCollection(name,
                    metadata != null ? metadata : db.createDocumentFromString(COLLECTION_METADATA));
            // Set only after the create succeeds, so a failed create leaves the earlier name and
            // collection in place.
            collName = name;
            return collection;
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Creates a new collection with the JSON schema, if any, of its validator. A collection of that
     * name is RR_DUPLICATE_COLL; a collection version is RR_BAD_COLL_VERSION, as the collections
     * this server makes have only one.
     */
    public void createCollectionWithSch(String name, String oraMetadataVersion, MongoSchema schema)
            throws MongoSodaException {
        // Checked first, so a collection version fails before the database is touched.
        if (oraMetadataVersion != null) {
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_COLL_VERSION, oraMetadataVersion);
        }
        // setCollection also makes the name current, so the create and the schema step below work
        // on it.
        if (setCollection(name, null)) {
            throw MongoSodaException.buildException(MongoMessage.RR_DUPLICATE_COLL, dbname + "." + name);
        }
        createCollection(name, null);
        if (schema != null) {
            try {
                collection.admin().setJsonSchema(schema.getJsonSchema());
            } catch (OracleException e) {
                throw new MongoSodaException(e);
            }
        }
    }

    /**
     * Where the current collection keeps its documents.
     */
    public CollectionDescriptor getOptions() throws MongoSodaException {
        try {
            // Precondition: a current collection exists. The cast relies on the RDBMS SODA client
            // that getDatabase builds.
            return ((OracleCollectionImpl) collection).getDescriptor();
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    public String getDbObjectName() throws MongoSodaException {
        return getOptions().getDbObjectName();
    }

    public String getDBObjectSchemaName() throws MongoSodaException {
        return getOptions().getDbSchema();
    }

    public String getContentColumnName() throws MongoSodaException {
        return getOptions().getContentColumnName();
    }

    public String getKeyColumnName() throws MongoSodaException {
        return getOptions().getKeyColumnName();
    }

    // The kind of the current collection; false for all when there is none.

    public boolean isCollectionNative() throws MongoSodaException {
        return collection != null && getOptions().isNative();
    }

    public boolean isNativeCollectionTable() throws MongoSodaException {
        return isCollectionNative() && !getOptions().isView();
    }

    public boolean isCollectionDualityViewBased() throws MongoSodaException {
        return collection != null && getOptions().isDualityView();
    }

    public boolean isCollectionDualvBasedOrNative() throws MongoSodaException {
        return isCollectionDualityViewBased() || isCollectionNative();
    }

    /**
     * Duality views and collections whose key is a materialized column of the content; the
     * stand-in database has none of the latter.
     */
    public boolean isCollectionDualvBasedOrMatColumn() throws MongoSodaException {
        return isCollectionDualityViewBased();
    }

    /**
     * Whether the current collection is a native collection table or a duality view; ifMissing
     * when there is none (the collections this server creates are native tables).
     */
    public boolean isNativeCollectionTableOrDualv(boolean ifMissing) throws MongoSodaException {
        return collection == null ? ifMissing : isNativeCollectionTable() || isCollectionDualityViewBased();
    }

    public int getDbMajorVersion() {
        return mgr.getDbMajorVersion();
    }

    public int getDbMinorVersion() {
        return mgr.getDbMinorVersion();
    }

    // ---- indexes of the current collection

    /**
     * The database name of a collection's index.
     */
    public static String prependCollectionName(String coll, String index) {
        // For example, collection orders and index a_1 give orders$a_1.
        return coll + "$" + index;
    }

    /**
     * The MongoDB default name of an index: each key path and its value, joined by '_' (a_1_b_-1).
     */
    public static String indexNameFromSpec(BsonDocument keySpec) {
        // {a: 1, b: -1} gives a_1_b_-1, and {t: "text"} gives t_text. Other numbers are cut to an
        // int, so 1.5 gives 1; a value that is neither string nor number throws.
        return keySpec.entrySet().stream()
                .map(e -> e.getKey() + "_" + (e.getValue().isString() ? e.getValue().asString().getValue()
                        : Integer.toString(e.getValue().asNumber().intValue())))
                .collect(Collectors.joining("_"));
    }

    /**
     * The steps of a SODA path: dots separate them, a double-quoted step may hold dots, and a
     * backslash in it escapes the next character.
     */
    public static String[] parseSodaPath(String path) {
        List<String> steps = new ArrayList<>();
        StringBuilder step = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Quote marks are dropped from the step. An unmatched quote makes the rest of the path
            // part of one step, dots included.
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && quoted && i + 1 < path.length()) {
                step.append(path.charAt(++i));
            } else if (c == '.' && !quoted) {
                steps.add(step.toString());
                step.setLength(0);
            } else {
                step.append(c);
            }
        }
        // The last step is added even when empty: "a." gives [a, ""], and "" gives [""].
        steps.add(step.toString());
        return steps.toArray(new String[0]);
    }

    public List<OracleJsonObject> listIndexesJson() throws MongoSodaException {
        return listIndexesJson(0, -1);
    }

    /**
     * The index specifications, in the order they were created, after skip and limit (-1 for
     * none).
     */
    public List<OracleJsonObject> listIndexesJson(int skip, int limit) throws MongoSodaException {
        try {
            // Precondition: a current collection exists. Skip and limit run in Java after every
            // index is read; for five indexes, skip 1 and limit 2 give the second and third.
            return collection.admin().getIndexes().stream().skip(skip).limit(limit < 0 ? Long.MAX_VALUE : limit)
                    .map(d -> mgr.getJsonFactory().createJsonBinaryValue(
                            ByteBuffer.wrap(((OracleDocumentImpl) d).getBinaryContentAsByteArray())).asJsonObject())
                    .collect(Collectors.toList());
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Creates an index of the current collection from its specification.
     */
    public void createIndex(BsonDocument spec) throws MongoSodaException {
        try {
            // The specification goes through the manager's transcoder, so SODA receives it in the
            // binary image.
            collection.admin().createIndex(getDatabase().createDocumentFromByteArray(encode(spec)));
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Drops an index of the collection (opened by name when target is null); a missing index is
     * RR_INDEX_NOT_FOUND.
     */
    public boolean dropIndex(String coll, String indexName, OracleCollection target) throws MongoSodaException {
        try {
            if (target == null) {
                // openCollection gives null for a collection that does not exist, and that becomes
                // RR_COLL_NOT_EXIST below.
                target = getDatabase().openCollection(coll);
            }
            if (target == null) {
                throw MongoCmd.buildException(MongoMessage.RR_COLL_NOT_EXIST, coll);
            }
            // A false result means no index of that name; the method then throws, so it only ever
            // returns true.
            if (!target.admin().dropIndex(indexName)) {
                throw MongoSodaException.buildException(MongoMessage.RR_INDEX_NOT_FOUND,
                        MongoIndex.getMongoIndexName(indexName, coll));
            }
            return true;
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    // ---- documents

    @SuppressWarnings("unchecked")
    private byte[] encode(BsonDocument doc) {
        DocumentCodec<BsonDocument> codec = mgr.getTranscoder();
        // loadDocument must come before getImage; the image returned is that of the document just
        // loaded.
        codec.loadDocument(doc);
        return codec.getImage();
    }

    /**
     * A BSON document (or filter) as a SODA document with the given key (null for none), in the
     * binary image. The flag is the write side's; it is not read here.
     */
    public OracleDocument convertBsonToDocument(BsonDocument doc, String key, boolean flag)
            throws MongoSodaException {
        try {
            return getDatabase().createDocumentFromByteArray(key, encode(doc));
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * The content of a SODA document as a BSON document; the document's key and the flag are not
     * read here.
     */
    public BsonDocument convertDocumentToBson(OracleDocument doc, String soid, boolean flag)
            throws MongoSodaException {
        // The cast requires a document built by the RDBMS SODA client, as every document made in
        // this handler is.
        return BsonOsonCodecFactory.decodeDocument(((OracleDocumentImpl) doc).getBinaryContentAsByteArray());
    }

    /**
     * A cursor over the documents of the current collection that the QBE filter (null for all)
     * selects, after skip and limit (0 for none), shaped by the find projection (null for none).
     */
    public MongoCursorSoda findDocuments(OracleDocument filter, BsonDocument projection, long skip, int limit)
            throws MongoSodaException {
        try {
            OracleOperationBuilder op = collection.find();
            if (filter != null) {
                op.filter(filter);
            }
            // Each find cursor takes a fresh id from the manager. lockDocuments uses 0 instead.
            return new MongoCursorSoda(mgr.assignCursor(), collName, this, op.skip(skip).limit(limit),
                    projection);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * A BSON document as a SODA document whose key is that of the _id value given (null for
     * none). A document without _id gets that one, first; an _id of another key is RR_MODIFY_ID.
     */
    public OracleDocument convertBsonToDocument(BsonDocument doc, BsonValue key, boolean flag)
            throws MongoSodaException {
        if (key == null) {
            return convertBsonToDocument(doc, (String) null, flag);
        }
        String soid = BsonJsonUtils.getKeyAsString(key);
        BsonValue id = doc.get("_id");
        if (id == null) {
            // _id goes first, as MongoDB keeps it, and putAll adds the other fields after it in
            // their order.
            BsonDocument withId = new BsonDocument("_id", key);
            withId.putAll(doc);
            doc = withId;
        } else if (!soid.equals(BsonJsonUtils.getKeyAsString(id))) {
            throw MongoSodaException.buildException(MongoMessage.RR_MODIFY_ID);
        }
        return convertBsonToDocument(doc, soid, flag);
    }

    /**
     * As convertBsonToDocument: the content is the binary image.
     */
    public OracleDocument bsonToOsonDocument(BsonDocument doc, String key, boolean flag)
            throws MongoSodaException {
        return convertBsonToDocument(doc, key, flag);
    }

    /**
     * A binary image as a BSON document; the key and the flag are not read here.
     */
    public BsonDocument osonDocumentToBson(byte[] content, String soid, boolean flag)
            throws MongoSodaException {
        return BsonOsonCodecFactory.decodeDocument(content);
    }

    public OracleDocument createBinDocument(String key, byte[] content) throws MongoSodaException {
        try {
            return getDatabase().createDocumentFromByteArray(key, content);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * The document of the key in the current collection, or null. The second argument is null at
     * every call site and is not read.
     */
    public OracleDocument getDocument(String soid, Object unused) throws MongoSodaException {
        try {
            return collection.find().key(soid).getOne();
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * The document of the key, locked for an update, or null. Outside a transaction the lock
     * defers the commit as replaceDocument(..., true) does: it holds until doCommit or
     * endTransaction.
     */
    public OracleDocument lockDocument(String soid) throws MongoSodaException {
        try {
            // Deferred before the read, so the lock is taken with auto-commit off and no commit at
            // the end of the statement releases it.
            deferCommit();
            return collection.find().key(soid).lock().getOne();
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * A cursor over the documents of the key (null for any) that the QBE filter (null for all)
     * selects, locked for an update as by lockDocument, after skip and limit (-1 for none). The
     * flag and the hint are not read.
     */
    public MongoCursorSoda lockDocuments(String soid, OracleDocument filter, BsonDocument projection, long skip,
                                         int limit, boolean flag, BsonValue hint) throws MongoSodaException {
        try {
            deferCommit();
            OracleOperationBuilder op = select(soid, filter).lock();
            // Takes cursor id 0 instead of one assigned by the manager.
            return new MongoCursorSoda(0L, collName, this, op.skip(skip).limit(limit), projection);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Outside a transaction, turns auto-commit off until doCommit or endTransaction.
     */
    private void deferCommit() throws MongoSodaException {
        // Inside a transaction auto-commit is already off, and endTransaction owns the commit.
        if (!transaction) {
            try {
                getConnection().setAutoCommit(false);
            } catch (SQLException e) {
                throw MongoSodaException.fromSqlException(e);
            }
        }
    }

    private OracleOperationBuilder select(String soid, OracleDocument filter) throws OracleException {
        OracleOperationBuilder op = collection.find();
        if (soid != null) {
            op.key(soid);
        }
        // Key and filter go on the same builder, so when both are given, both apply.
        return filter == null ? op : op.filter(filter);
    }

    /**
     * Inserts the document and returns its key. A document without a key gets that of its _id,
     * and a new ObjectId first when it has none.
     */
    public String putDocument(OracleDocument doc) throws MongoSodaException {
        // A document without a key gets its _id as key, so a later lookup by _id finds it. A new
        // ObjectId also becomes the stored _id.
        if (doc.getKey() == null) {
            BsonDocument content = convertDocumentToBson(doc, null, false);
            doc = convertBsonToDocument(content, content.containsKey("_id") ? content.get("_id")
                    : new BsonObjectId(), false);
        }
        try {
            return collection.insertAndGet(doc).getKey();
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    public int replaceDocument(String soid, OracleDocument doc, boolean upsert) throws MongoSodaException {
        return replaceDocument(soid, doc, upsert, false);
    }

    /**
     * Replaces the document of the key, or inserts it when upsert is set and there is none;
     * returns the count written. skipCommit defers the commit, outside a transaction, to doCommit.
     */
    public int replaceDocument(String soid, OracleDocument doc, boolean upsert, boolean skipCommit)
            throws MongoSodaException {
        try {
            if (skipCommit) {
                deferCommit();
            }
            // replaceOne gives false when no document has the key.
            if (collection.find().key(soid).replaceOne(doc)) {
                return 1;
            }
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
        // A commit deferred above stays deferred on this 0 return as well.
        if (!upsert) {
            return 0;
        }
        // The insert takes the key or _id of doc itself; soid is not passed to it.
        putDocument(doc);
        return 1;
    }

    /**
     * Applies a JSON merge patch to the document of the key; false when there is none.
     */
    public boolean updateDocument(String soid, OracleDocument patch) throws MongoSodaException {
        try {
            return collection.find().key(soid).mergeOne(patch);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Applies a JSON merge patch to the documents of the key (null for any) that the QBE filter
     * (null for all) selects, at most limit of them (-1 for all); returns how many. The hint is
     * not read.
     */
    public int updateDocuments(OracleDocument filter, OracleDocument patch, int limit, BsonValue hint, String soid)
            throws MongoSodaException {
        List<String> keys = new ArrayList<>();
        try {
            // All keys are read and the cursor closed before any patch is applied, so no merge
            // runs while the cursor is open. A document gone between the two steps is not counted.
            try (OracleCursor c = select(soid, filter).headerOnly().limit(limit).getCursor()) {
                while (c.hasNext()) {
                    keys.add(c.next().getKey());
                }
            }
            int n = 0;
            for (String key : keys) {
                n += collection.find().key(key).mergeOne(patch) ? 1 : 0;
            }
            return n;
        } catch (OracleException | IOException e) {
            throw new MongoSodaException(e);
        }
    }

    public int deleteDocument(String soid) throws MongoSodaException {
        return deleteDocuments(null, soid, null);
    }

    /**
     * Removes the documents of the key (null for any) that the QBE filter (null for all) selects;
     * returns how many. The hint is not read.
     */
    public int deleteDocuments(OracleDocument filter, String soid, BsonValue hint) throws MongoSodaException {
        try {
            // With neither a key nor a filter, this removes every document of the collection.
            return select(soid, filter).remove();
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Refuses a write, named by the operation, to a collection that is a view.
     */
    public void checkWrite(String operation) throws MongoSodaException {
        // Only native collections are checked for being a view; a duality view passes here.
        if (isCollectionNative() && getOptions().isView()) {
            throw MongoSodaException.buildException(MongoMessage.RR_VIEW_NOT_SUPP, operation);
        }
    }

    /**
     * Tells the manager which database a statement is running on, for cancelOperation.
     */
    public void setBusy(boolean busy) throws MongoSodaException {
        // Marking busy opens the connection if needed; clearing it does not.
        mgr.setBusyDatabase(busy ? getDatabase() : null);
    }

    public void clearBusy() throws MongoSodaException {
        setBusy(false);
    }

    public void doCommit() throws MongoSodaException {
        doCommit(false);
    }

    /**
     * Commits the writes whose commit was deferred, unless a transaction is open. With quiet set,
     * as on the way out of a failure, a failed commit is logged instead of thrown.
     */
    public void doCommit(boolean quiet) throws MongoSodaException {
        // An open transaction owns the commit, and this never ends it early.
        if (transaction) {
            return;
        }
        try {
            // endTransaction commits only when auto-commit is off, so with nothing deferred this
            // writes nothing.
            endTransaction(true);
        } catch (MongoSodaException e) {
            if (!quiet) {
                throw e;
            }
            log.log(Level.WARNING, "commit failed", e);
        }
    }

    /**
     * Whether a local or client transaction is open on this handler.
     */
    public boolean inTransaction() {
        return transaction;
    }

    /**
     * Duality views take no upsert and no array filters.
     */
    public void disallowUnsupportedDualityViewOptions(boolean upsert, Map<String, BsonDocument> arrayFilters)
            throws MongoSodaException {
        if (!isCollectionDualityViewBased()) {
            return;
        }
        if (upsert) {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_UPSERT);
        }
        if (arrayFilters != null) {
            throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_OPTION, "arrayFilters");
        }
    }

    public void attachCursor() {
        // Paired with detachCursor; the count decides whether close may shut the connection.
        cursorCount++;
    }

    void detachCursor() {
        cursorCount--;
    }

    /**
     * Closes the connection; false when cursors still use it, which then keep it open.
     */
    boolean close() {
        // Nothing closes the connection later when the last cursor detaches; close must be called
        // again.
        if (cursorCount > 0) {
            return false;
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                log.log(Level.WARNING, "close failed", e);
            }
            conn = null;
            // The SODA database is dropped with its connection, so getDatabase builds a new one on
            // the next connection.
            database = null;
        }
        return true;
    }

    /**
     * Creates the schema of a new database; false for a name that is not a plain identifier.
     */
    boolean createSchema(String schema) throws MongoSodaException {
        // Only a letter followed by letters, digits, _, $ or # passes, so no double quote can
        // reach the quoted name below: sales_2 passes, while 2sales and a-b do not.
        if (!schema.matches("[A-Za-z][A-Za-z0-9_$#]*")) {
            return false;
        }
        try (java.sql.Statement stmt = getConnection().createStatement()) {
            stmt.execute("create user \"" + schema + "\" no authentication");
            return true;
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * Cancels what the database is doing for another thread; false when nothing runs.
     */
    static boolean cancelOperation(OracleDatabase db) {
        return false;
    }

    // ---- users: one document per user in the USER_COLLECTION of the schema, keyed by user name:
    // {user, uid: <hex>, description, roles: [{role, db}], credentials: {<credential type>: <text>}}.
    // A role is kept with its user, whichever database it is granted in.

    static final String USER_COLLECTION = "system.users";

    /**
     * The schema's user collection; when absent, null, or a new one if create is set.
     */
    private OracleCollection userCollection(boolean create) throws MongoSodaException {
        try {
            // A separate SODA database on the same connection, so reading users leaves database
            // and the current collection as they are.
            OracleDatabase db = new OracleRDBMSClient().getDatabase(getConnection());
            OracleCollection users = db.openCollection(USER_COLLECTION);
            if (users == null && create) {
                users = db.admin().createCollection(USER_COLLECTION,
                        db.createDocumentFromString("{\"keyColumn\": {\"assignmentMethod\": \"CLIENT\"}}"));
            }
            return users;
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * The user documents: the one of the name, or all for a null name.
     */
    private List<BsonDocument> readUsers(String username) throws MongoSodaException {
        List<BsonDocument> docs = new ArrayList<>();
        OracleCollection users = userCollection(false);
        if (users == null) {
            return docs;
        }
        // A lookup by key yields at most one document, which is why readUser takes the first.
        try (OracleCursor c = (username == null ? users.find() : users.find().key(username)).getCursor()) {
            while (c.hasNext()) {
                // User documents are kept as JSON text, unlike collection documents, which use the
                // binary image.
                docs.add(BsonDocument.parse(c.next().getContentAsString()));
            }
        } catch (OracleException | IOException e) {
            throw new MongoSodaException(e);
        }
        return docs;
    }

    private BsonDocument readUser(String username) throws MongoSodaException {
        List<BsonDocument> docs = readUsers(username);
        return docs.isEmpty() ? null : docs.get(0);
    }

    /**
     * The document of the user with this id, or null.
     */
    private BsonDocument readUser(byte[] userid) throws MongoSodaException {
        // Ids are compared in hex, the form stored in uid. This reads every user of the schema.
        String uid = ByteArray.rawToHex(userid);
        for (BsonDocument user : readUsers(null)) {
            if (uid.equals(user.getString("uid").getValue())) {
                return user;
            }
        }
        return null;
    }

    /**
     * Stores a new user document, or replaces the one of the same user.
     */
    private void writeUser(BsonDocument user, boolean isNew) throws MongoSodaException {
        OracleCollection users = userCollection(true);
        String name = user.getString("user").getValue();
        try {
            OracleDatabase db = new OracleRDBMSClient().getDatabase(getConnection());
            OracleDocument doc = db.createDocumentFromString(name, user.toJson());
            if (isNew) {
                // createUser checks that the name is free before this insert.
                users.insert(doc);
            } else {
                users.find().key(name).replaceOne(doc);
            }
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    private MongoUser toMongoUser(BsonDocument user) {
        return new MongoUser(schemaName, user.getString("user").getValue(),
                ByteArray.hexToRaw(user.getString("uid").getValue()));
    }

    /**
     * Creates a user without credentials or roles; null when the user exists.
     * @return the new user's id (16 bytes, a random UUID)
     */
    byte[] createUser(String username, String description) throws MongoSodaException {
        // A user of the same name makes this return null without writing anything.
        if (readUser(username) != null) {
            return null;
        }
        UUID uuid = UUID.randomUUID();
        // The UUID's two longs, written big-endian, give the 16 bytes; their hex form stored in
        // uid is 32 characters long.
        byte[] userid = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        BsonDocument user = new BsonDocument("user", new BsonString(username))
                .append("uid", new BsonString(ByteArray.rawToHex(userid)))
                .append("description", new BsonString(description))
                .append("roles", new BsonArray())
                .append("credentials", new BsonDocument());
        writeUser(user, true);
        return userid;
    }

    /**
     * The user's id, or null when there is no such user.
     */
    byte[] getUserID(String username) throws MongoSodaException {
        BsonDocument user = readUser(username);
        return user == null ? null : toMongoUser(user).userid;
    }

    /**
     * Drops the user; returns its id, or null when there was no such user.
     */
    byte[] dropUser(String username) throws MongoSodaException {
        byte[] userid = getUserID(username);
        if (userid != null) {
            try {
                // getUserID found the user, so the collection exists here.
                userCollection(false).find().key(username).remove();
            } catch (OracleException e) {
                throw new MongoSodaException(e);
            }
        }
        return userid;
    }

    void dropAllUsers() throws MongoSodaException {
        OracleCollection users = userCollection(false);
        if (users != null) {
            try {
                users.find().remove();
            } catch (OracleException e) {
                throw new MongoSodaException(e);
            }
        }
    }

    List<MongoUser> listUsers() throws MongoSodaException {
        List<MongoUser> list = new ArrayList<>();
        for (BsonDocument user : readUsers(null)) {
            list.add(toMongoUser(user));
        }
        return list;
    }

    /**
     * The user with its credential of the type (MongoUser.CRED_TYPES), or null when the user
     * does not exist or has no credential of that type.
     */
    MongoUser getCredential(String username, String credType) throws MongoSodaException {
        BsonDocument user = readUser(username);
        BsonValue cred = user == null ? null : user.getDocument("credentials").get(credType);
        if (cred == null) {
            return null;
        }
        MongoUser muser = toMongoUser(user);
        muser.setCredential(cred.asString().getValue());
        return muser;
    }

    /**
     * Replaces the user's credentials with these (by credential type).
     */
    void setCredentials(String username, Map<String, String> credentials) throws MongoSodaException {
        BsonDocument user = readUser(username);
        // An unknown user is ignored without error.
        if (user != null) {
            BsonDocument creds = new BsonDocument();
            // Credentials missing from the map are dropped, not merged, and an empty map leaves
            // the user with none.
            credentials.forEach((type, cred) -> creds.put(type, new BsonString(cred)));
            user.put("credentials", creds);
            writeUser(user, false);
        }
    }

    /**
     * The roles of a user of this database, in every database they were granted in.
     */
    List<MongoRole> getRoles(byte[] userid) throws MongoSodaException {
        List<MongoRole> roles = new ArrayList<>();
        // A null id finds no user and gives an empty list.
        BsonDocument user = userid == null ? null : readUser(userid);
        if (user != null) {
            for (BsonValue r : user.getArray("roles")) {
                // Each role is stored with a database name, which is turned back into its schema
                // for MongoRole.
                roles.add(new MongoRole(MongoServer.schemaFromDb(r.asDocument().getString("db").getValue()),
                        r.asDocument().getString("role").getValue()));
            }
        }
        return roles;
    }

    /**
     * Grants roles of this database to a user, who may live in another database.
     */
    void grantRoles(byte[] userid, List<String> roleNames) throws MongoSodaException {
        changeRoles(userid, roleNames, true);
    }

    /**
     * Revokes roles of this database from a user, who may live in another database.
     */
    void revokeRoles(byte[] userid, List<String> roleNames) throws MongoSodaException {
        changeRoles(userid, roleNames, false);
    }

    private void changeRoles(byte[] userid, List<String> roleNames, boolean grant) throws MongoSodaException {
        MongoSodaHandler home = this;
        BsonDocument user = readUser(userid);
        // A user may live in another database: each database the context knows is searched in
        // turn, and home becomes the first handler holding the user.
        List<String> dbs = mgr.getContext().getDatabases();
        for (int i = 0; user == null && i < dbs.size(); i++) {
            home = mgr.getHandler(dbs.get(i));
            user = home.readUser(userid);
        }
        if (user == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_USER_NOT_FOUND, ByteArray.rawToHex(userid), dbname);
        }
        BsonArray roles = user.getArray("roles");
        for (String name : roleNames) {
            BsonDocument role = new BsonDocument("role", new BsonString(name))
                    .append("db", new BsonString(MongoServer.dbFromSchema(schemaName)));
            // Removed first, so a grant never adds a duplicate and revoking a role that is not
            // held changes nothing.
            roles.remove(role);
            if (grant) {
                roles.add(role);
            }
        }
        // Written back through the handler whose schema holds the user, not necessarily this one.
        home.writeUser(user, false);
    }
}
