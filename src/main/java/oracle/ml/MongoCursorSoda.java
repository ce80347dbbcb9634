package oracle.ml;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.soda.OracleCursor;
import oracle.soda.OracleDocument;
import oracle.soda.OracleException;
import oracle.soda.OracleOperationBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A cursor over the documents a SODA operation selects, read when first asked for, and shaped by
 * a find projection.
 */
public class MongoCursorSoda extends MongoCursor {

    private final OracleOperationBuilder operation;
    private final Projection projection;
    private OracleCursor cursor;
    private String lastKey;

    /**
     * @param projection a find projection, or null (or empty) for whole documents
     */
    MongoCursorSoda(long number, String collName, MongoSodaHandler handler, OracleOperationBuilder operation,
                    BsonDocument projection) throws MongoSodaException {
        super(number, collName, handler);
        this.operation = operation;
        this.projection = projection == null || projection.isEmpty() ? null : Projection.parse(projection);
        // Paired with detachCursor in close.
        handler.attachCursor();
    }

    private OracleCursor cursor() throws OracleException {
        if (cursor == null) {
            // The SODA cursor opens on first use, so closeInternal has nothing to close for a
            // cursor never read.
            cursor = operation.getCursor();
        }
        return cursor;
    }

    @Override
    public boolean hasNext() throws MongoSodaException {
        try {
            return cursor().hasNext();
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    @Override
    public BsonDocument nextInternal() throws MongoSodaException {
        try {
            OracleDocument doc = cursor().next();
            lastKey = doc.getKey();
            BsonDocument bson = getSodaHandler().convertDocumentToBson(doc, lastKey, false);
            return projection == null ? bson : (BsonDocument) projection.apply(bson, projection.include);
        } catch (OracleException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * The key of the document next() returned last.
     */
    public String getLastKey() {
        return lastKey;
    }

    @Override
    protected void closeInternal() throws IOException {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * The fields a projection includes, or excludes, as a tree of path steps. A path that meets
     * an array applies to the array's elements; under inclusion, other values on the way are
     * dropped.
     */
    private static final class Projection {
        /** The next steps; none for the last step of a path. */
        private final Map<String, Projection> steps = new LinkedHashMap<>();
        private boolean include;

        /**
         * Values are 1 or true to include, 0 or false to exclude; _id is included unless it is
         * excluded, and the other fields may not mix inclusion and exclusion.
         */
        static Projection parse(BsonDocument spec) throws MongoSodaException {
            Projection root = new Projection();
            Boolean include = null;
            boolean id = true;
            for (Map.Entry<String, BsonValue> e : spec.entrySet()) {
                BsonValue v = e.getValue();
                if (!v.isNumber() && !v.isBoolean()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_UNSUPPORTED_OPER,
                            v.isDocument() && !v.asDocument().isEmpty() ? v.asDocument().getFirstKey() : e.getKey());
                }
                boolean on = v.isBoolean() ? v.asBoolean().getValue() : v.asNumber().doubleValue() != 0;
                if (e.getKey().equals("_id")) {
                    id = on;
                } else if (include != null && include != on) {
                    throw MongoSodaException.buildException(MongoMessage.RR_MIXED_PROJECT);
                } else {
                    include = on;
                    root.add(e.getKey());
                }
            }
            // With only _id given, its value sets the mode: {_id:0} excludes _id, and {_id:1}
            // keeps only _id.
            root.include = include == null ? id : include;
            // _id joins the tree only when its setting matches the mode; left out, the opposite
            // holds. {a:1} keeps a and _id, {a:1,_id:0} keeps a only, and {a:0} keeps all but a.
            if (root.include == id) {
                root.add("_id");
            }
            return root;
        }

        private void add(String path) throws MongoSodaException {
            Projection node = this;
            String[] names = path.split("\\.");
            for (int i = 0; i < names.length; i++) {
                Projection next = node.steps.get(names[i]);
                if (next == null) {
                    next = new Projection();
                    node.steps.put(names[i], next);
                } else if (i == names.length - 1 || next.steps.isEmpty()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_PROJECT_CONFLICT, path);
                }
                node = next;
            }
        }

        /**
         * The value shaped by this node's steps; null when inclusion leaves nothing of it.
         */
        private BsonValue apply(BsonValue v, boolean include) {
            if (v.isDocument()) {
                BsonDocument out = new BsonDocument();
                for (Map.Entry<String, BsonValue> e : v.asDocument().entrySet()) {
                    Projection next = steps.get(e.getKey());
                    // A field not named is dropped under inclusion and kept under exclusion; a
                    // named last step does the reverse; an inner step shapes the value below it.
                    BsonValue r = next == null ? (include ? null : e.getValue())
                            : next.steps.isEmpty() ? (include ? e.getValue() : null)
                            : next.apply(e.getValue(), include);
                    if (r != null) {
                        out.put(e.getKey(), r);
                    }
                }
                return out;
            }
            if (v.isArray()) {
                BsonArray out = new BsonArray();
                for (BsonValue element : v.asArray()) {
                    // Elements go through this same node, so path steps reach into documents
                    // inside the array.
                    BsonValue r = apply(element, include);
                    if (r != null) {
                        out.add(r);
                    }
                }
                return out;
            }
            // A value that is neither document nor array, met where more steps follow, is dropped
            // under inclusion and kept under exclusion.
            return include ? null : v;
        }
    }
}
