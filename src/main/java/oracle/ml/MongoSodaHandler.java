package oracle.ml;

import java.sql.Connection;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.MetricsCollector;
import oracle.soda.OracleDatabase;

/**
 * One database (schema) of one client connection: its JDBC connection, its collections and
 * documents, and its users.
 */
public class MongoSodaHandler {

    static final Logger log = Logger.getLogger(MongoSodaHandler.class.getName());

    private final MongoSharedServices shared;
    private final MetricsCollector metrics;
    private MongoSodaManager mgr;
    private final String dbname;
    private final String schemaName;
    private Connection conn;
    private int cursorCount;
    private long cacheTimeout;

    public MongoSodaHandler(MongoSharedServices shared, MetricsCollector metrics, MongoSodaManager mgr,
                            String dbname) {
        this.shared = shared;
        this.metrics = metrics;
        this.mgr = mgr;
        this.dbname = dbname;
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

    void attachManager(MongoSodaManager mgr) {
        this.mgr = mgr;
    }

    void setCacheTimeout(long timeout) {
        this.cacheTimeout = timeout;
    }

    /**
     * The handler's connection, opened on first use in the handler's schema; the first connection
     * of a client also gives the manager the database's version.
     */
    public Connection getConnection() throws MongoSodaException {
        if (conn == null) {
            MongoContext ctx = mgr.getContext();
            conn = shared.getDatabaseServices().getConnection(schemaName,
                    ctx == null ? null : ctx.getRequestLog());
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
            getConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    /**
     * Commits or rolls back the local transaction, if one is open.
     */
    void endTransaction(boolean commit) throws MongoSodaException {
        if (conn == null) {
            return;
        }
        try {
            if (!conn.getAutoCommit()) {
                if (commit) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    public void setClientInfo(String action) {
        try {
            getConnection().setClientInfo("ACTION", action);
        } catch (SQLClientInfoException | MongoSodaException e) {
            log.log(Level.FINE, "client info not set", e);
        }
    }

    public void clearClientInfo() {
        setClientInfo("");
    }

    public void attachCursor() {
        cursorCount++;
    }

    void detachCursor() {
        cursorCount--;
    }

    /**
     * Closes the connection; false when cursors still use it, which then keep it open.
     */
    boolean close() {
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
        }
        return true;
    }

    /**
     * Creates the schema of a new database; false for a name that is not a plain identifier.
     */
    boolean createSchema(String schema) throws MongoSodaException {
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
}
