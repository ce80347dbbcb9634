package oracle.ml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.json.common.JsonFactoryProvider;
import oracle.json.common.MetricsCollector;
import oracle.json.util.ByteArray;
import oracle.soda.OracleDatabase;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * The MongoSodaManager object manages the open databases for
 * a connection from the client. When the client connection closes,
 * the cached handlers are released.
 *
 */
public class MongoSodaManager {
  /** An illegal cursor id -- indicates there is no cursor**/
  public static final long NO_CURSOR = -1;

  static final Logger log = Logger.getLogger(MongoSodaManager.class.getName());

  /**
   * Autonomous type of the database.
   */
  public enum CloudServiceType {
    JDCS,
    OLTP,
    DWCS,
    PAAS
  }

  // Handlers cached by database name
  private final HashMap<String, MongoSodaHandler> handlers =
    new HashMap<String, MongoSodaHandler>();

  private final MongoConfiguration conf;
  private final MongoSharedServices shared;
  private final MongoServer global;
  private final MetricsCollector metrics;
  private final JsonFactoryProvider jProvider;
  private final OracleJsonFactory jFactory;
  private final DocumentCodecFactory transcoderFactory;

  private String dbid;
  /**
   * Until setDatabaseInfo runs, each version part is Integer.MAX_VALUE, so it reads as higher than
   * any real version.
   */
  private int dbMajorVersion = Integer.MAX_VALUE;
  private int dbMinorVersion = Integer.MAX_VALUE;
  private int dbReleaseVersion = Integer.MAX_VALUE;
  private int dbUpdateVersion = Integer.MAX_VALUE;
  private int compatible = 0;
  private CloudServiceType autonomousType = null;

  private DocumentCodec transcoder = null;

  private MongoTransaction transaction = null;

  private MongoContext ctx;

  public MongoSodaManager(MongoSharedServices shared,
                          MongoServer global,
                          MetricsCollector metrics,
                          JsonFactoryProvider jProvider,
                          OracleJsonFactory jFactory,
                          DocumentCodecFactory transcoderFactory,
                          MongoContext ctx) {
    this.shared           = shared;
    this.global           = global;
    this.metrics          = metrics;
    this.jProvider        = jProvider;
    this.jFactory         = jFactory;
    this.transcoderFactory = transcoderFactory;

    this.conf = shared.getMongoConfiguration();
    this.dbid = null;
    this.ctx = ctx;
  }

  public MongoContext getContext() { return ctx; }

  public String getDbid() {
    return this.dbid;
  }

  /**
   * version must hold at least four entries: major, minor, release and update.
   */
  public void setDatabaseInfo(String dbid, int [] version,
      CloudServiceType autonomousType, int compatible) {
    this.dbid = dbid;
    this.dbMajorVersion = version[0];
    this.dbMinorVersion = version[1];
    this.dbReleaseVersion = version[2];
    this.dbUpdateVersion = version[3];
    this.autonomousType = autonomousType;
    this.compatible = compatible;
  }


  public CloudServiceType getAutonomousType() {
    return this.autonomousType;
  }

  int getCompatible() {
    return this.compatible;
  }


  public int getDbMajorVersion() {
    return this.dbMajorVersion;
  }


  public int getDbMinorVersion() {
    return this.dbMinorVersion;
  }


  public int getDbReleaseVersion() {
    return this.dbReleaseVersion;
  }


  public int getDbUpdateVersion() {
    return this.dbUpdateVersion;
  }

  public void setDbMajorVersion(int version) {
    this.dbMajorVersion = version;
  }

  public void setDbMinorVersion(int version) {
    this.dbMinorVersion = version;
  }

