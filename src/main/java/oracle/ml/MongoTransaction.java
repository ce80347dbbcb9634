/*
 * A session bound to one transaction number, with an absolute expiry time, the handler doing its
 * database work and a lazily created map of open cursors. isTxnValid needs both an unexpired time
 * and a handler. endTransaction closes every cursor, then ends and closes the handler, collecting
 * failures rather than stopping at the first one.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MongoTransaction extends MongoSession {
  static final Logger LOG = Logger.getLogger(MongoTransaction.class.getName());

  private long txnNumber;
  private MongoSodaHandler sodaHandler = null;
  /**
   * Null until the first putCursor, so getCursor and removeCursor return null and getCursors may
   * return null before then.
   */
  private ConcurrentHashMap<Long, MongoCursor> cursors;

  /**
   * absolute millis -- System.currentTimeMillis()
   */
  final long expiredTime;

  public MongoTransaction(byte[] uuid, long txn, long timeout) {
    super(uuid);
    txnNumber = txn;
    // The timeout is added to the current millis. A timeout of 60000 expires one minute after
    // construction.
    expiredTime = System.currentTimeMillis() + timeout;
  }

  long getTxnNumber() {
    return txnNumber;
  }

  void setHandler(MongoSodaHandler handler) {
    this.sodaHandler = handler;
  }

  MongoSodaHandler getHandler() {
    return this.sodaHandler;
  }

  public synchronized void putCursor(MongoCursor cursor)
  {
    if (cursors == null)
    {
      cursors = new ConcurrentHashMap<Long, MongoCursor>();
    }
    cursors.put(cursor.getNumber(), cursor);
  }

  public MongoCursor getCursor(long cursornum)
  {
    return (cursors == null) ?
            null : cursors.get(cursornum);
  }

  public MongoCursor removeCursor(long cursornum)
  {
    return (cursors == null) ?
            null : cursors.remove(cursornum);
  }

  public ConcurrentHashMap<Long, MongoCursor> getCursors()
  {
    return cursors;
  }

  long getExpiredTime() {
    return this.expiredTime;
  }

  /**
   * endTransaction clears the handler, so an ended transaction is never valid even before its
   * deadline.
   */
  boolean isTxnValid() {
    return (System.currentTimeMillis() < expiredTime) &&
            sodaHandler != null;
  }

  /**
   * Only the last failure is kept; it is rethrown wrapped after all cleanup has run.
   */
  synchronized void endTransaction(boolean commit) throws MongoSodaException {
    Throwable error = null;
    if (cursors != null) {
      for (Map.Entry<Long, MongoCursor> entry: cursors.entrySet()) {
        try {
          entry.getValue().txnClose();
        } catch (Throwable e) {
          error = e;
        }
      }
      cursors = null;
    }

    MongoSodaHandler tmpHandler = sodaHandler;
    // The field is cleared before ending, so the transaction reads as invalid even if ending
    // fails.
    sodaHandler = null;
    if (tmpHandler != null) {
      try {
        tmpHandler.endTransaction(commit);
      } catch (MongoSodaException e) {
        error = e;
      }

      // If close reports false, the raw connection is closed directly. A SQLException from that
      // close is thrown at once, replacing any failure collected earlier.
      if (tmpHandler.close()) {
        if (LOG.isLoggable(Level.FINE)) {
          LOG.fine("Transaction " + getSessionKey() + " " + txnNumber + " ended cleanly");
        }
      }
      else
      {
        LOG.severe("ERROR: Closing handler for transaction had remaining cursors");
        Connection con = tmpHandler.getConnection();
        if (con != null) {
          try {
            con.close();
          } catch (SQLException e) {
            throw MongoSodaException.fromSqlException(e);
          }
        }
      }
    }

    if (error != null) {
      throw new MongoSodaException(error);
    }
  }
}
