package oracle.ml;

import java.util.List;

import oracle.ml.agg.MongoCursorChangeStream;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Implementation of MongoDB command "getMore": the next batch of a cursor that find or
 * listIndexes left open. The last batch closes the cursor, except a change stream's, which getMore
 * polls until killCursors ends it.
 */
public class MongoCmdGetMore extends MongoCmd {

    public MongoCmdGetMore() {
        super(CmdType.GETMORE);
    }

    private MongoCmdGetMore(MongoContext ctx) {
        super(ctx, CmdType.GETMORE);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdGetMore(ctx);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_GETMORE.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "<cursor number>");
        bldr.addArgument("collection", "<collection name>");
        bldr.addArgument("batchSize", "<number>", true);
        bldr.endExample();
    }

    /**
     * The cursor's owner must allow the privilege the cursor was left open with.
     */
    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docs) throws MongoSodaException {
        try {
            BsonValue id = cmd.get(subType.getName());
            // The cursor number must be a 64-bit integer; an int32 is rejected by its type.
            if (!id.isInt64()) {
                throwInvalidType(id, subType.getName());
            }
            long cursorNum = id.asInt64().getValue();
            String collName = getStringValue(cmd, "collection", true);
            // without a batch size the rest of the cursor comes at once
            int batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", -1, true);
            ctx.getRequestLog().write("cursor", cursorNum);

            MongoCursor cursor = mgr.getCursor(cursorNum);
            // a cursor of another collection is not found, as killCursors reports it
            if (cursor == null || cursor.getCollectionName() != null && !cursor.getCollectionName().equals(collName)) {
                throw buildException(MongoMessage.RR_CURSOR_NOT_FOUND, Long.toString(cursorNum));
            }
            // The level checked here is the one the opening command stored on the cursor, for
            // example 1 for find.
            checkPermission(cursor.getSchemaName(), cursor.getCollectionName(), cursor.getPrivilegeLevel());
            // The lock is held while the batch is filled and released in the finally block, even
            // when filling fails.
            cursor.getLock(-1);
            try {
                // A change stream cursor stays open even when the batch reaches its end, so a
                // later getMore can poll it again.
                if (response.fillFromCursor(cursor, batchSize, ctx) && !(cursor instanceof MongoCursorChangeStream)) {
                    response.setCursorInfo(0L, response.getFirstRowNumber());
                    mgr.closeCursor(cursorNum);
                }
                ctx.logAttr("n", response.getDocs().size());
            } finally {
                cursor.unlock();
            }
            // The namespace uses the collection named in the command, which matched the cursor's
            // name above whenever the cursor had one.
            response.setNamespace(dbName + "." + collName);
            response.makeCursorBody(false, true);
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }
}
