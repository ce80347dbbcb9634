package oracle.ml;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings, read from a plain properties file whose path is the program argument.
 */
public class MongoConfiguration {

    private final Properties props;

    public MongoConfiguration(Properties props) {
        this.props = props;
    }

    /**
     * Reads the settings file; a missing or unreadable file is a configuration error.
     */
    public static MongoConfiguration load(String path) throws MongoSodaException {
        Properties props = new Properties();
        // The file is closed even when loading fails.
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        } catch (IOException e) {
            throw new MongoSodaException(MongoMessage.EX_BAD_CONFIG.get(path), e);
        }
        return new MongoConfiguration(props);
    }

    private String get(String key, String dflt) {
        // The default applies only when the key is absent. A key present with a blank value gives
        // "", which getLong cannot parse.
        return props.getProperty(key, dflt).trim();
    }

    private long getLong(String key, long dflt) {
        // A value that is not a number throws NumberFormatException, not MongoSodaException.
        return Long.parseLong(get(key, String.valueOf(dflt)));
    }

    public String getHost() {
        return get("host", "localhost");
    }

    public int getPort() {
        // The value is read as a long and cast to int.
        return (int) getLong("port", 27017);
    }

    public String getJdbcUrl() {
        return get("jdbcUrl", "");
    }

    public String getDbUser() {
        return get("dbUser", "");
    }

    public String getDbPassword() {
        return get("dbPassword", "");
    }

    /**
     * "internal", "external", or any other value for both.
     */
    public String getAuthMode() {
        return get("authMode", "both");
    }

    public boolean userMgtEnabled() {
        // Boolean.parseBoolean: any value other than "true", in any case, is false.
        return Boolean.parseBoolean(get("userManagement", "true"));
    }

    public boolean allowPreview() {
        return Boolean.parseBoolean(get("preview", "false"));
    }

    /** Milliseconds a transaction may stay open. */
    public long getTxnTimeout() {
        return getLong("txnTimeout", 60000);
    }

    /** Milliseconds a database handler keeps its connection while idle; 0 for no limit. */
    public long getCacheTimeout() {
        return getLong("cacheTimeout", 0);
    }

    public int getCursorPrefetch() {
        return (int) getLong("cursorPrefetch", 100);
    }

    public long getCursorRowDataLimit() {
        // 16 * 1024 * 1024 = 16777216.
        return getLong("cursorRowDataLimit", 16 * 1024 * 1024);
    }

    public int getUpdateBatchSize() {
        return (int) getLong("updateBatchSize", 100);
    }
}
