package oracle.ml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoCursorChangeStream;
import oracle.ml.agg.MongoCursorPipeline;
import oracle.ml.agg.MongoStageChangeStream;
import oracle.ml.agg.MongoStageCollStats;
import oracle.ml.agg.MongoStageDocuments;
import oracle.ml.agg.MongoStageExternal;
import oracle.ml.agg.MongoStageIndexStats;
import oracle.ml.agg.MongoStageMatch;
import oracle.ml.agg.MongoStageMerge;
import oracle.ml.agg.MongoStageOut;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.PipelineStage.StageType;
import oracle.ml.agg.SQLStageBuilder;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Implementation of MongoDB command "aggregate": the pipeline becomes one SQL statement
 * (SQLStageBuilder) that a MongoCursorPipeline runs, in a cursor that getMore continues. In
 * explain mode the statement is only built, for getLastStage. A pipeline that starts with
 * $changeStream reads the collection's change stream through a MongoCursorChangeStream, which
 * stays open (getMore polls it) until killCursors ends it.
 */
public class MongoCmdAggregate extends MongoCmd {

    private BsonValue hint;
    /** The statement of the pipeline, or its lone $sql stage. */
    private PipelineStage lastStage;
    /** The change stream read, when the pipeline starts with $changeStream. */
    private ChangeStream.ChangeStreamCollection changeStream;
    /** Where the change stream starts: its resume token, null for the next changes. */
    private MongoCursorChangeStream.LogId startAt;

    public MongoCmdAggregate() {
        super(CmdType.AGGREGATE);
    }

    private MongoCmdAggregate(MongoContext ctx) {
        super(ctx, CmdType.AGGREGATE);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdAggregate(ctx);
    }

    /**
     * Clears the previous command's hint, statement and change stream state.
     */
    @Override
    void reset() {
        super.reset();
        hint = null;
        lastStage = null;
        changeStream = null;
        startAt = null;
    }

    @Override
    public BsonValue getHint() {
        return hint;
    }

    /**
     * The pipeline collapsed into one stage: the statement built, or a lone $sql stage.
     */
    public PipelineStage getLastStage() {
        return lastStage;
    }

