package oracle.ml;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * DatabaseServices over plain JDBC: the server's own account for its connections, the client's
 * account and password for authenticate.
 */
public class JdbcDatabaseServices implements DatabaseServices, DatabaseSettings {

    static final Logger log = Logger.getLogger(JdbcDatabaseServices.class.getName());

    /** The MongoDB version reported to clients. */
    private static final MongoServerVersion VERSION = new MongoServerVersion("7.0.0");

    private final String url;
    private final String user;
    private final String password;
    private final ServiceLimits limits = new ServiceLimits();

    /**
     * The server's credentials are read once, when the object is built.
     */
    public JdbcDatabaseServices(MongoConfiguration conf) {
        this.url = conf.getJdbcUrl();
        this.user = conf.getDbUser();
        this.password = conf.getDbPassword();
    }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    @Override
    public List<String> getUsers(MongoAccessLog.RequestLog requestLog) throws MongoSodaException {
        List<String> users = new ArrayList<>();
        // Every schema the server account can see is reported as a user. The result set closes
        // together with the connection.
        try (Connection conn = connect(); ResultSet rs = conn.getMetaData().getSchemas()) {
            while (rs.next()) {
                users.add(rs.getString("TABLE_SCHEM"));
            }
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
        return users;
    }

    /**
     * A connection of the server's account working in the schema of dbUser.
     */
    @Override
    public Connection getConnection(String dbUser, MongoAccessLog.RequestLog requestLog) throws MongoSodaException {
        try {
            // Each call opens a new connection under the server account, and the caller must close
            // it. Only the current schema is switched to dbUser; the privileges stay those of the
            // server account.
            Connection conn = connect();
            conn.setSchema(dbUser);
            return conn;
        } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
        }
    }

    @Override
    public void setDirty(Connection con) throws MongoSodaException {
        // Connections are not pooled: each one is closed when its handler is done.
    }

    /**
     * False when the database refuses the account or password.
     */
    @Override
    public boolean authenticate(String dbUser, char[] pwd, MongoAccessLog.RequestLog requestLog)
            throws MongoSodaException {
        // The connection exists only to test the login and is closed at once.
        try (Connection conn = DriverManager.getConnection(url, dbUser, new String(pwd))) {
            return true;
        } catch (SQLException e) {
            // The password is not logged, only the account and the database's message.
            log.fine("login refused for " + dbUser + ": " + e.getMessage());
            return false;
        }
    }

    @Override
    public void release() {
    }

    @Override
    public String getHost() {
        // The JDBC URL is what is reported as the host.
        return url;
    }

    @Override
    public ServiceLimits getServiceLimits() {
        return limits;
    }

    @Override
    public DatabaseSettings getDatabaseSettings() {
        return this;
    }

    @Override
    public MongoServerVersion getVersion() {
        return VERSION;
    }

    /**
     * The database version of a connection: major, minor, and zeros for release and update.
     */
    static int[] getDatabaseVersion(Connection conn) throws SQLException {
        DatabaseMetaData md = conn.getMetaData();
        // The metadata gives only a major and a minor version, so release and update are always 0.
        return new int[] { md.getDatabaseMajorVersion(), md.getDatabaseMinorVersion(), 0, 0 };
    }
}
