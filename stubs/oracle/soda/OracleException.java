// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

/**
 * A failed SODA operation. The error code is -1 unless one is given, so that MongoSodaException
 * looks further down the cause chain (a duplicate key carries an SQLException with code 1).
 */
public class OracleException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public OracleException(String message) {
        this(message, -1);
    }

    public OracleException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * The message is the cause's own, so that callers reporting it show no class name.
     */
    public OracleException(Throwable cause) {
        super(cause.getMessage(), cause);
        this.errorCode = -1;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