    /**
     * {aggregate: &lt;collection&gt; | 1, pipeline: [...], cursor: {batchSize}, hint}. A number
     * in place of the collection aggregates the database: $documents, $external or a $sql
     * statement.
     */
    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docs) throws MongoSodaException {
        try {
            BsonValue collValue = cmd.get(subType.getName());
            // A non-string collection value, such as 1, leaves collName null, which means a
            // database aggregate.
            String collName = collValue != null && collValue.isString() ? collValue.asString().getValue() : null;
            BsonArray pipeline = getArrayField(cmd, "pipeline", true);
            BsonDocument cursorSpec = getDocumentField(cmd, "cursor", false, false);
            // Both a missing cursor document and a missing batchSize give 101. A batchSize that is
            // not a number is an error.
            int batchSize = cursorSpec == null ? 101 : BsonJsonUtils.getNumAsInt32(cursorSpec, "batchSize", 101, true);
            hint = cmd.get("hint");
            validateCollation(cmd, subType.getName());

            initializeHandler(dbName);
            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            writer.write("db", dbName);
            writer.write("coll", collName == null ? "" : collName);
            // Checked before the pipeline is parsed or any statement is built.
            checkPermission(collName, 1L);

            List<PipelineStage> stages = createPipeline(pipeline, sodaHandler.getDbMajorVersion(),
                    sodaHandler.getDbMinorVersion(), collName);
            // $out and $merge are only honoured as the last stage.
            PipelineStage output = stages.isEmpty() ? null : stages.get(stages.size() - 1);
            boolean hasOutput = output instanceof MongoStageOut || output instanceof MongoStageMerge;
            if (hasOutput) {
                // writing is the insert action on the target
                checkPermission(output instanceof MongoStageOut ? ((MongoStageOut) output).getCollection()
                        : ((MongoStageMerge) output).getCollection(), 2L);
            }
            // Must run before the cursor is chosen, because building the statement is what sets
            // changeStream and startAt.
            MongoStageSQL stage = buildStatement(stages, collName, hasOutput);
            stage.setHandler(sodaHandler, ctx);
            lastStage = stage;
            // In explain mode no statement runs and no response body is built.
            if (explain) {
                return;
            }

            MongoCursor cursor = changeStream == null ? new MongoCursorPipeline(sodaHandler, collName, stage)
                    : new MongoCursorChangeStream(sodaHandler, collName, stage, changeStream, startAt);
            if (hasOutput) {
                // $out and $merge answer no documents: the statement runs through at once
                try {
                    // next() is called until it returns null, so the whole statement runs before
                    // the reply.
                    while (cursor.next() != null) {
                        // the update count is not returned
                    }
                } finally {
                    try {
                        // The cursor is closed even when reading it fails. An IOException from
                        // close is wrapped.
                        cursor.close();
                    } catch (IOException e) {
                        throw new MongoSodaException(e);
                    }
                }
            } else {
                // The cursor is stored before its first batch so that it has a number. It is
                // unlocked in the finally block whatever happens, so getMore or killCursors can
                // take it later.
                mgr.storeCursor(cursor);
                try {
                    // A batch size of 0 leaves the whole result to getMore; a change stream stays open.
                    if (batchSize != 0 && response.fillFromCursor(cursor, batchSize, ctx) && changeStream == null) {
                        response.setCursorInfo(0L, response.getFirstRowNumber());
                        mgr.closeCursor(cursor.getNumber());
                    } else {
                        response.setCursorInfo(cursor.getNumber(), response.getFirstRowNumber());
                        // A cursor that stays open keeps the session and privilege level, which
                        // getMore relies on.
                        cursor.setSession(ctx.getCurrentSession());
                        cursor.setPrivilegeLevel(1L);
                    }
                    ctx.logAttr("n", response.getDocs().size());
                } finally {
                    cursor.unlock();
                }
            }
            // A database aggregate is reported under the namespace <db>.$cmd.aggregate.
            response.setNamespace(dbName + "." + (collName == null ? "$cmd.aggregate" : collName));
            response.makeCursorBody(true, true);
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Translates the stages into one statement. A lone $sql stage of a database aggregate runs as
     * it is (with its batches or DML); otherwise the statement starts from the collection or from
     * a first stage that produces the documents itself.
     */
    private MongoStageSQL buildStatement(List<PipelineStage> stages, String collName, boolean hasOutput)
            throws MongoSodaException {
        // A lone $sql stage goes back as it is, without passing through the builder.
        if (collName == null && stages.size() == 1 && stages.get(0).getStageType() == StageType.SQL) {
            return (MongoStageSQL) stages.get(0);
        }
        SQLStageBuilder builder = new SQLStageBuilder(sodaHandler, this);
        int last = stages.size();
        if (hasOutput) {
            // the insert or merge is written ahead of the query
            PipelineStage output = stages.get(--last);
            if (output instanceof MongoStageOut) {
                builder.setOutputCollection((MongoStageOut) output);
            } else {
                builder.setMergeCollection((MongoStageMerge) output, collName);
            }
        }
        // The value 1 means the first stage was consumed by one of the setters below. The value 0
        // means the loop still adds it.
        int first = 1;
        // An empty pipeline starts from the collection. On a database aggregate it is
        // RR_INVALID_REQUEST.
        StageType start = last > 0 ? stages.get(0).getStageType() : null;
        if (start == StageType.DOCUMENTS) {
            builder.setDocumentsCollection((MongoStageDocuments) stages.get(0));
        } else if (start == StageType.EXTERNAL) {
            builder.setExternalCollection((MongoStageExternal) stages.get(0));
        } else if (start == StageType.COLLSTATS && collName != null) {
            builder.setCollStatsWithClause((MongoStageCollStats) stages.get(0), collName);
        } else if (start == StageType.INDEX_STATS && collName != null) {
            builder.setIndexStatsWithClause((MongoStageIndexStats) stages.get(0), collName);
        } else if (start == StageType.CHANGESTREAM && collName != null) {
            MongoStageChangeStream stage = (MongoStageChangeStream) stages.get(0);
            startAt = startPoint(stage);
            // changeStream stays null both when the collection does not exist and when it has no
            // change stream. Either way the result is RR_CHANGESTREAM_NOT_ENABLED.
            if (sodaHandler.setCollection(collName, null)) {
                changeStream = ChangeStream.getChangeStreamCollection(sodaHandler.getOptions(),
                        sodaHandler.getConnection());
            }
            if (changeStream == null) {
                throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_NOT_ENABLED.get(collName));
            }
            builder.setChangeStream(changeStream, stage);
        } else if (collName != null) {
            builder.setStartingCollection(collName);
            first = 0;
        } else if (start == StageType.SQL) {
            // the $sql statement is the first query
            first = 0;
        } else {
            throw buildException(MongoMessage.RR_INVALID_REQUEST, subType.getName());
        }
        for (int i = first; i < last; i++) {
            AbstractSQLStageBuilder.AddStageResult result = builder.addStage(stages.get(i));
            if (!result.success()) {
                throw new MongoSodaException(result.getFailureReason());
            }
        }
        return builder.build();
    }

    /**
     * The resume token of a $changeStream stage: resumeAfter or startAfter. Only startAfter may
     * start after an invalidate event.
     */
    private MongoCursorChangeStream.LogId startPoint(MongoStageChangeStream stage) throws MongoSodaException {
        // When both tokens are given, resumeAfter wins.
        String token = stage.getResumeAfter() != null ? stage.getResumeAfter() : stage.getStartAfter();
        if (token == null) {
            return null;
        }
        MongoCursorChangeStream.LogId id = MongoCursorChangeStream.LogId.parse(token, mgr.getJsonFactory());
        // A token at an invalidate event is accepted only through startAfter.
        if (id.invalid() && stage.getResumeAfter() != null) {
            throw new MongoSodaException(MongoMessage.RR_CHANGESTREAM_RESUME_INVALID.get());
        }
        return id;
    }

    /**
     * Parses a pipeline into its stages, first stage first, with adjacent $match stages merged.
     *
     * @param major major version of the database
     * @param minor minor version of the database
     * @param collName the collection aggregated, null for the database
     */
    public static List<PipelineStage> createPipeline(BsonArray pipeline, int major, int minor, String collName)
            throws MongoSodaException {
        PipelineStage last = null;
        for (int idx = 0; idx < pipeline.size(); idx++) {
            BsonDocument stage = PipelineStage.getStage(pipeline, idx);
            String sname = stage.getFirstKey();
            switch (sname) {
            case "$documents":
                // $documents is only allowed on a database aggregate. It then falls through to the
                // first-stage check shared with the cases below.
                if (collName != null) {
                    throw buildException(MongoMessage.RR_COLL_USED_IN_DOCS);
                }
                // fall through
            case "$external":
            case "$collStats":
            case "$indexStats":
            case "$changeStream":
                if (idx > 0) {
                    throw buildException(MongoMessage.RR_FIRST_STAGE, sname);
                }
                break;
            case "$facet":
                // Needs a 23.2 or later database: 23.1 is refused, while 23.2 and 24.0 pass.
                if (major < 23 || major == 23 && minor < 2) {
                    throw buildException(MongoMessage.RR_DB_INCOMP_AGG_STAGE, sname, "23.2");
                }
                break;
            default:
                break;
            }
            // Each stage links to the one before it, so `last` ends as the tail of the chain.
            last = PipelineStage.createStage(sname, stage.get(sname), last, stage.get("hint"));
        }
        // The merge runs on the linked chain, so the merged stages are never put into the list.
        combineAdjacentMatchStages(last);
        Stack<PipelineStage> stack = PipelineStage.stagesToStack(last);
        List<PipelineStage> stages = new ArrayList<>();
        // Popping the stack gives the first stage first.
        while (!stack.empty()) {
            stages.add(stack.pop());
        }
        return stages;
    }

    /**
     * Merges each run of adjacent $match stages of a pipeline, given by its last stage, into the
     * last $match of the run: its filter becomes the $and of the filters.
     */
    public static void combineAdjacentMatchStages(PipelineStage last) {
        for (PipelineStage stage = last; stage != null; stage = stage.getPreceding()) {
            PipelineStage prev = stage.getPreceding();
            // Three $match stages A, B, C become C with the filter {$and: [A, {$and: [B, C]}]}.
            // The stages before them stay in order.
            while (stage.getStageType() == StageType.MATCH && prev != null
                    && prev.getStageType() == StageType.MATCH) {
                MongoStageMatch match = (MongoStageMatch) stage;
                BsonArray filters = new BsonArray();
                filters.add(((MongoStageMatch) prev).getFilter());
                filters.add(match.getFilter());
                match.setFilter(new BsonDocument("$and", filters));
                // Unlinks prev, so the merged $match takes its place in the chain.
                stage.setPreceding(prev.getPreceding());
                prev = stage.getPreceding();
            }
        }
    }
}
