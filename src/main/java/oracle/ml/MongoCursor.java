package oracle.ml;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;

/**
 * A server-side cursor: the documents of one command that getMore continues and killCursors ends.
 * A cursor is locked while a request works on it.
 */
public abstract class MongoCursor implements Closeable {

    private final long number;
    private final String collName;
    private final MongoSodaHandler handler;
    private String schemaName;
    private String systemCollectionName;
    private MongoSession session;
    private long privilegeLevel;
    private long rowNumber;
    private boolean closed;
    /** A document taken for a batch it did not fit in: the next batch starts with it. */
    BsonDocument held;
    /**
     * A semaphore has no owner, so the request that takes the cursor need not be on the thread
     * that releases it.
     */
    private final Semaphore lock = new Semaphore(1);

    protected MongoCursor(long number, String collName, MongoSodaHandler handler) throws MongoSodaException {
        this.number = number;
        this.collName = collName;
        this.handler = handler;
        this.schemaName = handler == null ? null : handler.getSchemaName();
    }

    public long getNumber() {
        return number;
    }

    /**
     * Null for a cursor over a system collection.
     */
    public String getCollectionName() {
        return systemCollectionName == null ? collName : null;
    }

    public String getSchemaName() {
        return schemaName;
    }

    void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void setSystemCollectionName(String name) {
        systemCollectionName = name;
    }

    public String getSystemCollectionName() {
        return systemCollectionName;
    }

    public MongoSodaHandler getSodaHandler() {
        return handler;
    }

    public void setSession(MongoSession session) {
        this.session = session;
    }

    public void setPrivilegeLevel(long level) {
        privilegeLevel = level;
    }

    public long getPrivilegeLevel() {
        return privilegeLevel;
    }

    /**
     * The number of documents returned so far.
     */
    public long getRowNumber() {
        return rowNumber;
    }

    /**
     * Takes the cursor for one request; a negative timeout waits as long as it takes.
     */
    public boolean getLock(long timeoutMs) {
        try {
            if (timeoutMs < 0) {
                lock.acquire();
                return true;
            }
            return lock.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again for the caller, and the cursor is reported as not
            // taken, as on a timeout.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        // Releasing only when no permit is free keeps the count at one, so an unlock without the
        // lock held cannot let two requests in later.
        if (lock.availablePermits() == 0) {
            lock.release();
        }
    }

    public abstract boolean hasNext() throws MongoSodaException;

    public abstract BsonDocument nextInternal() throws MongoSodaException;

    /**
     * The next document, or null when there is none.
     */
    public BsonDocument next() throws MongoSodaException {
        if (!hasNext()) {
            return null;
        }
        BsonDocument doc = nextInternal();
        // Only next counts; a direct nextInternal call leaves the count as it is.
        rowNumber++;
        return doc;
    }

    public void setPrefetch(int prefetch) throws MongoSodaException {
    }

    protected void closeInternal() throws IOException {
    }

    /**
     * Closes the cursor and lets its handler go.
     */
    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Marked first, so a second close does nothing, even after closeInternal throws, and the
        // handler is detached once only.
        closed = true;
        try {
            closeInternal();
        } finally {
            // Detached in finally, so the handler is let go even when closeInternal fails.
            if (handler != null) {
                handler.detachCursor();
            }
        }
    }

    /**
     * Closes a cursor of a transaction; the transaction's handler stays with the transaction.
     */
    public void txnClose() throws IOException {
        close();
    }
}
