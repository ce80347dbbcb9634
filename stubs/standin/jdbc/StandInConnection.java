// Stand-in database (JDBC side): a connection, with its schema, its auto-commit mode and the
// undo and end actions of its open transaction.
package standin.jdbc;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.internal.OracleStatement;

/**
 * Handler of a {@link Connection} of the stand-in database.
 */
class StandInConnection extends StandInProxy {

    final String url;
    final String user;
    final Map<String, String> accounts;
    final String version;
    final int major;
    final int minor;

    private String schema;
    private boolean autoCommit = true;
    private boolean closed;
    private final Properties clientInfo = new Properties();
    private final List<Runnable> undo = new ArrayList<>();
    private final List<Runnable> ends = new ArrayList<>();

    /**
     * @param url the URL of the login
     * @param user the account, upper case
     * @param accounts password by upper-case account name
     * @param version the database version of the URL, "major.minor"
     * @param major its major number
     * @param minor its minor number
     */
    StandInConnection(String url, String user, Map<String, String> accounts, String version,
            int major, int minor) {
        super(Connection.class);
        this.url = url;
        this.user = user;
        this.accounts = accounts;
        this.version = version;
        this.major = major;
        this.minor = minor;
        this.schema = user;
    }

    synchronized String schema() {
        return schema;
    }

    synchronized void onRollback(Runnable action) {
        if (!autoCommit && !closed) {
            undo.add(action);
        }
    }

    synchronized boolean onEnd(Runnable action) {
        if (!autoCommit && !closed) {
            ends.add(action);
        }
        return !autoCommit && !closed;
    }

    @Override
    Object call(String name, Method m, Object[] args) throws SQLException {
        List<Runnable> toUndo = new ArrayList<>();
        synchronized (this) {
            switch (name) {
                case "close":
                case "abort":
                    // Like commit, close keeps the work done.
                    closed = true;
                    undo.clear();
                    break;
                case "isClosed":
                    return closed;
                // The timeout argument is ignored here, so a negative one gives no SQLException,
                // unlike JDBC, which requires one.
                case "isValid":
                    return !closed;
                default:
                    break;
            }
            boolean closing = name.equals("close") || name.equals("abort");
            if (closed && !closing) {
                throw new SQLException("closed connection", "08003", 17008);
            }
            switch (closing ? "close" : name) {
                case "close":
                    break;
                case "getSchema":
                    return schema;
                case "setSchema":
                    String s = ((String) args[0]).toUpperCase(Locale.ROOT);
                    if (!accounts.containsKey(s)) {
                        throw new SQLException("user " + args[0] + " does not exist", "42000",
                                1435);
                    }
                    schema = s;
                    return null;
                case "getAutoCommit":
                    return autoCommit;
                case "setAutoCommit":
                    autoCommit = (Boolean) args[0];
                    if (!autoCommit) {
                        return null;
                    }
                    undo.clear();
                    break;
                // Here commit and rollback run even in auto-commit mode, unlike JDBC, which
                // requires both to throw SQLException there.
                case "commit":
                    undo.clear();
                    break;
                case "getMetaData":
                    return new StandInMetaData(this).proxy;
                case "createStatement":
                    return new StandInStatement(this, null, Statement.class,
                            OracleStatement.class).proxy;
                case "prepareStatement":
                    return new StandInStatement(this, (String) args[0], PreparedStatement.class,
                            OraclePreparedStatement.class, OracleStatement.class).proxy;
                case "prepareCall":
                    return new StandInStatement(this, (String) args[0], CallableStatement.class,
                            OraclePreparedStatement.class, OracleStatement.class).proxy;
                case "setClientInfo":
                    if (args.length == 1) {
                        clientInfo.clear();
                        clientInfo.putAll((Properties) args[0]);
                    } else if (args[1] == null) {
                        clientInfo.remove(args[0]);
                    } else {
                        clientInfo.setProperty((String) args[0], (String) args[1]);
                    }
                    return null;
                case "getClientInfo":
                    if (args.length == 0) {
                        Properties copy = new Properties();
                        copy.putAll(clientInfo);
                        return copy;
                    }
                    return clientInfo.getProperty((String) args[0]);
                // The timeout is dropped here: no call is ever timed out, unlike JDBC, where this
                // sets how long a database call may wait.
                case "setNetworkTimeout":
                    return null;
                case "rollback":
                    if (args.length > 0) {
                        throw unsupported(m);
                    }
                    toUndo = new ArrayList<>(undo);
                    undo.clear();
                    break;
                default:
                    throw unsupported(m);
            }
            // The transaction ends (close, commit, setAutoCommit(true), rollback).
            toUndo.addAll(0, ends);
            ends.clear();
        }
        // The undo actions of a rollback, last write first, then the end actions, run outside the
        // lock.
        Collections.reverse(toUndo);
        for (Runnable action : toUndo) {
            action.run();
        }
        return null;
    }
}
