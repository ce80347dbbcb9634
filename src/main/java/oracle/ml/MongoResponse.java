package oracle.ml;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt64;
import org.bson.BsonString;

/**
 * The reply to one command: a body document, or a batch of documents taken from a cursor that
 * makeCursorBody turns into the body.
 */
public class MongoResponse {

    private BsonDocument body;
    private final List<BsonDocument> docs = new ArrayList<>();
    private long cursorId;
    private long firstRow;
    private String namespace;

    /**
     * Clears the previous reply.
     */
    void reset() {
        body = null;
        docs.clear();
        cursorId = 0;
        firstRow = 0;
        namespace = null;
    }

    /**
     * Starts a new, empty reply document and returns it for the caller to fill.
     */
    public BsonDocument initBody() {
        body = new BsonDocument();
        return body;
    }

    /**
     * Sets the reply; the document is not modified, since callers pass shared instances.
     */
    public void setBody(BsonDocument body) {
        this.body = body;
    }

    public BsonDocument getBody() {
        return body;
    }

    public List<BsonDocument> getDocs() {
        return docs;
    }

    /**
     * Takes up to batchSize documents from the cursor (all of them for a negative batch size), but
     * no more than fit in the maximum BSON object size (always one at least).
     * Returns true when the cursor has no more documents; a batch size of 0 leaves it open.
     */
    public boolean fillFromCursor(MongoCursor cursor, int batchSize, MongoContext ctx)
            throws MongoSodaException {
        firstRow = cursor.getRowNumber();
        cursorId = cursor.getNumber();
        // This is the byte budget of one batch; each document's encoded size is taken off it.
        long room = ctx.getDatabaseServices().getServiceLimits().getMaxBsonObjectSize();
        while (batchSize < 0 || docs.size() < batchSize) {
            // A document that did not fit in the previous batch waits on the cursor and comes
            // first in this one.
            BsonDocument doc = cursor.held;
            cursor.held = null;
            // A null from next() also ends the cursor.
            if (doc == null && (!cursor.hasNext() || (doc = cursor.next()) == null)) {
                return true;
            }
            room -= BsonEncoder.toRawBsonDocument(doc).getByteBuffer().remaining();
            // The first document always goes in, even when it alone exceeds the limit, so room
            // never leaves a batch empty.
            if (room < 0 && !docs.isEmpty()) {
                cursor.held = doc;
                return false;
            }
            docs.add(doc);
        }
        // With batchSize 0 the loop never runs and the cursor stays open. A full batch ends the
        // cursor only when nothing is left.
        return batchSize != 0 && !cursor.hasNext();
    }

    public void setCursorInfo(long cursorId, long firstRow) {
        this.cursorId = cursorId;
        this.firstRow = firstRow;
    }

    /**
     * The cursor the reply leaves open; 0 for none.
     */
    public long getCursorId() {
        return cursorId;
    }

    public long getFirstRowNumber() {
        return firstRow;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Builds {cursor: {firstBatch|nextBatch, id, ns}, ok: 1} from the documents taken.
     */
    public void makeCursorBody(boolean first, boolean ok) {
        BsonDocument cursor = new BsonDocument();
        // The list is copied, so a later reset that clears docs leaves the reply intact.
        cursor.put(first ? "firstBatch" : "nextBatch", new BsonArray(new ArrayList<>(docs)));
        cursor.put("id", new BsonInt64(cursorId));
        // ns is an empty string when no namespace was set.
        cursor.put("ns", new BsonString(namespace == null ? "" : namespace));
        body = new BsonDocument("cursor", cursor);
        body.put("ok", ok ? MongoContext.BSON_DOUBLE_ONE : new BsonDouble(0));
    }
}
