// Stand-in database (JDBC side): a java.sql.Driver for the URL
// jdbc:standin:<accounts file>;version=<major.minor>. It checks logins against the accounts
// file, treats each account as a schema, and accepts and logs every SQL text without running it.
package standin.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * The driver of the stand-in database, and the static API that the SODA stand-in and tests use.
 * <p>
 * URL: {@code jdbc:standin:<path of accounts file>;version=<major.minor>}, for example
 * {@code jdbc:standin:conf/standin-accounts.properties;version=23.4}. The accounts file is a
 * properties file of {@code user=password} lines, read at each login. User names are
 * case-insensitive; the schema of an account is its name in upper case.
 */
public class StandInDriver implements Driver {

    static final String PREFIX = "jdbc:standin:";

    /** How many executed SQL texts {@link #lastStatements()} keeps. */
    static final int KEEP = 50;

    private static final Logger log = Logger.getLogger(StandInDriver.class.getPackageName());

    private static final Deque<String> LAST = new ArrayDeque<>();

    private static final Map<String, Object[][]> ANSWERS = new LinkedHashMap<>();

    static {
        try {
            DriverManager.registerDriver(new StandInDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Opens a connection; refuses a user that is not in the accounts file or a wrong password
     * (error code 1017).
     * @return null if the URL is not one of the stand-in
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String[] parts = url.substring(PREFIX.length()).split(";");
        String version = null;
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].startsWith("version=")) {
                version = parts[i].substring("version=".length());
            }
        }
        if (version == null || !version.matches("[0-9]+\\.[0-9]+")) {
            throw new SQLException("the URL has no version=<major.minor> setting: " + url,
                    "08001");
        }
        int dot = version.indexOf('.');
        Properties file = new Properties();
        try (Reader r = Files.newBufferedReader(Path.of(parts[0]))) {
            file.load(r);
        } catch (IOException e) {
            throw new SQLException("cannot read the accounts file " + parts[0], "08001", e);
        }
        Map<String, String> accounts = new TreeMap<>();
        for (String name : file.stringPropertyNames()) {
            accounts.put(name.toUpperCase(Locale.ROOT), file.getProperty(name));
        }
        String user = info.getProperty("user");
        String password = info.getProperty("password");
        if (user == null || password == null
                || !password.equals(accounts.get(user.toUpperCase(Locale.ROOT)))) {
            throw new SQLException("invalid username/password; logon denied", "28000", 1017);
        }
        return (Connection) new StandInConnection(url, user.toUpperCase(Locale.ROOT), accounts,
                version, Integer.parseInt(version.substring(0, dot)),
                Integer.parseInt(version.substring(dot + 1))).proxy;
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return log;
    }

    /**
     * Records undo work for a write made on a connection of the stand-in. When the connection is
     * not in auto-commit mode, rollback() runs the undo actions recorded since the last
     * commit/rollback in reverse order, and commit(), setAutoCommit(true) and close() drop them.
     * In auto-commit mode the write is final and the action is dropped at once.
     * @throws IllegalArgumentException if the connection is not one of the stand-in
     */
    public static void onRollback(Connection c, Runnable undo) {
        of(c).onRollback(undo);
    }

    /**
     * Records work for the end of the open transaction of a connection of the stand-in: commit(),
     * rollback() (after its undo actions), setAutoCommit(true) and close() run it. In auto-commit
     * mode nothing is recorded.
     * @return whether the action was recorded
     * @throws IllegalArgumentException if the connection is not one of the stand-in
     */
    public static boolean onEnd(Connection c, Runnable action) {
        return of(c).onEnd(action);
    }

    /**
     * The SQL texts last executed through the stand-in (at most 50, oldest first), one entry per
     * execution (one per executeBatch).
     */
    public static List<String> lastStatements() {
        synchronized (LAST) {
            return new ArrayList<>(LAST);
        }
    }

    /**
     * Makes the queries whose text holds the fragment answer these rows (their first row is the
     * column names, all columns text) instead of none, as tests need for the data dictionary
     * lookups; null removes the answer.
     */
    public static void answer(String fragment, Object[][] rows) {
        synchronized (ANSWERS) {
            if (rows == null) {
                ANSWERS.remove(fragment);
            } else {
                ANSWERS.put(fragment, rows);
            }
        }
    }

    /** The result of a query: the rows that {@link #answer} gave for it, else none. */
    static StandInResultSet resultOf(String sql) {
        synchronized (ANSWERS) {
            for (Map.Entry<String, Object[][]> e : ANSWERS.entrySet()) {
                if (sql.contains(e.getKey())) {
                    Object[][] rows = e.getValue();
                    String[] columns = Arrays.copyOf(rows[0], rows[0].length, String[].class);
                    return new StandInResultSet(columns, List.of(rows).subList(1, rows.length));
                }
            }
        }
        return new StandInResultSet();
    }

    /** Keeps an executed SQL text for lastStatements. */
    static void record(String sql) {
        synchronized (LAST) {
            if (LAST.size() == KEEP) {
                LAST.removeFirst();
            }
            LAST.addLast(sql);
        }
    }

    private static StandInConnection of(Connection c) {
        if (c != null && Proxy.isProxyClass(c.getClass())
                && Proxy.getInvocationHandler(c) instanceof StandInConnection) {
            return (StandInConnection) Proxy.getInvocationHandler(c);
        }
        throw new IllegalArgumentException("not a connection of the stand-in database");
    }
}
