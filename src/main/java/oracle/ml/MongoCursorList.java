/*
 * Serves an in-memory list of documents as a cursor with no collection or handler, so closing it
 * detaches nothing.
 */
package oracle.ml;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.bson.BsonDocument;

/**
 * A cursor over documents already in memory.
 */
public class MongoCursorList extends MongoCursor {

    private final Iterator<BsonDocument> docs;

    public MongoCursorList(long number) throws MongoSodaException {
        // With an empty list, the first next() returns null.
        this(number, Collections.emptyList());
    }

    public MongoCursorList(long number, List<BsonDocument> docs) throws MongoSodaException {
        super(number, null, null);
        this.docs = docs.iterator();
    }

    public MongoCursorList(long number, List<BsonDocument> docs, String schema) throws MongoSodaException {
        this(number, docs);
        // The base constructor leaves the schema null because there is no handler, so it is set
        // here.
        setSchemaName(schema);
    }

    @Override
    public boolean hasNext() {
        return docs.hasNext();
    }

    @Override
    public BsonDocument nextInternal() {
        return docs.next();
    }
}
