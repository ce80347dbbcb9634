/*
 * Wraps failures in one exception that carries an error prefix (MONGO, SQL or SODA) and a numeric
 * code in that prefix's number space. Constructors taking a cause derive the prefix and code from
 * the cause's type, while constructors taking only text use the MONGO prefix. When the message was
 * defaulted from the cause, getErrorMessage instead searches the cause chain for the first
 * exception of a recognised type that has a message. Callers may also attach ECID bytes, which are
 * rendered as lowercase hex.
 */
package oracle.ml;

import java.sql.SQLException;

import oracle.json.common.Message;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.soda.OracleException;
import oracle.sql.json.OracleJsonException;

/**
 * Emulates MongoException.
 *
 */
public class MongoSodaException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * The prefix names the number space errorCode belongs to, so getMongoErrorCode reports the code
   * only when the prefix is MONGO.
   */
  enum ErrorPrefixes {
    MONGO_ERROR_PREFIX("MONGO"),
    SQL_ERROR_PREFIX("SQL"),
    SODA_ERROR_PREFIX("SODA");

    private String errorPrefix;

    ErrorPrefixes( String errorPrefix ) {
      this.errorPrefix = errorPrefix;
    }

    public String getPrefix() {
      return this.errorPrefix;
    }
  }

  // Error code used when no specific code is known.
  private static final int UNKNOWN_ERROR_CODE = -1;

  /**
   * Set only through buildException, so it stays null for exceptions made by the constructors
   * directly.
   */
  private String  expectedPrefix = null;
  private String  errorPrefix;
  private int     errorCode;
  private byte [] uuid;

  /**
   * True only for the cause-only constructor, where Exception takes its message from the cause's
   * toString; getErrorMessage then looks down the cause chain instead.
   */
  private final boolean defaultedMessage;

  public static final int MONGO_ERROR_CODE_NSNOTFOUND = 26;

  public static final int MONGO_ERROR_CODE_CANNOTCREATEINDEX = 67;

  public static final int MONGO_ERROR_CODE_RETRYABLEWRITE = 20;

  public MongoSodaException(Throwable e) {
    super(e);

    defaultedMessage = true;

    setErrorInfo( e );
  }

  public MongoSodaException(String msg, Throwable e) {
    super(msg, e);

    defaultedMessage = false;

    setErrorInfo( e );
  }

  public MongoSodaException(String msg) {
    this(msg, UNKNOWN_ERROR_CODE);
  }

  /**
   * The message is formatted from the arguments first, then handled like any text message with the
   * unknown code and MONGO prefix.
   */
  public MongoSodaException( Message msg, Object ... objects ) {
    this( msg.get( objects ) );
  }

  public MongoSodaException(String msg, int errorCode) {
    super(msg);

    defaultedMessage = false;

    this.errorCode = errorCode;
    this.errorPrefix = ErrorPrefixes.MONGO_ERROR_PREFIX.getPrefix();
  }

  /**
   * The cause's own type decides first; only if that yields -1 is the chain searched for a
   * SQLException. If that SQLException has code 1, the result becomes MONGO/11000. Example: a
   * RuntimeException wrapping a SQLException with code 1 gives MONGO/11000, but a SQLException
   * with code 1 passed directly keeps SQL/1. A null cause gives MONGO/-1.
   */
  private void setErrorInfo(Throwable e) {
    String prefix;
    int code;

    if (e instanceof SQLException) {
      code = ((SQLException) e).getErrorCode();
      prefix = ErrorPrefixes.SQL_ERROR_PREFIX.getPrefix();
    }
    else if (e instanceof OracleException) {
      code = ((OracleException) e).getErrorCode();
      prefix = ErrorPrefixes.SODA_ERROR_PREFIX.getPrefix();
    }
    else {
      code = UNKNOWN_ERROR_CODE;
      prefix = ErrorPrefixes.MONGO_ERROR_PREFIX.getPrefix();
    }

    if (code == UNKNOWN_ERROR_CODE) {
      final SQLException sqlEx = findSQLException( e );
      if (sqlEx != null && sqlEx.getErrorCode() == 1)
      {
        code = 11000;
        prefix = ErrorPrefixes.MONGO_ERROR_PREFIX.getPrefix();
      }
    }

    this.errorCode = code;
    this.errorPrefix = prefix;
  }

  /**
   * Code 1013 is replaced by the operation-timeout message with no cause attached; any other code
   * goes through setErrorInfo as SQL plus the driver's code.
   */
  public static MongoSodaException fromSqlException(SQLException e)
  {
    if (e.getErrorCode() == 1013)
    {
      return new MongoSodaException(MongoMessage.RR_OPERATION_TIMEOUT);
    }
    else
    {
      return new MongoSodaException(e);
    }
  }

  /**
   * Recursively follows getCause until it finds a SQLException or reaches the end of the chain.
   */
  private SQLException findSQLException(Throwable t)
  {
    if (t == null)
    {
      return null;
    }
    else if (t instanceof SQLException)
    {
      return (SQLException)t;
    }
    else
    {
      return this.findSQLException(t.getCause());
    }
  }

  public int getErrorCode() {
    return this.errorCode;
  }

  /**
   * Returns -1 for SQL or SODA prefixed errors, so callers never mistake a database code for a
   * MONGO code.
   */
  public int getMongoErrorCode() {
    final String prefix = this.getErrorPrefix();

    return ErrorPrefixes.MONGO_ERROR_PREFIX.getPrefix().equals( prefix ) ?
         this.getErrorCode() : UNKNOWN_ERROR_CODE;
  }

  public String getErrorPrefix() { return this.errorPrefix; }

  /**
   * Explicit messages are returned as given. For defaulted ones, a QueryException directly under a
   * found OracleException is preferred when it has a message. The result is null when no listed
   * type in the chain has a message.
   */
  public String getErrorMessage() {
    if (!defaultedMessage) return getMessage();

    Throwable trusted = getTrusted();
    if (trusted instanceof OracleException) {
      Throwable cause = trusted.getCause();
      if (cause instanceof QueryException && cause.getMessage() != null) {
        trusted = cause;
      }
    }

    return (trusted == null) ? null : trusted.getMessage();
  }

  /**
   * Starts at the cause, not at this exception, and returns the first listed-type throwable with a
   * non-null message, or null.
   */
  private Throwable getTrusted() {
    Throwable cause = getCause();
    while (cause != null) {
      String msg = cause.getMessage();
      if (msg != null && isTrusted(cause)) break;
      cause = cause.getCause();
    }
    return cause;
  }

  private boolean isTrusted(Throwable e) {
    return (e instanceof OracleException ||
            e instanceof SQLException    ||
            e instanceof QueryException  ||
            e instanceof MongoSodaException ||
            e instanceof OracleJsonException);
  }

  /**
   * The array is stored by reference, so later changes by the caller show in getEcidString.
   */
  public void setEcid(byte [] ecid) {
    uuid = ecid;
  }

  public String getEcidString() {
    return (uuid == null) ? null : ByteArray.rawToLowerHex(uuid);
  }

  private void setExpectedPrefix(String value) {
    expectedPrefix = value;
  }

  public String getExpectedPrefix() {
    return expectedPrefix;
  }

  /**
   * Creates a new MongoSodaException from the supplied MongoMessage,
   * using the message key as the error code and recording the
   * message's expected prefix.
   */
  public static MongoSodaException buildException(MongoMessage msg, Object ... params) {
    // The message key becomes the error code under the MONGO prefix.
    MongoSodaException e = new MongoSodaException(msg.get(params), msg.getKey());
    e.setExpectedPrefix(msg.getExpectedPrefix());
    return e;
  }

  // Common MongoExceptions reproduced without args
  public static final MongoSodaException MONGO_ERROR_NSNOTFOUND =
     new MongoSodaException("ns not found", MONGO_ERROR_CODE_NSNOTFOUND);
}
