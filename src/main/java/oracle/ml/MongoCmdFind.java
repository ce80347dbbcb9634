/*
 * Handles the find command: it reads the arguments, checks that the caller may read the
 * collection, and rewrites the client's filter into a QBE that also carries the sort. In explain
 * mode executeCmd stops there and findSql keeps the statement in sql. Otherwise the handler opens
 * a cursor and the first batch goes into the response. The cursor is closed when that batch
 * exhausts it or a single batch was asked for. If not, it stays open, bound to the session and
 * privilege level 1, for getMore. originalFilter and sql hold state that reset clears before each
 * run of this reused instance.
 */
package oracle.ml;

import java.util.List;

import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.soda.OracleDocument;

import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;

/**
 * Implementation of MongoDB command "find": the documents of a collection that a filter selects,
 * sorted, skipped, limited and projected, in a cursor that getMore continues. In explain mode it
 * only prepares the query, for getSql, getFilter and getOriginalFilter.
 */
public class MongoCmdFind extends MongoCmd {

    /**
     * The filter exactly as the client sent it, null when the command has none; getFilter and
     * getOriginalFilter both return it.
     */
    private BsonDocument originalFilter;
    /**
     * Set only in explain mode, by findSql; null after reset and after every non-explain run.
     */
    private String sql;

    public MongoCmdFind() {
        super(CmdType.FIND);
    }

    /**
     * Used by copy, so each connection gets its own instance bound to its own context.
     */
    private MongoCmdFind(MongoContext ctx) {
        super(ctx, CmdType.FIND);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdFind(ctx);
    }

    @Override
    void reset() {
        // The connection reuses one instance for every find, so without this a previous run's
        // filter or explain statement would remain visible.
        super.reset();
        originalFilter = null;
        sql = null;
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_FIND.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "<collection name>");
        bldr.addArgument("filter", "<query>", true);
        bldr.addArgument("projection", "<projection>", true);
        bldr.addArgument("sort", "<sort>", true);
        bldr.addArgument("skip", "<number>", true);
        bldr.addArgument("limit", "<number>", true);
        bldr.addArgument("batchSize", "<number>", true);
        bldr.endExample();
    }

    @Override
    protected String getSql() {
        return sql;
    }

    /**
     * The filter that is rewritten into the QBE.
     */
    @Override
    protected BsonDocument getFilter() {
        return originalFilter;
    }

    @Override
    protected BsonDocument getOriginalFilter() {
        return originalFilter;
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docs) throws MongoSodaException {
        initializeHandler(dbName);
        try {
            String collName = getStringValue(cmd, subType.getName(), true);
            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            writer.write("db", dbName);
            writer.write("coll", collName);
            // Level 1 is the same level stored on a cursor left open below, so getMore later
            // checks the same privilege.
            checkPermission(collName, 1L);

            // filter, projection and sort may be absent and are then null, which the null checks
            // below rely on.
            originalFilter = getDocumentField(cmd, "filter", false, true);
            BsonDocument projection = getDocumentField(cmd, "projection", false, true);
            BsonDocument sort = getDocumentField(cmd, "sort", false, true);
            int skip = BsonJsonUtils.getNumAsInt32(cmd, "skip", 0, true);
            if (skip < 0) {
                throw buildException(MongoMessage.RR_INVALID_VALUE, Integer.toString(skip), "skip");
            }
            // a negative limit asks for one batch of at most that many documents
            int limit = BsonJsonUtils.getNumAsInt32(cmd, "limit", 0, true);
            // For example, limit -5 gives singleBatch true, limit 5, and then batchSize 5, since 5
            // is below the default of 101.
            boolean singleBatch = getBooleanDefaulted(cmd, "singleBatch", false) || limit < 0;
            limit = Math.abs(limit);
            int batchSize = BsonJsonUtils.getNumAsInt32(cmd, "batchSize", 101, true);
            // A limit of 0 sets no bound, so the batch size is left alone; limit 20 with the
            // default batch size gives batches of 20.
            if (limit > 0 && limit < batchSize) {
                batchSize = limit;
            }

            // Set before the collection check so that the empty reply for a missing collection
            // also names its namespace.
            response.setNamespace(dbName + "." + collName);
            // a collection that does not exist has no documents
            if (!sodaHandler.setCollection(collName, subType.getName())) {
                response.makeCursorBody(true, true);
                return;
            }

            FilterRewriteOptions options = new FilterRewriteOptions.Builder()
                    .idRewrite(true)
                    .isDualityView(sodaHandler.isCollectionDualityViewBased())
                    .dbMajorVersion(sodaHandler.getDbMajorVersion())
                    .compatible(mgr.getCompatible())
                    .writer(writer)
                    .build();
            // An absent filter becomes an empty document, so the rewrite always yields a QBE.
            BsonDocument qbe = MongoSodaFilter.rewrite(
                    originalFilter == null ? new BsonDocument() : originalFilter, options);
            if (sort != null && !sort.isEmpty()) {
                // An empty sort document is treated like an absent one and leaves the QBE
                // unchanged.
                qbe = MongoCmdDml.combineFilterSort(qbe, sort, null, true);
            }
            // An empty QBE is passed on as no filter document at all.
            OracleDocument ofilter = qbe.isEmpty() ? null
                    : sodaHandler.convertBsonToDocument(qbe, (String) null, false);
            // Explain returns before any cursor is opened, so nothing is stored or locked.
            if (explain) {
                sql = findSql(qbe);
                return;
            }

            MongoCursor cursor = sodaHandler.findDocuments(ofilter, projection, skip, limit);
            try {
                mgr.storeCursor(cursor);
                // fillFromCursor returning true means the cursor is exhausted; then, or for a
                // single batch, cursor id 0 is reported and the cursor closed. For example, limit
                // -5 with ten matches sends five documents and leaves nothing for getMore.
                if (response.fillFromCursor(cursor, batchSize, ctx) || singleBatch) {
                    response.setCursorInfo(0L, response.getFirstRowNumber());
                    mgr.closeCursor(cursor.getNumber());
                } else {
                    // The session and level recorded here are what getMore checks before
                    // continuing.
                    cursor.setSession(ctx.getCurrentSession());
                    cursor.setPrivilegeLevel(1L);
                }
                ctx.logAttr("n", response.getDocs().size());
            } finally {
                // Unlocked whatever the fill did, so a failure does not leave the cursor locked
                // for getMore or killCursors.
                cursor.unlock();
            }
            response.makeCursorBody(true, true);
        } catch (BsonInvalidOperationException e) {
            // A field of the wrong BSON type becomes a command error instead of escaping as a
            // runtime exception.
            throw new MongoSodaException(e);
        }
    }

    /**
     * The statement of the query, for explain: the rows of the collection's table that the QBE
     * selects (its order is not shown).
     */
    private String findSql(BsonDocument qbe) throws MongoSodaException {
        // With an empty QBE the statement has no where clause and selects every row.
        String where = "";
        if (!qbe.isEmpty()) {
            try {
                where = " where " + AndORTree.createTree(qbe, true, true).generateJsonExists();
            } catch (QueryException e) {
                throw new MongoSodaException(e);
            }
        }
        // Every identifier is double-quoted, so the names are used exactly as the handler returns
        // them, case included.
        return "select \"" + sodaHandler.getKeyColumnName() + "\", \"" + sodaHandler.getContentColumnName()
                + "\" from \"" + sodaHandler.getDBObjectSchemaName() + "\".\"" + sodaHandler.getDbObjectName()
                + "\"" + where;
    }
}