  // TODO -- what if something else is specified in the lsid
  byte[] getLsid(BsonDocument msg) throws MongoSodaException {
    // A missing lsid gives RR_TRANSACTION_ERROR. A missing or mistyped "id" makes the BSON library
    // throw BsonInvalidOperationException, which is wrapped here with code -1.
    try {
      if (!msg.containsKey("lsid")) {
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
            "No session for transaction");
      }
      BsonDocument lsid = msg.getDocument("lsid");
      BsonBinary bin = lsid.getBinary("id");
      return bin.getData();
    } catch (BsonInvalidOperationException e) {
      throw new MongoSodaException(e);
    }
  }

  /**
   * Sets the current transaction object for the supplied lsid.
   *
   */
  public boolean setTransaction(BsonDocument cmd, String db, MongoContext ctx)
      throws MongoSodaException
  {
    // Returns true only when the command runs inside a transaction. Outside one, the current
    // transaction is cleared.
    BsonValue txn = cmd.get("txnNumber");

    boolean isTxnCmd = false;
    // "autoCommit" wins over "autocommit" when both are present. Only an explicit false makes this
    // a transaction command.
    if (cmd.containsKey("autoCommit")) {
      isTxnCmd = !cmd.getBoolean("autoCommit").getValue();
    }
    else if (cmd.containsKey("autocommit")) {
      isTxnCmd = !cmd.getBoolean("autocommit").getValue();
    }

    if (isTxnCmd && txn != null) // aka isInTxn() == true
    {
      // txnNumber must be an int64, or asInt64 throws.
      long txnNumber = txn.asInt64().getValue();
      byte [] lsId = getLsid(cmd);
      ctx.setSession(lsId, db);
      final String key = ByteArray.rawToHex(lsId);
      final MongoAccessLog.RequestLog writer = ctx.getRequestLog();
      if (writer != null) {
        writer.write("lsId", key);
        writer.write("txnNumber", txnNumber);
      }

      boolean start = false;
      if (cmd.containsKey("startTransaction")) {
        start = cmd.get("startTransaction").asBoolean().getValue();
      }
      // This throws if the session already holds a different, still valid transaction number.
      transaction = getTransaction(lsId, txnNumber);
      if (transaction == null) {
        // Only a command with startTransaction true may create a transaction; any other command
        // for an unknown number fails.
        if (!start) {
          throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
              "Transaction " + txnNumber + " not found");
        }
        // The transaction expires conf.getTxnTimeout() ms after creation. Its handler is opened on
        // the command's database.
        transaction = new MongoTransaction(lsId, txnNumber, conf.getTxnTimeout());
        final MongoSodaHandler handler =
            new MongoSodaHandler(shared, metrics, this, db);
        // The handler has its transaction started before the transaction is published globally.
        // Other lookups therefore never see a transaction without a handler.
        handler.startTransaction();
        transaction.setHandler(handler);
        // Keep the transaction in global to avoid
        // a user throws a transaction number and session id
        // we can tear down the resource as an additional safe
        // clean up in case client crashes.
        global.putTransaction(transaction);
      }

      // An expired transaction, or one whose handler is gone, is rolled back and dropped from the
      // global list before the error is raised.
      if (!transaction.isTxnValid()) {
        transaction.endTransaction(false);
        transaction = null;
        global.removeTransaction(key);
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
            "Transaction " + txnNumber + " has expired");
      }

      // A transaction is bound to one schema. commitTransaction and abortTransaction are still let
      // through from another database so the transaction can be cleaned up.
      if (!getSchemaName(transaction.getHandler().getAccountName()).equals(getSchemaName(db))) {
        // commit or abort can get expired
        // table for a different database, we still want to clean up the
        // transaction
        String cmdName = cmd.getFirstKey();
        if (!cmdName.equals("commitTransaction") &&
            !cmdName.equals("abortTransaction"))  {
          throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
              "Transaction Transaction crosss different databases not supported");
        }
      }
    }
    else if (txn != null) {
      // Param error
      throw new MongoSodaException("Transaction numbers " +
        txn.asInt64().longValue(), MongoSodaException.MONGO_ERROR_CODE_RETRYABLEWRITE);
    }
    else // aka isInTxn() == false
    {
      // With no transaction, getHandler falls back to the per-database cache.
      transaction = null;
    }

    return isTxnCmd && txn != null;
  }

  public void endTransaction(BsonDocument cmd, Boolean commit)
      throws MongoSodaException {
    BsonValue txn = cmd.get("txnNumber");
    // txnNumber must be present; a missing one causes a NullPointerException.
    long txnNumber = txn.asInt64().getValue();

    byte [] lsId = getLsid(cmd);
    final String sessionId = ByteArray.rawToHex(lsId);
    transaction = getTransaction(lsId, txnNumber);

    // Committing an unknown transaction is an error; aborting one is a no-op. A null commit fails
    // on unboxing.
    if (transaction == null) {
      if (commit)
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
            "Transaction Transaction not found " + txnNumber);
      else
        return;
    }

    // The transaction is ended before being dropped from the global list, so a failed end leaves
    // it findable for cleanup.
    transaction.endTransaction(commit);
    transaction = null;
    global.removeTransaction(sessionId);
  }

  public MongoTransaction getTransaction(byte[] lsid, long txn)
      throws MongoSodaException {
    String key = ByteArray.rawToHex(lsid);
    // The transaction cached on this manager is reused only if its session key matches; otherwise
    // the global list is asked.
    if (transaction == null ||
        !transaction.getSessionKey().equals(key)) {
      transaction = global.getTransaction(key);
    }

    // XXX: need to make sure the transaction's not expired?
    // XXX: some reasonably timeout?
    if (transaction != null &&
        transaction.getTxnNumber() != txn) {
      // A mismatched number is an error while the held transaction is valid. An expired one is
      // discarded, so a new number can start.
      if (transaction.isTxnValid()) {
        throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
            "Session's transaction number does not match");
      } else {
        // Old transaction expired, should not throw error
        transaction = null;
        global.removeTransaction(key);
      }
    }

    return transaction;
  }

  boolean isInTransaction() {
    return transaction != null;
  }

  /**
   * Returns the driver's JsonFactory object.
   * @return the driver's JsonFactory object.
   */

  public OracleJsonFactory getJsonFactory() {
    return this.jFactory;
  }

  /**
   * Returns the handler for the given database.
   * @param dbname the name of the database.
   * @return the handler.
   * @throws MongoSodaException
   */
  public MongoSodaHandler getHandler(String dbname)
      throws MongoSodaException {
      // XXX: We might need to check if inside a transaction
    if (dbname == null)
      return null;

    // Inside a transaction every database name gets the transaction's handler.
    if (transaction != null)
    {
      return transaction.getHandler();
    }

    // Names are lowercased, so names differing only in case share one handler.
    dbname = dbname.toLowerCase();

    MongoSodaHandler handler = handlers.get(dbname);
    if (handler != null)
      return handler;

    // As there can only be one subthread -- per request,
    // it is safe to return the one and only connection in
    // jdbc as cache object.
    handler = new MongoSodaHandler(shared, metrics,
        this, dbname);
    // XXX: may fail
    long maxCacheTimeout = conf.getCacheTimeout();
    // A cache timeout is set only when configured as positive.
    if (maxCacheTimeout > 0)
      handler.setCacheTimeout(maxCacheTimeout);

    handlers.put(dbname, handler);

    return handler;
  }

  /**
   * The cursor's handler is cached under its account name, replacing any handler already there,
   * and is attached to this manager.
   */
  private MongoCursor registerHandler(MongoCursor cursor)
  {
    if (cursor != null) {
      MongoSodaHandler handler = cursor.getSodaHandler();
      if (handler != null) {
        String account = handler.getAccountName();
        if (account != null) {
          handlers.put(account, handler);
        }
        handler.attachManager(this);
      }
    }
    return cursor;
  }

  public boolean inTxn()
  {
    return this.transaction != null;
  }

  public long getTxnNumber()
  {
    return (transaction != null) ?
            transaction.getTxnNumber() : -1;
  }

  public MongoCursor getCursor(long cursornum)
  {
    if (transaction  != null)
    {
      return transaction.getCursor(cursornum);
    }
    MongoCursor cursor = global.getCursor(cursornum);
    return registerHandler(cursor);
  }

  /**
   * Close the given cursor and remove it from
   * the currently attached session.
   *
   * If the cursor is null, a NullPointerException
   * will be thrown.
   *
   * @param cursor The cursor to close.
   */
  public void closeCursor (MongoCursor cursor) {
    // The cursor is removed from the transaction list or the global list before it is closed. A
    // null cursor throws NullPointerException.
    removeCursorFromGlobalList(cursor.getNumber());
    closeCursorInternal(cursor);
  }

  /**
   * Close the cursor with the given cursor number
   * and remove it from the currently attached
   * session.
   *
   * @param cursornum The cursors number
   * @return Whether there was a cursor to remove
   */
  public boolean closeCursor(long cursornum)
  {
    MongoCursor cursor = removeCursorFromGlobalList(cursornum);
    if (cursor == null) {
      return false;
    }
    closeCursorInternal(cursor);
    return true;
  }

  private MongoCursor removeCursorFromGlobalList(long cursornum) {
    if (inTxn()) {
      return this.transaction.removeCursor(cursornum);
    }
    return global.removeCursor(cursornum);
  }

  private void closeCursorInternal(MongoCursor cursor) {
    // Outside a transaction the cursor's handler is taken back into this manager before the cursor
    // is closed.
    if (!inTxn()) {
      registerHandler(cursor);
    }
    try {
      if (inTxn()) {
        cursor.txnClose();
      }
      else
      {
        cursor.close();
      }
    }
    catch (IOException ex)
    {
      // Close failures are only logged; the cursor is already removed from its list.
      if (log.isLoggable(Level.WARNING))
      {
        log.warning(ex.getMessage());
      }
    }
  }

  public long assignCursor()
  {
    return global.assignCursor();
  }

  public void storeCursor(MongoCursor cursor)
  {
    if (transaction != null)
    {
      transaction.putCursor(cursor);
    }
    else
    {
      // The cursor is locked before it becomes visible in the global list.
      cursor.getLock(-1);

      global.putCursor(cursor);

      // here we release the stranglehold the
      // sodahandler based cursor.


      registerHandler(cursor);
    }
  }

  public JsonFactoryProvider getJsonFactoryProvider() {
    return jProvider;
  }

  public DocumentCodec getTranscoder() {
    // Created once on first use. The result is null when there is no factory.
    if (transcoder == null && transcoderFactory != null)
      transcoder = transcoderFactory.getCodec();

    return transcoder;
  }

  public String getSchemaName(String dbname) {
    return MongoServer.schemaFromDb(dbname);
  }

  public MongoCursor listDatabases(MongoContext ctx) throws MongoSodaException {
    List<String> results = global.getDatabaseNames(shared, ctx.getRequestLog());

    // XXX: sync with createDatabase and dropDatabase
    long cursorNumber = this.assignCursor();
    MongoCursor cursor = null;
    int num = results.size();
    // An empty name list gives an empty cursor, without the admin entry.
    if (num == 0) {
      cursor = new MongoCursorList(cursorNumber);
    }
    else {
      boolean admin = false;
      ArrayList<BsonDocument> bdocs = new ArrayList<BsonDocument>(num);
      for (String name : results) {
        if (name.equals("admin")) {
          admin = true;
        }

        BsonDocument doc = new BsonDocument();
        doc.put("name", ctx.stringToBson(name));
        bdocs.add(doc);
      }

      // fake admin database, required by some client
      if (!admin) {
        BsonDocument doc = new BsonDocument();
        doc.put("name", ctx.stringToBson("admin"));
        bdocs.add(doc);

        // XXX: should I create system.users collection in admin database?
      }

      cursor = new MongoCursorList (cursorNumber, bdocs);
    }

    cursor.setSystemCollectionName("admin.system.databases");
    this.storeCursor(cursor);

    return cursor;
  }

  public void releaseHandlers()
  {
    for (MongoSodaHandler handler: handlers.values()) {
      handler.close();
    }
    // Handlers are closed before the cache is cleared, so none stays reachable after close.
    handlers.clear();
  }

  public void close()
  {
    releaseHandlers();
  }

  /**
   * Written by the request thread and read by cancelOperation, which may run on another thread.
   */
  private volatile OracleDatabase busyDatabase = null;

  void setBusyDatabase(OracleDatabase db) {
    busyDatabase = db;
  }

  synchronized boolean cancelOperation ()
  {
    // Read once, so a concurrent setBusyDatabase cannot change the target mid-call.
    OracleDatabase db = busyDatabase;
    return MongoSodaHandler.cancelOperation(db);
  }
}
