// Stand-in database (JDBC side): a Statement, PreparedStatement or CallableStatement. It runs
// no SQL: each execution is logged with its bind values and kept for
// StandInDriver.lastStatements(), and answers no rows (or those StandInDriver.answer gave) and an
// update count of 0.
package standin.jdbc;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handler of a statement of the stand-in database.
 * <p>
 * A text that starts with SELECT or WITH is a query: execute() answers true and the result set
 * has no rows, or those StandInDriver.answer gave for it. Any other text is a command: execute() answers false and the update count is 0
 * until getMoreResults() moves past it (then -1).
 */
class StandInStatement extends StandInProxy {

    private static final Logger log = Logger.getLogger(StandInStatement.class.getPackageName());

    private final StandInConnection conn;
    private final String sql;
    private final Map<Integer, Object> binds = new TreeMap<>();
    private final List<String> batch = new ArrayList<>();
    private String lastSql;
    private ResultSet resultSet;
    private long updateCount = -1;
    private boolean closed;

    /**
     * @param conn the connection
     * @param sql the SQL text of a prepared or callable statement, null for a plain statement
     * @param interfaces the interfaces of the proxy
     */
    StandInStatement(StandInConnection conn, String sql, Class<?>... interfaces) {
        super(interfaces);
        this.conn = conn;
        this.sql = sql;
        this.lastSql = sql;
    }

    @Override
    Object call(String name, Method m, Object[] args) throws SQLException {
        switch (name) {
            // Calls after close still work here, where a JDBC statement throws SQLException once
            // closed.
            case "close":
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "execute":
            case "executeQuery":
            case "executeUpdate":
            case "executeLargeUpdate":
                lastSql = args.length > 0 ? (String) args[0] : sql;
                run(lastSql, render(binds));
                if (name.equals("executeQuery") || (name.equals("execute") && isQuery(lastSql))) {
                    resultSet = (ResultSet) StandInDriver.resultOf(lastSql).proxy;
                    updateCount = -1;
                    return name.equals("execute") ? true : resultSet;
                }
                resultSet = null;
                updateCount = 0;
                return none(m.getReturnType());
            case "addBatch":
                // addBatch(String) of a plain statement throws here, though JDBC defines it for
                // batching SQL texts.
                if (args.length > 0) {
                    throw unsupported(m);
                }
                batch.add(render(binds));
                return null;
            case "executeBatch":
            case "executeLargeBatch":
                if (sql == null) {
                    throw unsupported(m);
                }
                for (String entry : batch) {
                    log(sql, entry);
                }
                StandInDriver.record(sql);
                int n = batch.size();
                batch.clear();
                resultSet = null;
                updateCount = -1;
                // Each entry reports 0 rows, since nothing is run.
                return name.equals("executeBatch") ? (Object) new int[n] : new long[n];
            case "getResultSet":
                return resultSet;
            case "getUpdateCount":
                return (int) updateCount;
            case "getLargeUpdateCount":
                return updateCount;
            case "getMoreResults":
                resultSet = null;
                updateCount = -1;
                return false;
            case "getGeneratedKeys":
            case "getReturnResultSet":
                return new StandInResultSet().proxy;
            case "getSqlId":
                return lastSql == null ? null : String.format("%08x", lastSql.hashCode());
            case "setFetchSize":
            case "setQueryTimeout":
            case "cancel":
            case "setLobPrefetchSize":
            case "setRowDataLimit":
            case "registerOutParameter":
            case "registerReturnParameter":
                return null;
            case "setNull":
                binds.put((Integer) args[0], null);
                return null;
            default:
                break;
        }
        if (name.startsWith("set") && args.length >= 2 && m.getParameterTypes()[0] == int.class) {
            // setString, setLong, setObject(...) and the other binds by position
            binds.put((Integer) args[0], args[1]);
            return null;
        }
        // These OUT getters answer null, false or 0, where a driver gives the values the call
        // returned.
        if (name.startsWith("get") && m.getDeclaringClass() == CallableStatement.class) {
            // OUT parameters: nothing ran, so there are no values.
            return none(m.getReturnType());
        }
        throw unsupported(m);
    }

    /** Logs an execution and keeps its text for StandInDriver.lastStatements. */
    private void run(String text, String bindText) {
        log(text, bindText);
        StandInDriver.record(text);
    }

    private void log(String text, String bindText) {
        if (log.isLoggable(Level.INFO)) {
            log.info("schema " + conn.schema() + ": " + text
                    + (bindText.isEmpty() ? "" : "\n  binds " + bindText));
        }
    }

    /** The bind values by position; byte arrays are shown by their length only. */
    private static String render(Map<Integer, Object> values) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, Object> e : values.entrySet()) {
            Object v = e.getValue();
            sb.append(sb.length() == 0 ? "" : ", ").append(e.getKey()).append('=')
                    .append(v instanceof byte[] ? "byte[" + ((byte[]) v).length + "]" : v);
        }
        return sb.toString();
    }

    /** Whether a SQL text is a query (SELECT or WITH, after blanks and opening parentheses). */
    private static boolean isQuery(String text) {
        String t = text.replaceFirst("^[\\s(]+", "").toLowerCase(Locale.ROOT);
        return t.startsWith("select") || t.startsWith("with");
    }
}
