/*
 * Translates an aggregation pipeline into one SQL statement. The statement is a chain of named
 * WITH subqueries: each stage appends one or more queries that read from an earlier one by query
 * reference. setOutputCollection or setMergeCollection write an insert or merge header straight
 * into the buffer, so they come before the source query; a source method then opens the chain,
 * stages arrive through addStageInternal, and build closes it. Every step mutates shared state
 * (the sql buffer, queryCount, the ordered bindValues and the handler's current collection), so
 * call order matters. build returns a MongoStageSQL carrying the text, the binders and the hooks
 * that create, rename, drop or analyze tables around execution.
 */
package oracle.ml.agg;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.BsonJsonUtils;
import oracle.ml.ChangeStream;
import oracle.ml.FilterRewriteOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoCmdDml;
import oracle.ml.MongoIndex;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaFilter;
import oracle.ml.MongoSodaHandler;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonType;
import org.bson.BsonValue;

public class SQLStageBuilder extends AbstractSQLStageBuilder {
    /**
     * Each thread gets its own HashFuncs, created by initialValue on its first get, so concurrent
     * threads never share one instance. It is used only to draw the random bytes that name a
     * temporary $out table.
     */
    private static ThreadLocal<HashFuncs> HASHER = new ThreadLocal<HashFuncs>() {
        @Override
        public HashFuncs initialValue() {
            return new HashFuncs();
        }
    };

    /**
     * The command being translated. Its hint feeds the source and outer selects, and its Mongo
     * context decides the transaction check for $out and $merge and whether preview stages are
     * allowed.
     */
    private MongoCmd cmd;
    /**
     * Stays null unless setOutputCollection or setMergeCollection ran. build chooses between its
     * plain select branch and its insert or merge branch, and which hooks to attach, by testing
     * this field for null.
     */
    OutputOptions outOptions = null;
    /**
     * Set by both statistics with-clause methods. build then closes the 'select DATA from ('
     * parenthesis those methods leave open.
     */
    private boolean isStatsPipeline = false;
    /**
     * analyzeTable and sampleSize come from a $collStats stage. When analyzeTable is true, build
     * attaches a prepare hook that gathers table statistics and passes sampleSize as the estimate
     * percentage; the default of 100 means every row.
     */
    private boolean analyzeTable = false;
    private int sampleSize = 100;
    /**
     * Hint of the $out or $merge stage. It is read only when addIdentifiers writes its select, and
     * stays null otherwise, so that select's hint lookup then receives null.
     */
    private BsonValue outHint = null;

    /**
     * Loaded once when the class initializes and pasted verbatim at the head of the statement by
     * setIndexStatsWithClause.
     */
    private static String INDEX_STATS_SQL;

    static {
        // Read the index stats SQL
        final String resource = "oracle/ml/index_stats.sql";
        try (
                InputStream in = MongoIndex.class.getClassLoader().getResourceAsStream(resource);) {
            INDEX_STATS_SQL = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An IOException aborts class initialization, so every later use of the class fails
            // with an initialization error instead of building SQL without the statistics text.
            throw new RuntimeException(e);
        }
    }

    /**
     * Binds are allowed by default, so string values become ? placeholders, each paired with an
     * entry in bindValues.
     */
    public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd) {
        this(handler, cmd, true);
    }

    /**
     * With allowBinds false, appendStringBindVariable inlines each string as OSON hex instead of a
     * placeholder and adds no binder.
     */
    public SQLStageBuilder(MongoSodaHandler handler, MongoCmd cmd, boolean allowBinds) {
        super(handler, allowBinds);
        this.cmd = cmd;
    }

    /**
     * Returns null when no $out or $merge stage was set.
     */
    public PipelineStage getOutputStage() {
        return outOptions == null ? null : outOptions.getOutputStage();
    }

    /**
     * Closes the chain with the outer select; at least one query must already exist. Without
     * output options it selects the JSON column of the query named by appendQueryNameAsId. With
     * output options the selected columns must match the column list that setOutputCollection
     * wrote into the insert header, so any change to one side must be mirrored on the other.
     */
    @Override
    public MongoStageSQL build() throws MongoSodaException {
        // queryCount of zero means no source or stage wrote a query, so there is nothing to select
        // from.
        if (queryCount == 0) {
            // Not sure if this valid. Let caller decide.
            throw new IllegalStateException();
        }

        if (outOptions == null) {
            sql.append("\nselect ");
            sql.appendHint(handler.getOracleHint(cmd.getHint()));
            sql.appendId(JSON_COLUMN_NAME);
            sql.append(" from ");
            appendQueryNameAsId();

            MongoStageSQL stage = new MongoStageSQL();

            // The ')' matches the 'select DATA from (' opened by setIndexStatsWithClause or
            // setCollStatsWithClause. The analyze hook is added only for $collStats with
            // analyzeTable set.
            if (isStatsPipeline) {
                sql.append("\n)");
                if (analyzeTable) {
                    addCollStatsHandlers(stage);
                }
            }

            stage.setSQL(sql.toString());
            stage.setBindValues(bindValues);

            return stage;
        } else {
            // On major version 23 with minor version at most 3, addIdentifiers appends one more
            // query. That query sets a generated _id on documents lacking one before the outer
            // select reads the chain.
            if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3) {
                addIdentifiers();
            }

            sql.append("\nselect ");
            sql.appendHint(handler.getOracleHint(cmd.getHint()));
            sql.appendNewline(1);
            // This _id column pairs with the key column that setOutputCollection lists under the
            // same isNotMaterializedColumn test. Both sides must agree, or the insert's column
            // count and value count differ.
            if(isNotMaterializedColumn(this.handler)){
                sql.append("json_value(");
                sql.appendId(JSON_COLUMN_NAME);
                sql.append(", '$._id'),");
                sql.appendNewline(1);
            }
            sql.appendId(JSON_COLUMN_NAME);
            String mergeCollection = outOptions.getMergeCollection();
            // The two UTC timestamps and the sys_guid fill the created, modified and version
            // columns that setOutputCollection lists under the same version test. A merge inserts
            // only the JSON column, so it skips them.
            if (handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3
                    && mergeCollection == null) {
                sql.append(",");
                sql.appendNewline(1);
                sql.append("sys_extract_utc(SYSTIMESTAMP),");
                sql.appendNewline(1);
                sql.append("sys_extract_utc(SYSTIMESTAMP),");
                sql.appendNewline(1);
                sql.append("sys_guid()");
            }
            sql.appendNewline(0);
            sql.append("from ");
            appendQueryNameAsId();
            // For $merge, setMergeOperations closes the 'using (' subquery opened by
            // setMergeCollection and appends the on and when clauses after this select.
            if (mergeCollection != null) {
                setMergeOperations();
            }

            MongoStageSQL stage = new MongoStageSQL();
            stage.setSQL(sql.toString());
            stage.setBindValues(bindValues);

            // $out gets hooks that create the temporary table and then swap it in or drop it.
            // $merge gets hooks that create a target collection that does not exist yet.
            if (mergeCollection == null) {
                addOutputCollectionHandlers(stage);
            } else {
                addMergeCollectionHandlers(stage);
            }

            return stage;
        }
    }

    /**
     * Builds a change-stream source as two queries. The first reads log rows newer than a bound
     * position from the collection's change view. The second shapes each of those rows into a
     * change event document. It must be the first query, and it throws when a pre-image is
     * REQUIRED but the view lacks pre- and post-image annotations.
     */
    public void setChangeStream(ChangeStream.ChangeStreamCollection options,
            MongoStageChangeStream changeStreamStage) throws MongoSodaException {
        if (queryCount != 0) {
            // Not sure if this valid. Let caller decide.
            throw new IllegalStateException();
        }

        sql.append("with ");
        String csSchema = handler.getDBObjectSchemaName();
        // Names the first query with eight columns. The select below yields exactly eight values
        // in this order: COMMIT_SCN, XCN, OPCODE as OP_TYPE, three CLIENT_INFO values as
        // SESSION_ID, TXN_NUMBER and OP_TYPE2, DATA as NEW, and the pre-image as OLD.
        appendNameAndColumns(null, "COMMIT_SCN", "XCN", "OP_TYPE", "SESSION_ID", "TXN_NUMBER",
                "OP_TYPE2", "NEW", "OLD");
        sql.appendNewline(1);
        sql.append("select");
        sql.appendNewline(2);
        sql.append("COMMIT_SCN,");
        sql.appendNewline(2);
        sql.append("XCN,");
        sql.appendNewline(2);
        sql.append("OPCODE,");
        // Duality-view collections read no CLIENT_INFO here, so three nulls keep the column count
        // at eight. appendChangeStreamCommon likewise leaves out lsid and txnNumber for them.
        if (!handler.isCollectionDualityViewBased()) {
            sql.appendNewline(2);
            sql.append(
                    "json_value(\"CONTEXT$USERENV$CLIENT_INFO\", '$[0]' returning varchar2(64)),");
            sql.appendNewline(2);
            sql.append("json_value(\"CONTEXT$USERENV$CLIENT_INFO\", '$[1]' returning number),");
            sql.appendNewline(2);
            sql.append(
                    "json_value(\"CONTEXT$USERENV$CLIENT_INFO\", '$[2]' returning varchar2(64)),");
        } else {
            sql.appendNewline(2);
            sql.append("null,");
            sql.appendNewline(2);
            sql.append("null,");
            sql.appendNewline(2);
            sql.append("null,");
        }
        sql.appendNewline(2);
        sql.append("DATA");
        sql.append(",");
        // The pre-image comes from a correlated subquery over the same view: rows for the same
        // document at or before this position, ordered newest first. The current row passes both
        // <= tests, and 'offset 1 row' skips the top row so the next one is taken. coalesce turns
        // a missing row into null, and INSERT rows always get null.
        if (options.annotations().preAndPostImages()) {
            sql.appendNewline(2);
            sql.append("case when opcode != 'INSERT' then coalesce(");
            sql.appendNewline(3);
            sql.append("(");
            sql.appendNewline(4);
            sql.append("select o.data from ").appendQualifiedName(csSchema,
                    options.directiveViewName()).append(" o");
            sql.appendNewline(4);
            sql.append(
                    "where o.COMMIT_SCN <= l.COMMIT_SCN and o.XCN <= l.XCN and ");
            if (!handler.isCollectionDualityViewBased()) {
                sql.append("l.RESID = o.RESID");
            } else {
                sql.append("l.ID = o.ID");
            }
            sql.appendNewline(4);
            sql.append("order by o.COMMIT_SCN desc, o.XCN desc");
            sql.appendNewline(4);
            sql.append("offset 1 row fetch first 1 row only");
            sql.appendNewline(3);
            sql.append("),");
            sql.appendNewline(3);
            sql.append("null");
            sql.appendNewline(2);
            sql.append(") else null end");
        } else {
            sql.append("null");
        }
        sql.appendNewline(1);
        sql.append(" from ").appendQualifiedName(csSchema, options.directiveViewName()).append(" l");
        sql.appendNewline(1);
        // A row-value comparison resumes strictly after the bound position: with a bound of (100,
        // 7), rows (100, 8) and (101, 0) pass and (100, 7) does not. One LogIdBinder is appended
        // for the two placeholders, and the ascending order returns events in log order.
        sql.append(" where (COMMIT_SCN, XCN) > (?, ?)");
        bindValues.add(new MongoCursorChangeStream.LogIdBinder());
        sql.appendNewline(1);
        sql.append(" order by COMMIT_SCN asc, XCN asc");
        // Ends the log query and opens the event query, whose only column is the JSON document
        // that later stages read.
        appendEndQuery(true);
        appendBeginQuery(JSON_COLUMN_NAME);
        sql.appendNewline(1);
        sql.append("select case op_type");
        sql.appendNewline(2);
        sql.append("when 'INSERT' then ");
        appendChangeStreamInsert();
        sql.appendNewline(2);
        sql.append("when 'UPDATE' then ");
        sql.appendNewline(3);
        sql.append("case op_type2 when 'update' then ");
        // fullDocument is fixed to true, so update events always carry the new image.
        boolean fullDocument = true;
        MongoStageChangeStream.FullDocumentBeforeChange preImageOption =
                changeStreamStage.getFullDocumentBeforeChange();
        boolean fullDocumentBeforeChange = false;
        // With the view's pre- and post-image annotation, both REQUIRED and WHEN_AVAILABLE add
        // fullDocumentBeforeChange. Without that annotation, REQUIRED fails with an error and any
        // other option just leaves the field out.
        if(options.annotations().preAndPostImages()){
            if (preImageOption
                    == MongoStageChangeStream.FullDocumentBeforeChange.REQUIRED
                    || preImageOption
                    == MongoStageChangeStream.FullDocumentBeforeChange.WHEN_AVAILABLE) {
                fullDocumentBeforeChange = true;
            }
        }else if(preImageOption
                == MongoStageChangeStream.FullDocumentBeforeChange.REQUIRED){
            throw new MongoSodaException(
                    MongoMessage.RR_CHANGESTREAM_IMAGE_NOT_AVAIL.get());
        }
        // Inside UPDATE, an op_type2 of 'update' gives the update shape. Any other op_type2,
        // including null, falls to the replace shape.
        appendChangeStreamUpdate(fullDocument, fullDocumentBeforeChange);
        sql.appendNewline(2);
        sql.append(" else ");
        appendChangeStreamReplace(fullDocumentBeforeChange);
        sql.appendNewline(2);
        sql.append("end");
        sql.appendNewline(2);
        sql.append("when 'DELETE' then ");
        appendChangeStreamDelete(fullDocumentBeforeChange);
        sql.appendNewline(2);
        // Operation types other than INSERT, UPDATE and DELETE produce an event that holds only
        // operationType.
        sql.append("else json { 'operationType' : op_type } ");
        sql.appendNewline(2);
        sql.append("end");
        appendFromClause(1);
        appendEndQuery(true, false);
    }

    /**
     * Insert events take fullDocument and documentKey from the new image. 'absent on null' drops
     * members whose value is null, such as lsid when txn_number is null.
     */
    private void appendChangeStreamInsert() throws MongoSodaException {
        sql.appendNewline(3);
        sql.append("json { ");
        appendChangeStreamCommon(4);
        sql.appendNewline(4);
        sql.append("'fullDocument' value new,");
        sql.appendNewline(4);
        sql.append("'documentKey' value {'_id' : json_query(new, '$._id')}");
        sql.appendNewline(4);
        sql.append("absent on null");
        sql.appendNewline(3);
        sql.append("}");
    }

    /**
     * Delete events take documentKey from the old image and write no fullDocument member. The old
     * image is added as fullDocumentBeforeChange only when that was requested.
     */
    private void appendChangeStreamDelete(boolean fullDocumentBeforeChange)
            throws MongoSodaException {
        sql.appendNewline(3);
        sql.append("json { ");
        appendChangeStreamCommon(4);
        sql.appendNewline(4);
        sql.append("'documentKey' value {'_id' : json_query(old, '$._id')}");
        if (fullDocumentBeforeChange) {
            sql.append(",");
            sql.appendNewline(4);
            sql.append("'fullDocumentBeforeChange' value old");
        }
        sql.appendNewline(4);
        sql.append("absent on null");
        sql.appendNewline(3);
        sql.append("}");
    }

    /**
     * Indent levels start one level deeper than insert and delete because this object sits inside
     * the nested case on op_type2.
     */
    private void appendChangeStreamReplace(boolean fullDocumentBeforeChange)
            throws MongoSodaException {
        sql.appendNewline(4);
        sql.append("json { ");
        appendChangeStreamCommon(5);
        sql.appendNewline(5);
        sql.append("'documentKey' value {'_id' : json_query(new, '$._id')},");
        sql.appendNewline(5);
        sql.append("'fullDocument' value new");
        if (fullDocumentBeforeChange) {
            sql.append(",");
            sql.appendNewline(5);
            sql.append("'fullDocumentBeforeChange' value old");
        }
        sql.appendNewline(5);
        sql.append("absent on null");
        sql.appendNewline(4);
        sql.append("}");
    }

    /**
     * Uses the same nesting as the replace shape. Both image members are optional, and each
     * carries its own leading comma, so the member list stays valid for any combination of the two
     * flags.
     */
    private void appendChangeStreamUpdate(boolean fullDocument, boolean fullDocumentBeforeChange)
            throws MongoSodaException {
        sql.appendNewline(4);
        sql.append("json { ");
        appendChangeStreamCommon(5);
        sql.appendNewline(5);
        sql.append("'documentKey' value {'_id' : json_query(new, '$._id')}");
        if (fullDocument) {
            sql.append(",");
            sql.appendNewline(5);
            sql.append("'fullDocument' value new");
        }
        if (fullDocumentBeforeChange) {
            sql.append(",");
            sql.appendNewline(5);
            sql.append("'fullDocumentBeforeChange' value old");
        }
        sql.appendNewline(5);
        sql.append("absent on null");
        sql.appendNewline(4);
        sql.append("}");
    }

    /**
     * Writes the members every event shares, starting at indent level i. It ends with a trailing
     * comma because every caller appends documentKey next. The _id resume token is the hex form of
     * an OSON object holding scn and xcn.
     */
    private void appendChangeStreamCommon(int i) throws MongoSodaException {
        sql.appendNewline(i);
        sql.append(
                "'_id' value json { '_data' value rawtohex(oson(json{'scn' : COMMIT_SCN, 'xcn' : XCN})) }, ");
        sql.appendNewline(i);
        // operationType takes op_type2 when present; otherwise it maps the log opcode, with UPDATE
        // reported as 'replace'. The final else yields op_type2, which is null there, so 'absent
        // on null' then drops the member.
        sql.append("'operationType' value case ");
        sql.appendNewline(i + 1);
        sql.append("when op_type2 is not null then op_type2 ");
        sql.appendNewline(i + 1);
        sql.append("when op_type = 'UPDATE' then 'replace' ");
        sql.appendNewline(i + 1);
        sql.append("when op_type = 'DELETE' then 'delete' ");
        sql.appendNewline(i + 1);
        sql.append("when op_type = 'INSERT' then 'insert' ");
        sql.appendNewline(i + 1);
        sql.append("else op_type2 end,");
        sql.appendNewline(i);
        // lsid.id is the session id decoded from base64 to binary. Both lsid and txnNumber are
        // null when txn_number is null and are then dropped by 'absent on null'.
        if (!handler.isCollectionDualityViewBased()) {
            sql.append("'lsid' value");
            sql.appendNewline(i + 1);
            sql.append("case when txn_number is null then null ");
            sql.appendNewline(i + 1);
            sql.append("else json {  'id' value json_scalar(utl_encode.base64_decode(utl_raw.cast_to_raw(session_id)) as id) } ");
            sql.appendNewline(i + 1);
            sql.append("end,");
            sql.appendNewline(i);
            sql.append(
                    "'txnNumber' value case when txn_number is null then null else json_scalar(txn_number as long) end,");
        }
        sql.appendNewline(i);
        // Account and collection names are embedded as quoted literals, not binds, so
        // escapeSqlStringLiteral must be applied to both.
        sql.append("'ns' value json { 'db' value '");
        sql.append(SQLBuilder.escapeSqlStringLiteral(handler.getAccountName())).append("', ");
        sql.append("'coll' value '");
        sql.append(SQLBuilder.escapeSqlStringLiteral(handler.getDbObjectName())).append("'},");
        sql.appendNewline(i);
        sql.append("'clusterTime' value json { ");
        sql.appendNewline(i + 1);
        // clusterTime splits COMMIT_SCN into its high and low 32 bits: 4294967296 is 2^32 and
        // 4294967295 is 2^32 - 1. For example, a COMMIT_SCN of 4294967301 gives t = 1 and i = 5.
        sql.append(
                "'t' value  json_scalar(FLOOR(COMMIT_SCN / 4294967296) as int),");
        sql.appendNewline(i + 1);
        sql.append(
                "'i' value json_scalar(BITAND(COMMIT_SCN, 4294967295) as int)");
        sql.appendNewline(i);
        sql.append("},");
    }

    /**
     * Starts a plain pipeline over a collection. The command's hint goes into the source select.
     */
    public void setStartingCollection(String collection) throws MongoSodaException {
        if (queryCount != 0) {
            // Not sure if this valid. Let caller decide.
            throw new IllegalStateException();
        }

        selectFromCollection(collection, cmd.getHint());
    }

    /**
     * Opens a two-column query (id and JSON) over the collection and returns whether the
     * collection exists. handler.setCollection switches the handler's current collection as a side
     * effect, so the table, schema and column names read next belong to the requested collection.
     * Callers that need the previous collection must restore it themselves.
     */
    private boolean selectFromCollection(String collection, BsonValue hint)
            throws MongoSodaException {
        appendBeginQuery(ID_COLUMN_NAME, JSON_COLUMN_NAME);

        boolean result = handler.setCollection(collection, null);

        if (result) {
            String table = handler.getDbObjectName();
            String schema = handler.getDBObjectSchemaName();
            String column = handler.getContentColumnName();
            String idColumn = handler.getKeyColumnName();

            sql.append("select ");
            sql.appendHint(handler.getOracleHint(hint));
            sql.appendId(idColumn);
            sql.append(", ");
            sql.appendId(column);
            sql.append(" from ");
            sql.appendId(schema);
            sql.append(".");
            sql.appendId(table);
        } else {
            // A missing collection still yields a query of the same two-column shape that returns
            // no rows, so later stages still compile and simply produce an empty result.
            sql.append("select 1, json{} from dual where 1=2");
        }

        appendEndQuery(false, true);

        return result;
    }

    /**
     * Starts an $indexStats pipeline. The statistics SQL text goes first. It is followed by a
     * query that turns the JSON array returned by getIndexStats for the bound collection name into
     * one DATA row per element. The outer 'select DATA from (' stays open for build to close.
     */
    public void setIndexStatsWithClause(MongoStageIndexStats stage, String collName)
            throws MongoSodaException {
        isStatsPipeline = true;
        sql.append(INDEX_STATS_SQL);
        sql.appendNewline(-1);
        sql.append("select DATA from (\n");
        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select DATA from json_table(json(getIndexStats(");
        appendStringBindVariable(collName);
        sql.appendNewline(1);
        sql.append(")), '$[*]' columns(data json path '$'))");
        appendEndQuery(true);
    }

    /**
     * Starts a $collStats pipeline. Inline PL/SQL functions go into the WITH clause, followed by a
     * single-row query that builds the statistics document. This must be the first stage and the
     * collection must exist. The handler keeps that collection afterwards, which the analyze hook
     * relies on to find the table.
     */
    public void setCollStatsWithClause(MongoStageCollStats stage, String collName)
            throws MongoSodaException {
        if (queryCount != 0) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                    PipelineStage.StageType.COLLSTATS.getName());
        }

        // Test if the collection exists. If it does exist,
        // the table is cached by the handler.
        boolean result = handler.setCollection(collName, null);

        if (!result) {
            throw new MongoSodaException(MongoMessage.RR_COLL_NOT_FOUND, collName);
        }

        String dbName = handler.getSchemaName();
        String objectName = handler.getDbObjectName();
        isStatsPipeline = true;
        analyzeTable = stage.getAnalyzeTable();
        sampleSize = stage.getSample();
        sql.append("with");
        sql.appendNewline(1);
        // applyScale rounds down: 10000 bytes at scale 1024 gives 9. getNumber and getObject turn
        // a missing key into 0 or an empty object, so statistics without tableBlocks or lobBlocks
        // yield zero sizes rather than nulls.
        sql.append(
                "function applyScale(value number, scale number) return number");
        sql.appendNewline(1);
        sql.append("is");
        sql.appendNewline(1);
        sql.append("begin");
        sql.appendNewline(2);
        sql.append("return floor(value/scale);");
        sql.appendNewline(1);
        sql.append("end;");
        sql.appendNewline(1);
        sql.append(
                "function getNumber(obj json_object_t, key_name varchar2) return number");
        sql.appendNewline(1);
        sql.append("is");
        sql.appendNewline(1);
        sql.append("begin");
        sql.appendNewline(2);
        sql.append("if (obj.get_number(key_name) is null) then");
        sql.appendNewline(3);
        sql.append("return 0;");
        sql.appendNewline(2);
        sql.append("end if;");
        sql.appendNewline(2);
        sql.append("return obj.get_number(key_name);");
        sql.appendNewline(1);
        sql.append("end;");
        sql.appendNewline(1);
        sql.append(
                "function getObject(obj json_object_t, key_name varchar2) return json_object_t");
        sql.appendNewline(1);
        sql.append("is");
        sql.appendNewline(1);
        sql.append("begin");
        sql.appendNewline(2);
        sql.append("if (obj.get_object(key_name) is null) then");
        sql.appendNewline(3);
        sql.append("return new json_object_t;");
        sql.appendNewline(2);
        sql.append("end if;");
        sql.appendNewline(2);
        sql.append("return obj.get_object(key_name);");
        sql.appendNewline(1);
        sql.append("end;");
        sql.appendNewline(1);
        // getStorageStatistics is defined only for collections not based on duality views. Those
        // views get an empty storageStats object below, so the function is not called for them.
        if (!handler.isCollectionDualityViewBased()) {
            sql.append(
                    "function getStorageStatistics(coll_name varchar2, schema_name varchar2, object_name varchar2, scale number) return varchar2");
            sql.appendNewline(1);
            sql.append("is");
            sql.appendNewline(2);
            sql.append("stmt             varchar2(4000);");
            sql.appendNewline(2);
            sql.append("idx_name         varchar2(4000);");
            sql.appendNewline(2);
            sql.append("statistics       varchar2(4000);");
            sql.appendNewline(2);
            sql.append("prefix           varchar2(4000);");
            sql.appendNewline(2);
            sql.append("idx_ml_name      varchar2(4000);");
            sql.appendNewline(2);
            sql.append("coll_stats       json_object_t;");
            sql.appendNewline(2);
            sql.append("idx_stats        json_object_t;");
            sql.appendNewline(2);
            sql.append("idx_sizes        json_object_t := new json_object_t;");
            sql.appendNewline(2);
            sql.append("stats            json_object_t := new json_object_t;");
            sql.appendNewline(2);
            sql.append("table_used_size  number;");
            sql.appendNewline(2);
            sql.append("lob_used_size    number;");
            sql.appendNewline(2);
            sql.append("table_empty      number;");
            sql.appendNewline(2);
            sql.append("lob_empty        number;");
            sql.appendNewline(2);
            sql.append("block_size       number;");
            sql.appendNewline(2);
            sql.append("idx_size         number;");
            sql.appendNewline(2);
            sql.append("idx_count        number := 0;");
            sql.appendNewline(2);
            sql.append("idx_tot_size     number := 0;");
            sql.appendNewline(2);
            sql.append("idx_cur          sys_refcursor;");
            sql.appendNewline(1);
            sql.append("begin");
            sql.appendNewline(2);
            // Reads the collection statistics as JSON text. size and storageSize come from used
            // table plus LOB bytes, and freeStorageSize from empty blocks times block size. For
            // example, 3 empty table blocks plus 1 empty LOB block, at block size 8192 and scale
            // 1, give 32768.
            sql.append(
                    "dbms_soda_admin.get_collection_statistics(coll_name, false, statistics);");
            sql.appendNewline(2);
            sql.append("coll_stats := json_object_t.parse(statistics);");
            sql.appendNewline(2);
            sql.append(
                    "table_used_size := getNumber(getObject(coll_stats,'tableBlocks'), 'usedSize');");
            sql.appendNewline(2);
            sql.append(
                    "lob_used_size := getNumber(getObject(coll_stats,'lobBlocks'), 'usedSize');");
            sql.appendNewline(2);
            sql.append(
                    "table_empty := getNumber(getObject(coll_stats,'tableBlocks'), 'empty');");
            sql.appendNewline(2);
            sql.append("lob_empty := getNumber(getObject(coll_stats,'lobBlocks'), 'empty');");
            sql.appendNewline(2);
            sql.append("block_size := getNumber(coll_stats, 'blockSize');");
            sql.appendNewline(2);
            sql.append(
                    "stats.put('size',  applyScale(table_used_size + lob_used_size, scale));");
            sql.appendNewline(2);
            sql.append("stats.put('count', getNumber(coll_stats, 'numRows'));");
            sql.appendNewline(2);
            sql.append("stats.put('avgObjSize', getNumber(coll_stats, 'avgRowLen'));");
            sql.appendNewline(2);
            sql.append(
                    "stats.put('storageSize',  applyScale(table_used_size + lob_used_size, scale));");
            sql.appendNewline(2);
            sql.append(
                    "stats.put('freeStorageSize',  applyScale((table_empty + lob_empty)*block_size,scale));");
            sql.appendNewline(2);
            sql.append("stats.put('capped', false);");
            sql.appendNewline(2);
            sql.append(
                    "stmt := 'select \"INDEX_NAME\" from \"ALL_INDEXES\" where \"TABLE_OWNER\" = :1 and \"TABLE_NAME\" = :2';");
            sql.appendNewline(2);
            sql.append("open idx_cur for stmt using schema_name, object_name;");
            sql.appendNewline(2);
            sql.append("loop");
            sql.appendNewline(3);
            sql.append("fetch idx_cur into idx_name;");
            sql.appendNewline(3);
            sql.append("exit when idx_cur%NOTFOUND;");
            sql.appendNewline(3);
            sql.append("idx_count := idx_count + 1;");
            sql.appendNewline(3);
            sql.append(
                    "dbms_soda_admin.get_index_statistics(coll_name, idx_name ,false, statistics);");
            sql.appendNewline(3);
            sql.append("idx_stats := json_object_t.parse(statistics);");
            sql.appendNewline(3);
            sql.append(
                    "idx_size := getNumber(idx_stats.get_object('indexBlocks'), 'usedSize');");
            sql.appendNewline(3);
            // Index names that carry the '$ora:<collection>.' prefix are reported without it: for
            // collection orders, '$ora:orders.price_1' becomes 'price_1'.
            sql.append("prefix := '$ora:' || coll_name || '.';");
            sql.appendNewline(3);
            sql.append("idx_ml_name := idx_stats.get_string('name');");
            sql.appendNewline(3);
            sql.append("if idx_ml_name like prefix || '%' then");
            sql.appendNewline(4);
            sql.append("idx_ml_name := substr(idx_ml_name, length(prefix) + 1);");
            sql.appendNewline(3);
            sql.append("end if;");
            sql.appendNewline(3);
            sql.append("idx_sizes.put(idx_ml_name, applyScale(idx_size, scale));");
            sql.appendNewline(3);
            sql.append("idx_tot_size := idx_tot_size + idx_size;");
            sql.appendNewline(2);
            sql.append("end loop;");
            sql.appendNewline(2);
            sql.append("if (idx_cur%isopen) then");
            sql.appendNewline(3);
            sql.append("close idx_cur;");
            sql.appendNewline(2);
            sql.append("end if;");
            sql.appendNewline(2);
            sql.append("stats.put('nindexes',  idx_count);");
            sql.appendNewline(2);
            sql.append("stats.put('indexBuilds',  new json_array_t);");
            sql.appendNewline(2);
            sql.append("stats.put('totalIndexSize',  applyScale(idx_tot_size, scale));");
            sql.appendNewline(2);
            sql.append("stats.put('indexSizes',  idx_sizes);");
            sql.appendNewline(2);
            // totalSize scales the unscaled sum once, so it can exceed the sum of the scaled
            // parts. With scale 1000, a 1500-byte table and a 1500-byte index give size 1 and
            // totalIndexSize 1, but totalSize 3.
            sql.append(
                    "stats.put('totalSize',  applyScale(table_used_size + lob_used_size + idx_tot_size,scale));");
            sql.appendNewline(2);
            sql.append("stats.put('scaleFactor', scale);");
            sql.appendNewline(2);
            sql.append("return stats.to_string;");
            sql.appendNewline(1);
            sql.append("end;");
        }
        sql.appendNewline(-1);
        sql.append("select DATA from (\n");
        appendBeginQuery();
        sql.appendNewline(1);
        // String binds are appended in the same order as their placeholders appear in the text: ns
        // first, then the collection, schema and object names. bindValues has to stay in that
        // order.
        sql.append("select json{");
        sql.appendNewline(2);
        sql.append("'ns' value ");
        appendStringBindVariable(dbName + "." + collName);
        sql.append(",");
        sql.appendNewline(2);
        sql.append("'localTime' value SYSTIMESTAMP");
        if (stage.isStorageStatsRequired()) {
            sql.append(",");
            sql.appendNewline(2);
            if(handler.isCollectionDualityViewBased()){
                sql.append("'storageStats' value json('{}')");
            }else {
                sql.append("'storageStats' value json(getStorageStatistics(");
                appendStringBindVariable(collName);
                sql.append(",");
                appendStringBindVariable(dbName);
                sql.append(",");
                appendStringBindVariable(objectName);
                // The scale is written into the SQL as a number literal, not as a bind.
                sql.append(",").append(stage.getScale()).append("))");
            }
        }
        sql.appendNewline(1);
        sql.append("} from dual");
        appendEndQuery(true);
    }

    /**
     * Starts a pipeline that reads JSON documents straight from external storage through an inline
     * external table, and must be the first stage. The credential is quoted as an identifier and
     * the JSON path as a string literal, each written only when given.
     */
    public void setExternalCollection(MongoStageExternal stage) throws MongoSodaException {
        if (queryCount != 0) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                    PipelineStage.StageType.EXTERNAL.getName());
        }

        BsonString directory = stage.getDirectory();
        BsonString cred = stage.getCredential();
        BsonString path = stage.getPath();
        BsonString location = stage.getLocation();

        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select DATA from external(");
        sql.appendNewline(2);
        sql.append("(data json)");
        sql.appendNewline(2);
        sql.append("type ORACLE_BIGDATA");
        sql.appendNewline(2);
        sql.append("access parameters (");
        sql.appendNewline(3);
        sql.append("com.oracle.bigdata.fileformat = jsondoc");
        if (cred != null) {
            sql.appendNewline(3);
            sql.append("com.oracle.bigdata.credential.name = ");
            sql.appendDoubleQuotedIdentifier(cred.getValue());
        }
        if (path != null) {
            sql.appendNewline(3);
            sql.append("com.oracle.bigdata.json.path = ");
            sql.appendSingleQuotedString(path.getValue());
        }
        sql.appendNewline(2);
        sql.append(")");
        sql.appendNewline(3);
        sql.append("location(");
        // With a directory, the directory identifier and the location literal are joined with a
        // colon. Without a directory, the location string is bound instead of inlined.
        if (directory != null) {
            sql.appendDoubleQuotedIdentifier(directory.getValue());
            sql.append(":");
            sql.appendSingleQuotedString(location.getValue());
        } else {
            appendStringBindVariable(location.getValue());
        }
        sql.append(")");
        sql.appendNewline(2);
        sql.append(")");
        sql.appendNewline(1);
        sql.append(")");
    }

    public void setDocumentsCollection(MongoStageDocuments docsStage) throws MongoSodaException {
        setDocumentsCollection(docsStage, false);
    }

    /**
     * Turns the $documents expression into rows. The expression is treated as a JSON array, and
     * json_table yields one DATA row per element, so [{a:1},{a:2}] gives two rows. Only the first
     * query may do this, unless isUnionWithPipeline is true, which is how $unionWith opens its own
     * sub-chain with it.
     */
    public void setDocumentsCollection(MongoStageDocuments docsStage, boolean isUnionWithPipeline) throws MongoSodaException {
        if (queryCount != 0 && !isUnionWithPipeline) {
            throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                    PipelineStage.StageType.DOCUMENTS.getName());
        }
        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select DATA");
        sql.appendNewline(1);
        sql.append("from json_table(");
        sql.appendNewline(2);
        sql.append("treat(");
        MongoExpression expression = docsStage.expression;
        // An expression that cannot be translated raises an exception here rather than returning a
        // failure result.
        AddStageResult result = appendExpression(expression, 3, true);
        if (!result.success()) {
            throw new MongoSodaException(result.getFailureReason());
        }
        sql.appendNewline(2);
        sql.append(" as json(array)),");
        sql.appendNewline(2);
        sql.append("'$[*]' columns(data json path '$'))");
        sql.appendNewline(1);
        sql.append(")");
    }

    /**
     * Validates a $out stage and writes the insert header ahead of the query. Rows go into a fresh
     * table named TMP_ plus random hex. The hooks create that table before execution and rename or
     * drop it afterwards, so the existing output collection is replaced only once the insert has
     * succeeded.
     */
    public void setOutputCollection(MongoStageOut stage) throws MongoSodaException {
        String db = stage.getDatabase();
        String outputCollection = stage.getCollection();

        // $out may only target the current account's database.
        if (db != null && !db.equals(handler.getAccountName())) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2.get(
                    PipelineStage.StageType.OUT.getName(), handler.getAccountName()));
        }

        if (cmd.getMongoContext().isInTransaction()) {
            // $out/$merge not allowed in a transaction
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT3
                    .get(PipelineStage.StageType.OUT.getName()));
        }

        if (outputCollection == null) {
            // The collection field is required
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
        }

        outHint = stage.getHint();
        // The random bytes make the temporary name differ from call to call, which keeps parallel
        // $out runs from picking the same table name.
        String temporaryOutputCollection = "TMP_"
                + ByteArray.rawToHex(HASHER.get().getRandom());

        sql.append("insert into ");
        sql.appendId(temporaryOutputCollection);
        outOptions = new OutputOptions(stage, temporaryOutputCollection);
        // Newer databases get no column list, so build's select must match the table's full row
        // shape. Older ones list the key column when it is not materialized, the JSON column, and
        // on 23 with minor version at most 3 the created, modified and version columns. This list
        // must match build's select.
        if(isDefaultNativeCollection()){
            //NO-OP
        }else {
            sql.append(" (");
            if(isNotMaterializedColumn(this.handler)){
                sql.appendId(MongoSodaHandler.DEFAULT_KEY_COLUMN);
                sql.append(", ");
            }
            sql.appendId(MongoSodaHandler.DEFAULT_CONTENT_COLUMN);
            if(this.handler.getDbMajorVersion() == 23 && this.handler.getDbMinorVersion() <= 3){
                sql.append(", ");
                sql.appendId(MongoSodaHandler.DEFAULT_CREATED_COLUMN);
                sql.append(", ");
                sql.appendId(MongoSodaHandler.DEFAULT_MODIFIED_COLUMN);
                sql.append(", ");
                sql.appendId(MongoSodaHandler.DEFAULT_VERSION_COLUMN);
            }
            sql.append(")");
        }
        sql.append("\n");
    }

    /**
     * True for major versions above 23, and for 23 with a minor version above 3. For example, 23.4
     * gives true, while 23.3 and 21.x give false.
     */
    private boolean isDefaultNativeCollection(){
        return this.handler.getDbMajorVersion() > 23 ||
                this.handler.getDbMajorVersion() == 23 &&
                        this.handler.getDbMinorVersion() > 3;
    }

    /**
     * Adds a prepare hook that gathers optimizer statistics on the handler's current table before
     * the statement runs. The numRows and avgRowLen that $collStats then reads reflect that
     * gathering.
     */
    private void addCollStatsHandlers(MongoStageSQL stage) {
        stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                MongoSodaHandler handler = stage.getHandler();
                String collName = handler.getCollection();
                String schemaName = handler.getSchemaName();
                String tableName = handler.getDbObjectName();
                Connection con = handler.getConnection();
                analyzeTable(collName, schemaName, tableName, con);
            }

            private void analyzeTable(String collName, String schema, String tableName, Connection con)
                    throws MongoSodaException {
                // Schema, table name and sample percentage are bound. Inside the block the table
                // name is wrapped in double quotes, so dbms_stats resolves it with its exact case.
                String gatherStats = "declare\n" +
                        "  stats         clob;\n" +
                        "  db_name       clob;\n" +
                        "  table_name    clob;\n" +
                        "  samp_num      number;\n" +
                        "begin\n" +
                        "  db_name := ?;\n" +
                        "  table_name := ?;\n" +
                        "  samp_num := ?;\n" +
                        "  dbms_stats.gather_table_stats(ownname => db_name, tabname => '\"' || table_name || '\"', estimate_percent => samp_num );\n" +
                        "end;";

                // try-with-resources closes the call. A SQLException is converted so that the hook
                // raises the same exception type as the rest of the stage.
                try (CallableStatement stmt = con.prepareCall(gatherStats)) {
                    stmt.setNString(1, schema);
                    stmt.setNString(2, tableName);
                    stmt.setInt(3, sampleSize);
                    stmt.execute();
                } catch (SQLException e) {
                    throw MongoSodaException.fromSqlException(e);
                }
            }
        });
    }

    /**
     * Validates a $merge stage and writes 'merge into <table> target using (' ahead of the source
     * query; setMergeOperations, called from build, closes it. collName is the pipeline's source
     * collection. It is set on the handler again at the end because testing the target switches
     * the handler's collection.
     */
    public void setMergeCollection(MongoStageMerge stage, String collName)
            throws MongoSodaException {
        String db = stage.getDatabase();
        String mergeCollection = stage.getCollection();
        if (db != null && !db.equals(handler.getAccountName())) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT2
                    .get("$merge", handler.getAccountName()));
        }

        if (cmd.getMongoContext().isInTransaction()) {
            // $out/$merge not allowed in a transaction
            throw new MongoSodaException(
                    MongoMessage.PSH_BAD_OUT3.get("$merge"));
        }

        if (mergeCollection == null) {
            // The collection field is required
            throw new MongoSodaException(MongoMessage.PSH_BAD_OUT4.get());
        }

        // When the source collection does not exist, nothing is written and outOptions stays null,
        // so build emits a plain select instead of a merge.
        boolean result = handler.setCollection(collName, null);
        if (!result && collName != null) {
            return;
        }

        outOptions = new OutputOptions(stage);

        // A missing target is addressed by its collection name, and the prepare hook creates that
        // collection before execution. An existing target must be a native collection and is
        // addressed by its table name.
        result = handler.setCollection(mergeCollection, null); // Test existence only

        String table;
        if (!result) {
            table = mergeCollection;
        } else {
            if (!handler.isCollectionNative()) {
                throw new MongoSodaException(MongoMessage.RR_INVALID_MERGE_COLL, mergeCollection);
            }
            table = handler.getDbObjectName();
        }

        outHint = stage.getHint();
        sql.append("merge into ");
        sql.appendId(table);
        sql.append(" target using (");
        sql.appendNewline(-1);

        handler.setCollection(collName, null);
    }

    /**
     * Writes the merge tail after the source select: the join on _id and the when clauses chosen
     * by the stage's options. It leaves the handler pointed at the merge collection.
     */
    public void setMergeOperations()
            throws MongoSodaException {
        String mergeCollection = outOptions.getMergeCollection();
        MongoStageMerge.WhenMatchType whenMatchedMergeOption = outOptions.getWhenMatchedMergeOption();
        MongoStageMerge.WhenNotMatchType whenNotMatchedMergeOption = outOptions.getWhenNotMatchedMergeOption();


        handler.setCollection(mergeCollection, null);
        String column = JSON_COLUMN_NAME;
        String idColumn = RESID_COLUMN_NAME;

        sql.append(") source");
        sql.appendNewline(-1);
        // A row matches when the target's RESID equals the source _id taken in its raw comparable
        // form and passed through HEXTORAW.
        sql.append("on (target.");
        sql.appendId(idColumn);
        sql.append(" = HEXTORAW((json_value(source.");
        sql.appendId(JSON_COLUMN_NAME);
        sql.append(", '$._id' returning any ora_rawcompare))))");
        sql.appendNewline(-1);
        // KEEPEXISTING omits the matched clause, so matching target rows are left untouched. MERGE
        // merges the source object into the target, and REPLACE overwrites the target with the
        // source.
        if (whenMatchedMergeOption != MongoStageMerge.WhenMatchType.KEEPEXISTING) {
            sql.append("when matched then");
            sql.appendNewline(1);
            sql.append("update");
            sql.appendNewline(2);
            sql.append("set ");
            sql.appendNewline(2);
            sql.append("target.");
            sql.appendId(column);
            sql.append(" = ");
            if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.MERGE) {
                sql.append("json_transform(");
                sql.append("target.");
                sql.appendId(column);
                sql.append(", merge '$' = path '$b0' passing ");
                sql.append("source.");
                sql.appendId(JSON_COLUMN_NAME);
                sql.append(" as \"b0\")");
            } else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.REPLACE) {
                sql.append("source.");
                sql.appendId(JSON_COLUMN_NAME);
            } else if (whenMatchedMergeOption == MongoStageMerge.WhenMatchType.FAIL) {
                // FAIL is a json_transform check whose condition, '1' in ('2'), is never true, so
                // its else branch raises the given error as soon as any row matches.
                sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Found an existing document')");
            }
            sql.appendNewline(-1);
        }
        // DISCARD omits the not-matched clause, so unmatched source rows are dropped. INSERT
        // inserts the source document, and FAIL uses the same never-true check as the matched
        // case.
        if (whenNotMatchedMergeOption != MongoStageMerge.WhenNotMatchType.DISCARD) {
            sql.append("when not matched then");
            sql.appendNewline(1);
            sql.append("insert (");
            sql.appendNewline(2);
            sql.append("target.");
            sql.appendId(column);
            sql.appendNewline(1);
            sql.append(")");
            sql.appendNewline(1);
            sql.append("values (");
            sql.appendNewline(2);
            if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.INSERT) {
                sql.append("source.");
                sql.appendId(JSON_COLUMN_NAME);
            } else if (whenNotMatchedMergeOption == MongoStageMerge.WhenNotMatchType.FAIL) {
                sql.append("json_transform(json('{}'), check '\"1\" in (\"2\")' else 'Error: Could not find a document in target collection')");
            }
            sql.appendNewline(1);
            sql.append(")");
        }
    }

    /**
     * The prepare hook creates the merge collection when it does not exist yet, so the merge has a
     * table to write to. The error hook only points the handler back at the merge collection and
     * drops nothing.
     */
    private void addMergeCollectionHandlers(MongoStageSQL stage) {
        stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                String mergeCollection = outOptions.getMergeCollection();
                MongoSodaHandler handler = stage.getHandler();
                boolean result = handler.setCollection(mergeCollection, "$sql");
                if(!result) {
                    handler.createCollection(mergeCollection, null);
                }
            }
        });

        stage.setOnError(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                String mergeCollection = outOptions.getMergeCollection();
                MongoSodaHandler handler = stage.getHandler();
                handler.setCollection(mergeCollection, "$sql");
            }
        });
    }

    /**
     * The prepare hook creates the temporary collection the insert writes to. The success hook
     * moves that table into place under the output name. The error hook drops it, so no temporary
     * table is left behind.
     */
    private void addOutputCollectionHandlers(MongoStageSQL stage) {
        stage.setOnPrepare(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                MongoSodaHandler handler = stage.getHandler();
                String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();

                handler.setCollection(temporaryOutputCollection, "$sql");
                handler.createCollection(temporaryOutputCollection, null);
            }
        });

        stage.setOnSuccess(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                MongoSodaHandler handler = stage.getHandler();
                String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();
                String outputCollection = outOptions.getOutputCollection();

                // Any existing output collection is dropped first. This happens only after the
                // insert into the temporary table has succeeded.
                if (handler.setCollection(outputCollection, "$sql")) {
                    handler.dropCollection(outputCollection);
                }

                Connection con = handler.getConnection();
                // In the native case, creating and then dropping the output collection only serves
                // to learn the table name the handler uses for it. The temporary table is then
                // renamed to that name.
                if (isDefaultNativeCollection()) {
                    handler.createCollection(outputCollection, null);
                    String targetTableName = handler.getDbObjectName();
                    handler.dropCollection(outputCollection);
                    renameTable(temporaryOutputCollection, targetTableName, con);
                } else {
                    // Otherwise a three-way swap keeps the output collection created here but
                    // gives it the temporary table's rows. With temporary table TMP_A and target
                    // T: T becomes TMP_A_, TMP_A becomes T, TMP_A_ becomes TMP_A, and dropping
                    // collection TMP_A then removes the empty table.
                    handler.createCollection(outputCollection, null);
                    String targetTableName = handler.getDbObjectName();
                    renameTable(targetTableName, temporaryOutputCollection + "_", con);
                    renameTable(temporaryOutputCollection, targetTableName, con);
                    renameTable(temporaryOutputCollection + "_", temporaryOutputCollection, con);
                    handler.setCollection(temporaryOutputCollection, "$sql");
                    handler.dropCollection(temporaryOutputCollection);
                }
            }

            // Runs a RENAME statement with both names quoted as identifiers. A failure surfaces as
            // a MongoSodaException from the hook.
            private void renameTable(String oldName, String newName, Connection con)
                    throws MongoSodaException {
                SQLBuilder builder = new SQLBuilder();
                builder.append("rename ");
                builder.appendId(oldName);
                builder.append(" to ");
                builder.appendId(newName);
                try (Statement stmt = con.createStatement()) {
                    stmt.execute(builder.toString());
                } catch (SQLException e) {
                    throw MongoSodaException.fromSqlException(e);
                }
            }
        });

        stage.setOnError(new MongoStageSQL.ExecutionHook() {
            @Override
            public void execute(MongoStageSQL stage) throws MongoSodaException {
                MongoSodaHandler handler = stage.getHandler();
                String temporaryOutputCollection = outOptions.getTemporaryOutputCollection();

                handler.setCollection(temporaryOutputCollection, "$sql");
                handler.dropCollection(temporaryOutputCollection);
            }
        });
    }


    /**
     * Adds a query that gives every document lacking _id a generated one; 'ignore on existing'
     * leaves an existing _id unchanged. The id is 8 hex digits of seconds since the Unix epoch,
     * modulo 2^32, followed by 16 lower-case hex characters taken from sys_guid values.
     */
    protected void addIdentifiers() throws MongoSodaException {
        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(outHint));
        sql.append("json_transform(");
        sql.appendId(JSON_COLUMN_NAME);
        sql.append(", set '$._id' = ");
        sql.appendNewline(2);
        sql.append("json_scalar(");
        sql.appendNewline(3);
        sql.append("ltrim(");
        sql.appendNewline(4);
        sql.append("to_char(");
        sql.appendNewline(5);
        // Seconds are the date difference in days times 24*60*60, floored and then reduced modulo
        // 2^32. For example, 1700000000 seconds formats as 6553f100. ltrim strips leading spaces
        // from the formatted value.
        sql.append("mod(");
        sql.appendNewline(6);
        sql.append("floor(");
        sql.appendNewline(7);
        sql.append("(");
        sql.append(
                "to_date(to_char(sys_extract_utc(systimestamp), 'YYYY-MM-DD\"T\"HH24:MI:SS'),'YYYY-MM-DD\"T\"HH24:MI:SS') - to_date('1970-01-01','YYYY-MM-DD')");
        sql.append(")");
        sql.append("*24*60*60");
        sql.appendNewline(6);
        sql.append(")");
        sql.append(",power(2,32)");
        sql.appendNewline(5);
        sql.append(")");
        sql.append(",'xxxxxxxx'");
        sql.appendNewline(4);
        sql.append(")");
        sql.append(",' '");
        sql.appendNewline(3);
        sql.append(") || ");
        sql.appendNewline(3);
        // The three substrings take the last 6, a middle 4 and another 6 characters of sys_guid
        // hex strings, giving 6 + 4 + 6 = 16 characters and a 24-character id in all.
        sql.append("lower(");
        sql.appendNewline(4);
        sql.append("substr(rawtohex(sys_guid()),32-5) ||");
        sql.appendNewline(4);
        sql.append("substr(rawtohex(sys_guid()),13,4) ||");
        sql.appendNewline(4);
        sql.append("substr(rawtohex(sys_guid()),7,6)");
        sql.appendNewline(3);
        sql.append(")");
        sql.appendNewline(2);
        sql.append(" as id) ignore on existing");
        sql.appendNewline(1);
        sql.append("type(strict))");
        appendFromClause(1);
        appendEndQuery(true);
    }
    
    /**
     * Dispatches one stage to its translator by stage type, passing the query reference it should
     * read from. Preview-gated stages run when configuration allows preview or the stage hint has
     * a numeric $preview. Otherwise $vectorSearch reaches the throw after the switch,
     * $listSearchIndexes falls through into the not-first-stage error, and $search falls through
     * to the unsupported-stage failure.
     */
    @Override
    protected AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView) throws MongoSodaException {
        // Dispatch to appropriate helper for stage
        PipelineStage.StageType type = stage.getStageType();

        switch (type) {
            case COUNT:
                return addStageCount((MongoStageCount) stage, queryRef);
            case LIMIT:
                return addStageLimit((MongoStageLimit) stage, queryRef);
            case GROUP:
                return addStageGroup((MongoStageGroup) stage, queryRef, isView);
            case SKIP:
                return addStageSkip((MongoStageSkip) stage, queryRef);
            case MATCH:
                return addStageMatch((MongoStageMatch) stage, queryRef);
            case SORT:
                return addStageSort((MongoStageSort) stage, queryRef);
            // $project, $addFields, $set and $unset share one translator that rewrites the JSON
            // column.
            case PROJECT:
            case ADD_FIELDS:
            case SET:
            case UNSET:
		{
                    // $addFields is handled the same as $set

                    MongoStageProject projectStage = (MongoStageProject) stage;
                    return addStageProject(projectStage, queryRef, new String[] { JSON_COLUMN_NAME },
                            null);
		}
            case LOOKUP:
                return addStageLookup((MongoStageLookup) stage, queryRef);
            case REPLACE_ROOT:
                return addStageReplaceRoot((MongoStageReplaceRoot) stage, queryRef, null);
            case UNWIND:
                return addStageUnwind((MongoStageUnwind) stage, queryRef);
            case FACET:
                return addStageFacet((MongoStageFacet) stage, isView);
            case UNIONWITH:
                return addStageUnionWith((MongoStageUnionWith) stage, queryRef);
            case BUCKET:
                return addStageBucket((MongoStageBucket) stage, queryRef, isView);
            case SAMPLE:
                return addStageSample((MongoStageSample)stage, queryRef);
            case SQL:
                return addStageSql((MongoStageSQL) stage, queryRef);
            case VECTOR_SEARCH:
                if (!cmd.getMongoContext().getConfiguration().allowPreview() && !isPreview(stage.getHint())) {
                    break;
                }
                return addStageVectorSearch((MongoStageVectorSearch)stage, queryRef);

            case LIST_SEARCH_INDEXES:
                if (cmd.getMongoContext().getConfiguration().allowPreview() || isPreview(stage.getHint())) {
                    return addStageListSearchIndexes((MongoStageListSearchIndexes) stage, queryRef);
                }

            // These stages are known stages but not supported in translations
            case EXTERNAL:
            // Source-only stages reaching this point are not first in the pipeline, so they raise
            // the not-first-stage error.
            case DOCUMENTS:
            case INDEX_STATS:
                throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE,
                        type.getName());

            case SEARCH: {
                if (cmd.getMongoContext().getConfiguration().allowPreview() || isPreview(stage.getHint())) {
                    return addStageSearch((MongoStageSearch) stage, queryRef);
                }
            }

            // Unknown or unsupported stages return a failure result rather than throwing.
            default:
                return failure(MongoMessage.PSH_STAGE_NOT_SUPPORT.get(type.getName()));
        }

        // $vectorSearch without preview enabled
        throw new MongoSodaException(MongoMessage.RR_NOT_FIRST_STAGE_IN_PIPELINE, type.getName());
    }

    /**
     * Embeds user SQL as its own query, and rejects batch $sql. When earlier queries exist, their
     * output is first exposed as a named query with the JSON column, so the user SQL can select
     * from that name. The name is the stage's inputName, INPUT by default, validated as a quoted
     * identifier.
     */
    private AddStageResult addStageSql(MongoStageSQL stage, int queryRef) throws MongoSodaException {
        if (stage.isBatch())
            throw new MongoSodaException(MongoMessage.RR_DOLLARSQL_NO_BATCH.get());

        if (queryCount > 0) {
            String inputName = stage.getInputName();
            if (inputName == null) {
                inputName = "INPUT";
            }
            validateSqlQuotedIdentifier(inputName);

            appendBeginQueryName(inputName, JSON_COLUMN_NAME);
            appendSelectFrom(1, null, queryRef);
            appendEndQuery(true);
        }

        appendBeginQuery();

        sql.append(stage.getSql());

        appendEndQuery(true);

        // Only the first bind set is used. Its binders are appended after all earlier ones, which
        // matches the position of the user SQL in the statement text.
        List<List<StatementBinder>> binders = stage.getBindValues();
        if (binders != null) {
            // We should just have one set of binds
            bindValues.addAll(binders.get(0));
        }

        return success();
    }


    /**
     * True only when the hint is a document with a numeric $preview member. The number's value is
     * ignored, so {$preview: 0} also enables preview.
     */
    private boolean isPreview(BsonValue hint) {
        if (hint != null && hint.isDocument()) {
            BsonValue preview = hint.asDocument().get("$preview");
            return preview != null && preview.isNumber();
        }
        return false;
    }

    /**
     * Applies the same test to the command hint for $useOraNum. When it is set, $group skips the
     * TYPS and TYPD columns and the typed result conversion, and returns the raw aggregate values.
     */
    private boolean isUseOraNumSet()  throws MongoSodaException {
        BsonValue hint = cmd.getHint();
        if (hint != null && hint.isDocument()) {
            BsonValue useOraNum = hint.asDocument().get("$useOraNum");
            return useOraNum != null && useOraNum.isNumber();

        }
        return false;
    }

    /**
     * Builds a JSON parameter for dbms_hybrid_vector.search and binds it as a single value, with
     * topN set to the stage limit. The function's result array is turned into rowid and score
     * rows, joined back to the input query and ordered best score first.
     */
    private AddStageResult addStageVectorSearch(MongoStageVectorSearch stage, int queryRef)
            throws MongoSodaException {

        // Build the JSON parameter for dbms_hybrid_vector.search
        BsonDocument payload = new BsonDocument();
        // The index name is the collection-prefixed name wrapped in double quotes, so it reaches
        // the function as a quoted identifier.
        String indexName = "\"" + MongoSodaHandler.prependCollectionName(
                handler.getCollection(), stage.getIndexName()) + "\"";
        payload.put("hybrid_index_name", new BsonString(indexName));

        BsonDocument vector = new BsonDocument();
        if (stage.hasQueryVector()) {
            StringBuilder queryVector = new StringBuilder();
            stage.appendVector(queryVector);
            vector.put("search_vector", new BsonString(queryVector.toString()));
        }
        // There is exactly one search path, converted to a path expression. search_mode and
        // aggregator are fixed to DOCUMENT and MAX.
        BsonArray path = new BsonArray(1);
        path.add(new BsonString(SQLBuilder.convertToPathExpr(stage.getPath())));
        vector.put("inpath", path);
        vector.put("search_mode", new BsonString("DOCUMENT"));
        vector.put("aggregator", new BsonString("MAX"));
        payload.put("vector", vector);

        BsonDocument returnDoc = new BsonDocument();
        BsonArray returnValues = new BsonArray(2);
        returnValues.add(new BsonString("rowid"));
        returnValues.add(new BsonString("score"));
        returnDoc.put("values", returnValues);
        returnDoc.put("topN", new BsonInt32(stage.getLimit()));
        payload.put("return", returnDoc);

        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendId(JSON_COLUMN_NAME);
        sql.append(" from (");
        sql.appendNewline(2);
        sql.append("select dbms_hybrid_vector.search(");
        appendBindVariable(payload); sql.append(") vs from dual");
        sql.appendNewline(1);
        sql.append("),");
        sql.appendNewline(1);
        // json_table exposes each result's rowid as rid, together with its score. The join keeps
        // only input rows whose rowid appears in the results.
        sql.append("json_table(vs,'$[*]' columns (rid varchar2 path '$.rowid', score number path '$.score')) r");
        sql.appendNewline(1);
        sql.append("join " );
        appendQueryNameAsId(queryRef);
        sql.append(" q on q.rowid = r.rid");
        sql.appendNewline(1);
        sql.append("order by r.score desc");

        appendEndQuery(true);

        return success();
    }

    /**
     * Lists text indexes on the collection's table from ctx_user_indexes as documents, with
     * constant status and queryable values. The displayed name drops the collection prefix; that
     * prefix is computed by prependCollectionName with an empty index name and bound for replace.
     */
    private AddStageResult addStageListSearchIndexes(MongoStageListSearchIndexes stage, int queryRef)
            throws MongoSodaException {

        String tableName = handler.getDbObjectName();

        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select json{'id' value idx_id,");
        sql.appendNewline(2);
        sql.append("'fullName' value idx_name,");
        sql.appendNewline(2);
        sql.append("'name' value replace(idx_name, ");
        appendStringBindVariable(MongoSodaHandler.prependCollectionName(handler.getCollection(), ""));
        sql.append(", ''),");
        sql.appendNewline(2);
        sql.append("'status' value 'READY',");
        sql.appendNewline(2);
        sql.append("'queryable' value true}");
        sql.appendNewline(1);
        sql.append("from ctx_user_indexes");
        sql.appendNewline(1);
        sql.append("where idx_table = ");
        // The table name, index id and index name are written as single-quoted literals rather
        // than binds. An index name filter is prefixed with the collection first, so it matches
        // the stored full name.
        sql.appendSingleQuotedString(tableName);
        String indexId = stage.getIndexId();
        if (indexId != null) {
            sql.append(" and idx_id = ");
            sql.appendSingleQuotedString(indexId);
        }
        String indexName = stage.getIndexName();
        if (indexName != null) {
            indexName = MongoSodaHandler.prependCollectionName(handler.getCollection(), indexName);
            sql.append(" and idx_name = ");
            sql.appendSingleQuotedString(indexName);
        }

        appendEndQuery(true);

        return success();
    }

    /**
     * Writes the path literal and binds the text query. Terms are joined with ' or ', or with '
     * and ' when matchCriteria is 'all', and each is wrapped in Fuzzy(...) when fuzzy. Terms red
     * and blue, fuzzy with 'all', give 'Fuzzy(red) and Fuzzy(blue)'. At least one term is
     * required, because terms[0] is read without a check.
     */
    private void addSQLTextContainsClause(
            MongoStageSearch.SearchTextOp textOp) throws MongoSodaException {
        final String[] terms = textOp.getQueryTerms();
        final String[] paths = textOp.getPaths();
        sql.appendPathAsLiteral(paths);
        sql.append(" , ");
        StringBuilder queryString = new StringBuilder();
        if(textOp.isFuzzy()){
            queryString.append("Fuzzy(");
        }
        queryString.append(terms[0]);
        if(textOp.isFuzzy()){
            queryString.append(")");
        }
        if (terms.length > 1) {
            String connector = " or ";
            if (textOp.getMatchCriteria().equals("all")) {
                connector = " and ";
            }
            for (int i = 1; i < terms.length; ++i) {
                queryString.append(connector);
                if(textOp.isFuzzy()){
                    queryString.append("Fuzzy(");
                }
                queryString.append(terms[i]);
                if(textOp.isFuzzy()){
                    queryString.append(")");
                }
            }
        }
        appendStringBindVariable(queryString.toString());
    }

    /**
     * Filters the input with json_textcontains and orders by the relevance score labelled 1. A
     * stage with no text operator writes no query and still reports success.
     */
    private AddStageResult addStageSearch(MongoStageSearch stage, int queryRef)
            throws MongoSodaException {
        MongoStageSearch.SearchTextOp textOp = null;
        if(stage.getSearchTextOp() != null){
            textOp = stage.getSearchTextOp();
            appendBeginQuery();
            sql.appendNewline(1);
            sql.append("select ");
            sql.appendId(JSON_COLUMN_NAME);
            appendFromClause(1, queryRef);
            sql.append(" where json_textcontains(");
            sql.appendId(JSON_COLUMN_NAME);
            sql.append(
                    ", ");
            addSQLTextContainsClause(textOp);
            sql.append(
                    ", 1) order by score(1) desc ");
            appendEndQuery(true);
        }
        return success();
    }

    /**
     * Emits one document of the form {field: count}, with the field name bound as the key.
     * count(*) without group by always yields one row, so the having clause turns an empty input
     * into no rows instead of {field: 0}.
     */
    private AddStageResult addStageCount(MongoStageCount stage, int queryRef) throws MongoSodaException {
        appendBeginQuery();
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        sql.append("json { ");
        appendStringBindVariable(stage.getField());
        sql.append(" value count(*) ");
        sql.append("}");
        sql.append(" ");

        appendFromClause(-1, queryRef);
        // Do not select a row when the input is empty.
        sql.append(" having count(*) > 0");

        appendEndQuery(false);

        return success();
    }

    private AddStageResult addStageLimit(MongoStageLimit stage, int queryRef) throws MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint(), queryRef);
        long limit = stage.getLimit();
        // The limit is written as a long literal, so a limit of 5 becomes 'fetch first 5 rows
        // only'.
        sql.append(" fetch first " + Long.toString(limit) + " rows only");
        appendEndQuery(true);
        return success();
    }

    private AddStageResult addStageSkip(MongoStageSkip stage, int queryRef) throws MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint(), queryRef);
        long skip = stage.getSkip();
        // The skip is written as a long literal, so a skip of 10 becomes 'offset 10 rows'.
        sql.append(" offset " + Long.toString(skip) + " rows");
        appendEndQuery(true);
        return success();
    }

    private AddStageResult addStageSort(MongoStageSort stage, int queryRef) throws BsonInvalidOperationException, MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint(), queryRef);
        BsonValue sortSpec = stage.getSortSpec();
        // combineFilterSort folds the sort spec into a filter document, which
        // appendWhereAndOrderBy renders as an order by. Null ordering follows the handler's
        // setting for this stage's hint.
        BsonDocument filter = MongoCmdDml.combineFilterSort(null, (BsonDocument) sortSpec, null, true);
        appendWhereAndOrderBy(filter, 1, JSON_COLUMN_NAME,
                handler.isReverseOrderByNullOrder(stage.getHint()));
        appendEndQuery(true);
        return success();
    }

    private AddStageResult addStageSample(MongoStageSample stage, int queryRef) throws MongoSodaException {
        appendBeginQuery();

        BigDecimal probability = stage.getProbability();
        BsonValue size = stage.getSize();
        // With a probability, the input is read through the SQL sample clause using that value.
        // Otherwise rows are ordered by dbms_random.value and cut to the bound size with rownum,
        // and no cut is applied when the size is positive infinity.
        if (probability != null) {
            sql.appendNewline(1);
            sql.append("select ");
            sql.appendId(JSON_COLUMN_NAME);
            sql.append(" from ");
            appendQueryNameAsId(queryRef);
            sql.append(" sample(").append(probability).append(")");
            sql.appendNewline(-1);
            sql.append(")");
        } else {
            sql.appendNewline(1);
            sql.append("select ");
            sql.appendId(JSON_COLUMN_NAME);
            sql.append(" from (");
            sql.appendNewline(2);
            sql.append("select ");
            sql.appendId(JSON_COLUMN_NAME);
            appendFromClause(2, queryRef);
            sql.appendNewline(2);
            sql.append("order by dbms_random.value");
            sql.appendNewline(1);
            sql.append(")");
            if (!stage.isPositiveInfinite()) {
                sql.append(" where rownum <= ");
                appendBindVariable(size);
            }
            sql.appendNewline(-1);
            sql.append(")");
        }

        return success();
    }

    private AddStageResult addStageMatch(MongoStageMatch stage, int queryRef) throws MongoSodaException {
        appendBeginQuery();
        appendSelectFrom(1, stage.getHint(), queryRef);
        // Rewrites the $match filter for this collection's layout, duality-view status, database
        // version and compatibility setting. It is then rendered as a where clause over the JSON
        // column.
        FilterRewriteOptions options = new FilterRewriteOptions.Builder()
                .idRewrite(doIdRewrites(handler))
                .isDualityView(handler.isCollectionDualityViewBased())
                .dbMajorVersion(handler.getDbMajorVersion())
                .compatible(handler.getCompatible())
                .writer(handler.getRequestLog())
                .build();
        BsonDocument bFilter = MongoSodaFilter.rewrite(stage.getFilter(), options);
        appendWhereAndOrderBy(bFilter, 1, JSON_COLUMN_NAME, false);
        appendEndQuery(true);
        return success();
    }

    /**
     * _id rewrites apply only when the collection exists, the previous output still carries _id
     * (prevHasId), keys are VARCHAR2 and key assignment is EMBEDDED_OID. Any other combination
     * turns them off.
     */
    private boolean doIdRewrites(MongoSodaHandler handler) throws MongoSodaException {
        boolean doIdRewrites = handler.isCollectionExists()
                    && prevHasId
                    && "VARCHAR2".equals(handler.getKeyColumnType())
                    && "EMBEDDED_OID".equals(handler.getKeyAssignmentMethod());
        return doIdRewrites;
    }

    /**
     * Returns the stage linked as preceding when it is a $sort, and null otherwise. $group and
     * $bucket use it to order $first and $last.
     */
    private MongoStageSort getPreviousSortStage(PipelineStage stage) {
        return stage.getPreceding() != null
                && stage.getPreceding().getStageType() == PipelineStage.StageType.SORT
                ? (MongoStageSort) stage.getPreceding() : null;
    }

    /**
     * Opens the group input query and returns column descriptors in the order later queries rely
     * on. The order is KEY0..KEYn-1, then each accumulator's ACCi (followed in typed mode by TYPSi
     * or TYPDi), then T1..Tm, then K columns. Only KEY, non-count ACC, T and K names enter this
     * query's column list; type columns are computed later, and $count has no input column.
     */
    private List<GroupColumn> appendGroupByColumnNames(
            MongoStageGroup.MongoAccumulator[] accumulators,
            MongoStageSort sort,
            Map<Integer, BsonDocument> sortByMap,
            Map<String, Integer> sortByReference,
            int keyCount, 
            PipelineStage stage,
            MongoExpression[] expressions)
            throws MongoSodaException {
        boolean isFirstLastUsed = false;
        int tbIdx = 1;
        List<GroupColumn> cols = new ArrayList<>(4);
        sql.append('\"').append(WITHPREFIX).append(++queryCount).append("\" (");

        // append key columns
        for (int i = 0; i < keyCount; i++) {
            if (i != 0) {
                sql.append(", ");
            }
            String keyName = "KEY" + i;
            sql.appendId(keyName);
            cols.add(new GroupColumn(keyName,ColumnType.KEY, false,null));
        }

        // append accumulator columns
        for (int i = 0; i < accumulators.length; i++) {
            String accName = "ACC" + i;
            if (accumulators[i] == MongoStageGroup.MongoAccumulator.$count) {
                // Special: $count does not have any args i.e. $count:{} and does not
                // need to query the count data, and synthesize a dummy ACC column
                cols.add(new GroupColumn(accName, ColumnType.ACCUM, true, null));
            } else {
                if (accumulators[i] == MongoStageGroup.MongoAccumulator.$first || accumulators[i] == MongoStageGroup.MongoAccumulator.$last) {
                    isFirstLastUsed = true;
                }
                sql.append(", ");
                sql.append("\"").append(accName).append("\"");
                // Each distinct $top or $bottom sort field gets one T number, in first-seen order,
                // shared by all accumulators. For example, sortBy {a:1} followed by {b:-1, a:1}
                // maps a to T1 and b to T2.
                if (accumulators[i] == MongoStageGroup.MongoAccumulator.$top || accumulators[i] == MongoStageGroup.MongoAccumulator.$bottom) {
                    BsonDocument sortBy = sortByMap.get(i);
                    for (Map.Entry<String, BsonValue> entry : sortBy.entrySet()) {
                        String keyVal = entry.getKey();
                        if (!sortByReference.containsKey(keyVal)) {
                            sortByReference.put(keyVal, tbIdx++);
                        }
                    }
                }
                cols.add(new GroupColumn(accName, ColumnType.ACCUM, false, null));
                // In typed mode (is23aiOrNewer with no $useOraNum), $sum gets TYPSi and $avg and
                // the standard deviations get TYPDi, each placed right after its ACCi.
                // appendTypeValidation relies on that adjacency.
                if(is23aiOrNewer() && !isUseOraNumSet()) {
                    if(accumulators[i] == MongoStageGroup.MongoAccumulator.$sum) {
                        cols.add(new GroupColumn("TYPS" + i, ColumnType.TYPE_SUM, false,
                                 expressions[i].returnType()));
                    }
                    else if (accumulators[i] == MongoStageGroup.MongoAccumulator.$avg
                            || accumulators[i] == MongoStageGroup.MongoAccumulator.$stdDevPop
                            || accumulators[i] == MongoStageGroup.MongoAccumulator.$stdDevSamp) {
                        cols.add(new GroupColumn("TYPD" + i, ColumnType.TYPE_DIV, false,
                                                   null));

                    }
                }
            }

        }

        if (tbIdx > 1) {
            int count = 1;
            while (count < tbIdx) {
                String nameT = "T" + count++;
                sql.append(", ");
                sql.append("\"").append(nameT).append("\"");
                cols.add(new GroupColumn(nameT, ColumnType.GROUP_ORDER_KEY, false,null));
            }
        }

        // $first and $last need ordering columns: one K per key of the preceding $sort, or a
        // single K1 when there is no preceding $sort.
        if (isFirstLastUsed) {
            if (sort != null) {
                int size = sort.getSpecSize();
                for (int i = 0; i < size; i++) {
                    String nameK = "K" + (i + 1);
                    sql.append(", \"").append(nameK).append("\"");
                    cols.add(new GroupColumn(nameK, ColumnType.GROUP_ORDER_KEY, false,null));
                }
            } else {
                sql.append(", \"K1\"");
                cols.add(new GroupColumn("K1", ColumnType.GROUP_ORDER_KEY, false,null));
            }
        }

        // Example in typed mode, with one key, no preceding $sort and accumulators $sum, $count,
        // $first: the column list is KEY0, ACC0, ACC2, K1, and the descriptors are KEY0, ACC0,
        // TYPS0, ACC1 (count), ACC2, K1.
        sql.append(") as (");
        sql.appendNewline(1);
        return cols;
    }

    /**
     * Selects one T column per distinct $top or $bottom sort field, in map insertion order, so the
     * numbers line up with the T names in the column list. Missing fields become JSON null through
     * coalesce, and every value is returned in its raw comparison form for ranking.
     */
    private void appendSortByReference(Map<String, Integer> sortByReference) throws MongoSodaException {
        int count = 0;
        sql.append(",");
        for (Map.Entry<String, Integer> sortBy : sortByReference.entrySet()) {
            final String sortKey = sortBy.getKey();
            final int referenceNum = sortBy.getValue();
            MongoExpression expr = new MongoPathExpr("$" + sortKey);
            sql.appendNewline(2);
            sql.append("json_value(");
            sql.appendNewline(3);
            sql.append("coalesce(");
            sql.appendNewline(4);
            appendExpression(expr, -1, false);
            sql.append(",");
            sql.appendNewline(4);
            sql.append("json('null')");
            sql.appendNewline(3);
            sql.append("),");
            sql.appendNewline(3);
            sql.append("'$' returning any ora_rawcompare");
            sql.appendNewline(2);
            sql.append(") T").append(referenceNum);
            count++;
            if (count != sortByReference.size()) {
                sql.append(",");
            }
        }
    }

    /**
     * Selects the K ordering columns for $first and $last and returns their directions,
     * index-aligned with K1..Kn. A sort value of 1 gives asc, any other value gives desc. Without
     * a preceding $sort, K1 is rownum and null is returned, so $first and $last follow input row
     * order.
     */
    private String[] appendFirstLastOrder(boolean isFirstLastUsed, MongoStageSort sort) throws MongoSodaException {
        String[] sortDirections = null;
        if (isFirstLastUsed) {

            sql.append(",");
            if (sort != null) {
                BsonDocument sortSpec = sort.getSortSpec();
                sortDirections = new String[sortSpec.size()];
                int i = 0;
                for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
                    final String sortKey = entry.getKey();
                    final int sortDir = BsonJsonUtils.asNumber(sortSpec.get(sortKey)).intValue();
                    MongoExpression expr = new MongoPathExpr("$" + sortKey);
                    if (sortDir == 1) {
                        sortDirections[i] = "asc";
                    } else {
                        sortDirections[i] = "desc";
                    }
                    sql.appendNewline(2);
                    sql.append("json_value(");
                    sql.appendNewline(3);
                    appendExpression(expr, -1, false);
                    sql.append(", '$' returning any ora_rawcompare");
                    sql.appendNewline(2);
                    sql.append(") K").append(++i);
                    if (i != sortSpec.size()) {
                        sql.append(",");
                    }
                }
            } else {
                sql.appendNewline(2);
                sql.append("rownum K1");
            }
        }
        return sortDirections;
    }

    /**
     * Writes one select item of the typing query. TYPE_SUM classifies the ACC column just before
     * it (int 1, long 2, decimal 3, other numbers 4, anything else 0), or writes the constant 1
     * when the expression is statically a single int32. TYPE_DIV gives 2 for decimal and 1
     * otherwise. Other columns pass through by name.
     */
    private void appendTypeValidation(GroupColumn col, List<GroupColumn> cols, int idx) throws MongoSodaException {
        if(col.colType() == ColumnType.TYPE_SUM) {
            if(col.stype.item() == MongoExpression.ItemType.INT32 &&
               col.stype.qty() == MongoExpression.Quantifier.ONE) {
                sql.append("1 ");
                return;
            }
            String colName = cols.get(idx-1).name();
            sql.appendNewline(2);
            sql.append("case ");
            sql.appendNewline(3);

            sql.append("when json_exists(");
            sql.appendId(colName);
            sql.append(", '$?(@.type2() == \"int\")') then 1");
            sql.appendNewline(3);

            sql.append("when json_exists(");
            sql.appendId(colName);
            sql.append(", '$?(@.type2() == \"long\")') then 2");
            sql.appendNewline(3);

            sql.append("when json_exists(");
            sql.appendId(colName);
            sql.append(", '$?(@.type2() in (\"float\",\"number\",\"double\"))') then 4");
            sql.appendNewline(3);

            sql.append("when json_exists(");
            sql.appendId(colName);
            sql.append(", '$?(@.type2() == \"decimal\")') then 3");
            sql.appendNewline(3);

            sql.append("else 0");
            sql.appendNewline(2);
            sql.append("end");
        } else if(col.colType() == ColumnType.TYPE_DIV) {
            String colName = cols.get(idx-1).name();
            sql.appendNewline(2);
            sql.append("case ");
            sql.append("when json_exists(");
            sql.appendId(colName);
            sql.append(", '$?(@.type2() == \"decimal\")') then 2");
            sql.appendNewline(3);
            sql.append("else 1");
            sql.appendNewline(2);
            sql.append("end");
        } else {
            sql.appendId(col.name());
        }
    }

    /**
     * Writes the value of one accumulator member in the final document. In typed mode, the
     * per-group maximum of the type code picks the output type; otherwise the raw ACC value is
     * written.
     */
    private void appendAccumulatorValue(MongoStageGroup.MongoAccumulator accum, int idx) throws MongoSodaException {
        if(is23aiOrNewer() && !isUseOraNumSet()) {
            String acc = "\"ACC" + idx + "\"";
            switch(accum) {
                // $count becomes int when it fits in 32 bits, long when it fits in 64 bits, and
                // double otherwise.
                case $count:
                    sql.append(" value case");
                    sql.appendNewline(3);
                    sql.append("when ").append(acc).append(" <= 2147483647 then");
                    sql.appendNewline(4);
                    sql.append("json_scalar(").append(acc).append(" as int)");
                    sql.appendNewline(3);
                    sql.append("when ").append(acc).append(" <= 9223372036854775807 then");
                    sql.appendNewline(4);
                    sql.append("json_scalar(").append(acc).append(" as long)");
                    sql.appendNewline(3);
                    sql.append("else");
                    sql.appendNewline(4);
                    sql.append("json_scalar(to_binary_double(").append(acc).append("))");
                    sql.appendNewline(3);
                    sql.append("end");
                    break;
                // Averages and standard deviations become decimal when any input in the group was
                // decimal (TYPD 2), and double otherwise.
                case $avg:
                case $stdDevPop:
                case $stdDevSamp:
                {
                     String typ = "\"TYPD" + idx + "\"";
                     sql.append(" value case");
                     sql.appendNewline(3);
                     sql.append("when ").append(typ).append(" = 2 then");
                     sql.appendNewline(4);
                     sql.append("json_scalar(").append(acc).append(" as decimal)");
                     sql.appendNewline(3);
                     sql.append("when ").append(typ).append(" = 3 then");
                     sql.appendNewline(4);
                     sql.append("json_scalar(to_binary_double(").append(acc).append("))");
                     sql.appendNewline(3);
                     sql.append("else");
                     sql.appendNewline(4);
                     sql.append("json_scalar(to_binary_double(").append(acc).append("))");
                     sql.appendNewline(3);
                     sql.append("end");
                     break;
                }
                // $sum keeps the widest input type while the total fits. A TYPS of 1 with a total
                // of 3000000000 exceeds 2147483647 and becomes long, TYPS 3 gives decimal, and
                // TYPS 4 (a float, number or double input) gives double.
                case $sum:
                {
                     String typ = "\"TYPS" + idx + "\"";
                     sql.append(" value case");
                     sql.appendNewline(3);
                     sql.append("when ").append(typ).append(" <= 1 and ").append(acc).append(" <= 2147483647 then");
                     sql.appendNewline(4);
                     sql.append("json_scalar(").append(acc).append(" as int)");
                     sql.appendNewline(3);
                     sql.append("when ").append(typ).append(" <= 2 and ").append(acc).append(" <= 9223372036854775807 then");
                     sql.appendNewline(4);
                     sql.append("json_scalar(").append(acc).append(" as long)");
                     sql.appendNewline(3);
                     sql.append("when ").append(typ).append(" <= 3 then");
                     sql.appendNewline(4);
                     sql.append("json_scalar(").append(acc).append(" as decimal)");
                     sql.appendNewline(3);
                     sql.append("else");
                     sql.appendNewline(4);
                     sql.append("json_scalar(to_binary_double(").append(acc).append("))");
                     sql.appendNewline(3);
                     sql.append("end");
                     break;
                }
                default: sql.append(" value ").append(acc);
            }
        } else {
            sql.append(" value \"ACC").append(idx).append("\"");
        }
    }

    /**
     * Adds the typing query between the group input query and the group query. It has the same
     * column names minus $count columns and computes TYPS and TYPD items from the input query just
     * ended, which after the increment here is queryCount-1.
     */
    private void appendColumnsAndTypes(List<GroupColumn> cols) throws MongoSodaException {
        sql.append(",");
        sql.appendNewline(0);
        sql.append('\"').append(WITHPREFIX).append(++queryCount).append("\" (");
        // first append the column names for the new look
        int idxCountAcc = 0;
        for(int i=0;i<cols.size();i++) {
              GroupColumn col = cols.get(i);
              if(!col.isCount()) {
                   if(idxCountAcc > 0)
                      sql.append(", ");
                   sql.appendId(col.name());
                   idxCountAcc++;
              }
        }
        sql.append(") as (");
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendNewline(2);
        // append columns to check specified data type against int or decimal datatype
        idxCountAcc = 0;
        for(int i=0;i<cols.size();i++) {
              GroupColumn col = cols.get(i);
              if(col.isCount()) continue;
              if(idxCountAcc > 0) sql.append(", ");
              appendTypeValidation(col, cols, i);
              idxCountAcc++;
        }
        appendFromClause(1, queryCount-1);
        appendEndQuery(true);
    }

    /**
     * Column roles: KEY and ACCUM carry data, and TYPE_SUM and TYPE_DIV carry numeric type codes.
     * GROUP_ORDER_KEY marks the T and K ordering columns, which are read only inside keep clauses
     * and are left out of the group query's output.
     */
    public static enum ColumnType {
         KEY, ACCUM, TYPE_SUM, TYPE_DIV, GROUP_ORDER_KEY
    };

    /**
     * isCount marks a $count column, which exists only from the group query onward. stype is the
     * static type of a $sum input, used for the constant int32 shortcut, and is null for other
     * columns.
     */
    public static record GroupColumn(String name, ColumnType colType, boolean isCount,
                  MongoExpression.ExpressionStaticType stype) {
         boolean isTypeColumn() { return colType == ColumnType.TYPE_DIV || colType == ColumnType.TYPE_SUM; }
    };

    /**
     * Finishes the group input query, adds the typing query when any type column exists, writes
     * the group query, and opens the final query that shapes output documents. The caller ends
     * that last query. fields, accumulators and expressions are index-aligned.
     */
    private AddStageResult appendGroupByExpressions(String[] fields, MongoStageGroup.MongoAccumulator[] accumulators,
                                           MongoExpression[] expressions, PipelineStage stage,
                                           MongoStageSort sort, int queryRef,
                                           Map<Integer, BsonDocument> sortByMap,
                                           Map<String, Integer> sortByReference,
                                           LinkedHashMap<String,MongoExpression> keys,
                                           boolean isView,
                                           List<GroupColumn> cols) 
                                      throws MongoSodaException {
        boolean isFirstLastUsed = false;
        for (int i = 0; i < fields.length; i++) {
            if (accumulators[i] != MongoStageGroup.MongoAccumulator.$count) {
                if (accumulators[i] == MongoStageGroup.MongoAccumulator.$first || accumulators[i] == MongoStageGroup.MongoAccumulator.$last) {
                    isFirstLastUsed = true;
                }
                sql.append(", ");
                // Each non-count accumulator input is selected as ACCi, matching the name in the
                // column list.
                AddStageResult result = appendExpression(expressions[i], 2, false, false, true);
                if (!result.success()) {
                    return result;
                }
                sql.append(" as ").append("ACC").append(i);
            }
        }

        // T columns are selected before K columns, the same order appendGroupByColumnNames used
        // for the column list.
        if (sortByReference != null) {
            appendSortByReference(sortByReference);
        }
        String[] sortDirections = appendFirstLastOrder(isFirstLastUsed, sort);

        appendFromClause(1, queryRef);
        appendEndQuery(true);

        // append columns for specified type against int or decimal datatype
        if(cols.stream().anyMatch(c -> c.isTypeColumn())) {
            appendColumnsAndTypes(cols); 
        }

        // append group by data
        sql.append(",");
        sql.appendNewline(0);
        sql.append('\"').append(WITHPREFIX).append(++queryCount).append("\" (");
        // first append the cols for the new look
        for(int i=0;i<cols.size();i++) {
              // The group query's column list leaves out GROUP_ORDER_KEY columns. The 'i != 0'
              // separator test works because KEY0 comes first in cols and is never skipped.
              GroupColumn col = cols.get(i);
              if(col.colType() == ColumnType.GROUP_ORDER_KEY) continue;
              if(i!=0) sql.append(", ");
              sql.appendId(col.name());
        }
        sql.append(") as (");
        sql.appendNewline(1);
        sql.append("select ");

        // append the aggregated columns
        int accIt = 0;
        // accIt counts ACCUM columns, and every accumulator, $count included, contributes exactly
        // one, so accIt always equals the accumulator index.
        for(int i=0;i<cols.size();i++) {
             GroupColumn col = cols.get(i);
             if(col.colType() == ColumnType.GROUP_ORDER_KEY) continue;
             if(i > 0) sql.append(", ");
             // Type codes are combined with max, so a single long input in a group of ints gives
             // 2.
             if(col.isTypeColumn()) {
                sql.appendNewline(2);
                sql.append("max(");
                sql.appendId(col.name());
                sql.append(")");
             }
             else if(col.colType() == ColumnType.ACCUM) {
                sql.appendNewline(2);
                AddStageResult result = appendAccumulator(accumulators[accIt], accIt, 
                   sortDirections, sortByReference, sortByMap != null?sortByMap.get(accIt):null, 
                   expressions[accIt].returnType()); 
                accIt++;
                if (!result.success()) {
                   return result;
                }
             } else {
                // Key columns are selected by name because they are grouped; for views they are
                // wrapped in any_value.
                if(isView) {
                    sql.append("any_value(");
                    sql.appendId(col.name());
                    sql.append(")");
                } else {
                    sql.appendId(col.name());
                }
             }
        }
 
        appendFromClause(1, queryCount-1);
        sql.append(" group by ");
        sql.appendId("KEY0");
        // Groups by every KEY column; a single key gives only KEY0.
        for(int i=1;keys != null&&i<keys.size(); i++) {
            sql.append(", ");
            sql.appendId("KEY"+i);
        }
        appendEndQuery(true);


        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getHint()));

        // json constructor
        sql.append("json {");
        sql.appendNewline(2);

        // _id
        if(keys!=null) {
             // A compound key builds _id as an object from its names and the KEY columns in map
             // order, so keys a and b give {'a': KEY0, 'b': KEY1}. The names are escaped because
             // they are literal text in the SQL.
             sql.append("'_id' : {");
             int keyCount = 0; 
             for(Map.Entry<String,MongoExpression> entry: keys.entrySet()) {
                 if(keyCount != 0) sql.append(", ");
                 sql.append("'").append(SQLBuilder.escapeSqlStringLiteral(entry.getKey())).append("'"
                           ).append(" : ").append("\"KEY").append(keyCount++).append("\"");
             }
             sql.append("}");
        }
        else
             sql.append("'_id' : \"KEY0\"");

        // ACCx
        for (int i = 0; i < fields.length; i++) {
            sql.append(", ");
            sql.appendNewline(2);
            // Output field names are bound rather than inlined.
            appendStringBindVariable(fields[i]);
            appendAccumulatorValue(accumulators[i], i);
        }
        sql.appendNewline(1);
        sql.append("}");

        // Reads from the group query. The closing appendEndQuery is left to addStageGroup or
        // addStageBucket.
        appendFromClause(1);
        sql.appendNewline(1);

        return success();
    }

    /**
     * Translates $bucket as a group. A first query computes KEY0 from the group-by expression next
     * to the document. The shared group machinery then runs with a single key, and KEY0 is mapped
     * to its bucket's lower boundary.
     */
    private AddStageResult addStageBucket(MongoStageBucket stage, int queryRef, boolean isView) throws MongoSodaException {
        MongoExpression key = stage.getKeyExpression();
        MongoExpression[] expressions = stage.getExpressions();
        BsonArray boundaries = stage.getBoundaries();
        BsonValue defaultVal = stage.getDefault();
        String[] fields = stage.getFields();
        MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();
        Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
        Map<String, Integer> sortByReference = null;
        if (sortByMap != null) {
            sortByReference = new LinkedHashMap<String, Integer>(sortByMap.size());
        }

        MongoStageSort sort = getPreviousSortStage(stage);

        // $bucket is handled as a group by stage in SQL with special handling for boundaries and default values
        if (queryCount == 0) {
            // Group and bucket write their WITH headers directly: 'with' when they are first,
            // otherwise a comma that continues the existing list.
            sql.append("with \n");
        } else {
            sql.append(", \n");
        }
        sql.append("\"").append(WITHPREFIX).append(++queryCount).append("\" (");
        sql.appendId("KEY0");
        sql.append(", ");
        sql.appendId(JSON_COLUMN_NAME);
        sql.append(") as (");
        sql.appendNewline(1);
        sql.append("select");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        sql.appendNewline(2);

        AddStageResult result = appendExpression(key, 3, false);
        sql.appendNewline(2);
        sql.append(" as \"KEY0\", ");
        if (!result.success()) {
            return result;
        }
        sql.appendId(JSON_COLUMN_NAME);

        appendFromClause(1, queryRef);
        sql.appendNewline(-1);
        sql.append("),");
        sql.appendNewline(-1);

        List<GroupColumn> cols = appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, 1,stage,expressions);
        sql.append("select");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        sql.appendNewline(2);

        sql.append("case");
        // Each adjacent boundary pair [b_i, b_{i+1}) maps to b_i, with every value bound.
        // Boundaries [0, 10, 20] send 15 to 10 and send 20 or more to the default, or to null when
        // no default is given.
        for (int idx = 0; idx < boundaries.size() - 1; idx++) {
            sql.appendNewline(3);
            sql.append("when \"KEY0\" >= ");
            appendBindVariable(boundaries.get(idx));
            sql.append(" and \"KEY0\" < ");
            appendBindVariable(boundaries.get(idx + 1));
            sql.append(" then ");
            appendBindVariable(boundaries.get(idx));
        }

        if(defaultVal != null) {
            sql.appendNewline(3);
            sql.append("else ");
            appendBindVariable(defaultVal);
            sql.append(" ");
        }

        sql.appendNewline(2);
        sql.append("end as \"KEY0\"");

        // queryCount - 1 is the KEY0 query, because appendGroupByColumnNames already took the next
        // query number.
        result = appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryCount - 1, sortByMap, sortByReference, null, isView, cols);
        if (!result.success()) {
            return result;
        }

        appendEndQuery(true);
        return success();
    }

    /**
     * Translates $group. Key expressions become KEY columns and accumulator inputs become ACC
     * columns, then appendGroupByExpressions writes the typing, grouping and output queries.
     */
    private AddStageResult addStageGroup(MongoStageGroup stage, int queryRef, boolean isView) throws MongoSodaException {
        MongoExpression[] expressions = stage.getExpressions();
        String[] fields = stage.getFields();
        MongoStageGroup.MongoAccumulator[] accumulators = stage.getAccumulators();
        Map<Integer, BsonDocument> sortByMap = stage.getTopBottomSortBy();
        Map<String, Integer> sortByReference = null;
        if (sortByMap != null) {
            sortByReference = new LinkedHashMap<String, Integer>(sortByMap.size());
        }

        MongoStageSort sort = getPreviousSortStage(stage);

        if (queryCount == 0) {
            sql.append("with \n");
        } else {
            sql.append(", \n");
        }

        MongoExpression key = stage.getKeyExpression();
        LinkedHashMap<String, MongoExpression> keys = stage.getKeyExpressions();

        int keyCount = 0;    
        // A compound key gets one KEY column per entry; otherwise there is a single KEY0.
        List<GroupColumn> cols = appendGroupByColumnNames(accumulators, sort, sortByMap, sortByReference, keys==null?1:keys.size(),stage,expressions);

        sql.append("select");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        sql.appendNewline(2);


        // Grouping by a compound key?
        if(keys!=null) {
           // append each key as its own KEYn column; the _id document
           // for the compound key is built from them later
           for(Map.Entry<String,MongoExpression> entry: keys.entrySet()) {
               AddStageResult result = appendKeyExpression(keyCount++, entry.getValue());
               if (!result.success()) {
                 return result;
               }
           }
        } else {
           AddStageResult result = appendKeyExpression(keyCount, key);
           if (!result.success()) {
               return result;
           }
        }

        AddStageResult result = appendGroupByExpressions(fields, accumulators, expressions, stage, sort, queryRef, sortByMap, sortByReference, keys, isView, cols);
        if (!result.success()) {
            return result;
        }

        appendEndQuery(true);

        return success();
    }

    /**
     * Writes KEYn from a key expression. A single-valued expression is only parenthesized. Any
     * other is coalesced with json('null'), so documents missing the key fall into one null group.
     */
    private AddStageResult appendKeyExpression(int keyCount, MongoExpression expr) throws MongoSodaException {
        if(keyCount != 0) {
           sql.append(",");
        }
        AddStageResult result;
        // A key that is not exactly one value is coalesced with json('null')
        if (expr.returnType().qty() == MongoExpression.Quantifier.ONE) {
            sql.append("(");
            sql.appendNewline(3);
            result = appendExpression(expr, 3, false);
        } else {
            sql.append("coalesce(");
            sql.appendNewline(3);
            result = appendExpression(expr, 3, false);
            sql.append(",");
            sql.appendNewline(3);
            sql.append("json('null')");
        }
        sql.appendNewline(2);
        sql.append(") as \"KEY").append(keyCount).append("\"");
        return result;
    }

    /**
     * Writes the aggregate over column ACC<column> in the group query.
     */
    private AddStageResult appendAccumulator(MongoStageGroup.MongoAccumulator acc, int column,
                                             String[] sortDirections, Map<String, Integer> sortByReference,
                                             BsonDocument sortSpec,  MongoExpression.ExpressionStaticType returnType)
            throws MongoSodaException {
        switch (acc) {
            case $count: {
                sql.append("count(1)");
                break;
            }
            // When the input is not statically a single number, non-numbers become SQL null, so
            // avg and the standard deviations ignore them, while $sum turns them into 0. For
            // example, inputs 5, 'x' and 7 give a sum of 12 and an avg of 6.
            case $avg: {
                sql.append("avg(");
                if(returnType.isItemNumeric() && returnType.qty() == MongoExpression.Quantifier.ONE)
                    sql.appendId("ACC" + column);
                else
                    appendNullWhenNotNumber(column);
                sql.append(")");
                break;
            }
            case $stdDevPop: {
                sql.append("stddev_pop(");
                if(returnType.isItemNumeric() && returnType.qty() == MongoExpression.Quantifier.ONE)
                    sql.appendId("ACC" + column);
                else
                    appendNullWhenNotNumber(column);
                sql.append(")");
                break;
            }
            case $stdDevSamp: {
                sql.append("stddev_samp(");
                if(returnType.isItemNumeric() && returnType.qty() == MongoExpression.Quantifier.ONE)
                    sql.appendId("ACC" + column);
                else
                    appendNullWhenNotNumber(column);
                sql.append(")");
                break;
            }
            case $sum: {
                sql.append("sum(");
                if(returnType.isItemNumeric() && returnType.qty() == MongoExpression.Quantifier.ONE)
                    sql.appendId("ACC" + column);
                else
                    appendZeroWhenNotNumber(column);
                sql.append(")");
                break;
            }
            // JSON null becomes SQL null, so max and min skip it.
            case $max: {
                sql.append("max(");
                appendJsonNullToSqlNull(column);
                sql.append(")");
                break;
            }
            case $min: {
                sql.append("min(");
                appendJsonNullToSqlNull(column);
                sql.append(")");
                break;
            }
            // min or max with keep (dense_rank first or last) takes ACC from the first- or
            // last-ranked rows by the K columns. When several rows tie for that rank, min or max
            // picks among their values.
            case $last:
            case $first: {
                sql.append("(");
                sql.appendNewline(4);
                if (acc == MongoStageGroup.MongoAccumulator.$first) {
                    sql.append("min");
                } else {
                    sql.append("max");
                }
                sql.append("(\"ACC").append(column).append("\")");
                sql.append(" keep (dense_rank ");
                if (acc == MongoStageGroup.MongoAccumulator.$first) {
                    sql.append("first ");
                } else {
                    sql.append("last ");
                }

                sql.append("order by ");
                if (sortDirections == null) {
                    sql.append("K1 asc");
                } else {
                    for (int i = 0; i < sortDirections.length; i++) {
                        sql.append("K").append(i + 1).append(" ").append(sortDirections[i]);
                        if (i != sortDirections.length - 1) {
                            sql.append(", ");
                        }
                    }
                }
                sql.append(")");
                sql.appendNewline(2);
                sql.append(")");
                break;
            }
            case $push: {
                sql.append("json_arrayagg(");
                sql.append("\"ACC").append(column).append("\" returning json)");
                break;
            }
            // $top and $bottom rank by the T columns for this accumulator's own sortBy, found by
            // field name in sortByReference.
            case $top:
            case $bottom: {
                sql.append("(");
                sql.appendNewline(4);
                if (acc == MongoStageGroup.MongoAccumulator.$top) {
                    sql.append("min");
                } else {
                    sql.append("max");
                }
                sql.append("(\"ACC").append(column).append("\")");
                sql.append(" keep (dense_rank ");
                if (acc == MongoStageGroup.MongoAccumulator.$top) {
                    sql.append("first ");
                } else {
                    sql.append("last ");
                }

                sql.append("order by ");
                int i = 0;
                for (Map.Entry<String, BsonValue> entry : sortSpec.entrySet()) {
                    final String sortKey = entry.getKey();
                    final String order = BsonJsonUtils.asNumber(entry.getValue()).intValue() == 1 ? "asc" : "desc";
                    final int reference = sortByReference.get(sortKey);
                    sql.append("T").append(reference).append(" ").append(order);
                    if (++i != sortSpec.size()) {
                        sql.append(", ");
                    }
                }
                sql.append(")");
                sql.appendNewline(2);
                sql.append(")");
                break;
            }
            // $addToSet aggregates an array, then sorts it and removes duplicates, so the result
            // is in sorted order, not arrival order.
            case $addToSet: {
                sql.append("json_transform(json_arrayagg(");
                sql.append("\"ACC").append(column).append("\" returning json), sort '$' unique)");
                break;
            }
            // Unsupported accumulators return a failure result.
            default:
                return failure(MongoMessage.PSH_ACCUM_NOT_SUPPORT2.get(acc.toString()));
        }
        return success();
    }

    /**
     * Values whose JSON type is null become SQL null.
     */
    private void appendJsonNullToSqlNull(int column) {
        sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') != 'null' then \"ACC").append(column).append("\" else null end");
    }

    /**
     * Only number, double and float values pass; anything else becomes SQL null.
     */
    private void appendNullWhenNotNumber(int column) {
        sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') in ('number','double','float') then \"ACC").append(column).append("\" else null end");
    }

    /**
     * Only number, double and float values pass; anything else becomes a JSON 0, so it adds
     * nothing to a sum.
     */
    private void appendZeroWhenNotNumber(int column) {
        sql.append("case when json_value(\"ACC").append(column).append("\",'$.type()') in ('number','double','float') then \"ACC").append(column).append("\" else json_scalar(0) end");
    }

    /**
     * Writes a string either as a placeholder with a binder or, when binds are off, as OSON hex
     * that json_value decodes back to varchar2. Either way the string reaches the SQL text only as
     * a placeholder or as hex digits.
     */
    private void appendStringBindVariable(final String value) throws MongoSodaException {
        if (allowBinds) {
            sql.append("?");
        } else {
            OracleJsonValue bind = convertBsonValueToOsonValue(new BsonString(value), handler);
            String hex = getOsonHex(bind);
            sql.append("json_value(json(hextoraw('").append(hex).append("')), '$' returning varchar2)");
        }
        if (allowBinds) {
            // A binder receives the last parameter index used and returns the one it used: called
            // with 3, it sets parameter 4 and returns 4.
            bindValues.add(new StatementBinder() {
                @Override
                public int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler) throws SQLException {
                    index = index + 1;
                    stmt.setString(index, value);
                    return index;
                }
            });
        }
    }

    /**
     * Runs each sub-pipeline against the same input and combines the results into one document.
     * queryRef is saved before any branch runs and passed to the first stage of each chain, so
     * every branch reads the facet input rather than the previous branch's output. objectNames and
     * pipelines are index-aligned.
     */
    private AddStageResult addStageFacet(MongoStageFacet stage, boolean isView) throws MongoSodaException {
        final List<String> queryRefs = new ArrayList<>();
        List<PipelineStage> pipelines = stage.getPipelines();
        List<String> objectNames = stage.getObjectNames();
        // Pipelines in a facet stage are isolated from each other
        int queryRef = queryCount;
        for (int i = 0; i < pipelines.size(); i++) {
            PipelineStage pipeline = pipelines.get(i);
            for (int j = 0; pipeline != null; pipeline = pipeline.getPreceding(), j++) {
                AddStageResult result =
                        j == 0 ? addStage(pipeline, queryRef, isView) : addStage(pipeline);
                if (!result.success()) {
                    return result;
                }
            }
            // Records the name of the last query written by this branch, which holds the branch's
            // result.
            queryRefs.add(WITHPREFIX + queryCount);
        }

        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        sql.appendNewline(2);
        // One row from dual: each named key holds its branch's rows aggregated into an array in
        // rownum order.
        sql.append("json_object(");
        for (int i = 0; i < objectNames.size(); i++) {
            sql.appendNewline(3);
            sql.append("key ");
            appendStringBindVariable(objectNames.get(i));
            sql.append(" value(");
            sql.appendNewline(4);
            sql.append("select json_arrayagg(" + JSON_COLUMN_NAME + " order by rownum returning json) from "+queryRefs.get(i));
            sql.appendNewline(3);
            sql.append(")");
            if (i != objectNames.size() - 1) {
                sql.append(",");
            }
        }
        sql.appendNewline(2);
        sql.append("returning json)");
        sql.appendNewline(1);
        sql.append("from dual");
        appendEndQuery(true);

        return success();
    }

    /**
     * Appends the rows of another collection, or of a $documents source, transformed by the
     * sub-pipeline, to the input rows. The handler is pointed at the other collection only to test
     * that it exists and read its table name, then set back.
     */
    private AddStageResult addStageUnionWith(MongoStageUnionWith stage, int queryRef)
            throws MongoSodaException {
        PipelineStage pipeline = stage.getPipeline();
        PipelineStage docStage = null;
        String collection = stage.getCollection();
        String currColl = handler.getCollection();
        String tableName = null;
        int queryRefUnion = queryRef;

        boolean collectionExists = handler.setCollection(collection, null); // Test existence only
        boolean isDocStage = false;

        // A leading $documents stage becomes the sub-chain's source, and the sub-pipeline
        // continues with the stage after it.
        if (pipeline != null && pipeline.getStageType() == PipelineStage.StageType.DOCUMENTS) {
            isDocStage = true;
            docStage = pipeline;
            pipeline = pipeline.getPreceding();
        }

        if (collectionExists) {
            tableName = handler.getDbObjectName();
        }
        handler.setCollection(currColl, null); // restore handler

        // The other collection's table is read directly by its quoted name.
        if (collectionExists && !isDocStage) {
            appendBeginQuery();
            sql.appendNewline(1);
            sql.append("select ");
            sql.appendHint(handler.getOracleHint(stage.getHint()));
            sql.append("\"").append(JSON_COLUMN_NAME).append("\"");
            sql.append(" from ");
            sql.append("\"").append(tableName).append("\"");
            sql.appendNewline(-1);
            appendEndQuery(false);
        } else if (isDocStage) {
            setDocumentsCollection((MongoStageDocuments)docStage, true);
        }

        // The remaining sub-pipeline stages are added on top of the sub-chain source.
        if (collectionExists || isDocStage) {
            for (; pipeline != null; pipeline = pipeline.getPreceding()) {
                AddStageResult result = addStage(pipeline);
                if (!result.success()) {
                    return result;
                }
            }
        }

        appendBeginQuery();
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        sql.append("\"").append(JSON_COLUMN_NAME).append("\"");

        appendFromClause(1);
        
        // The final query joins the sub-chain's rows and the input query's rows with union all, so
        // duplicates are kept. With neither a collection nor $documents, no union is appended.
        if (collectionExists || isDocStage) {
            sql.appendNewline(1);
            sql.append("union all ");
            sql.appendNewline(1);
            sql.append("select ").append("\"").append(JSON_COLUMN_NAME).append("\"").append(" from ");
            appendQueryNameAsId(queryRefUnion);
        } 
        sql.appendNewline(-1);
        appendEndQuery(false);

        return success();
    }

    /**
     * Expands the array at path into one row per element. Without includeArrayIndex a single JSON
     * column results. With it a POSITION column is added, and a second query writes that position
     * into the document.
     */
    private AddStageResult addStageUnwind(MongoStageUnwind stage, int queryRef) throws MongoSodaException {
        String[] path = stage.getPath();
        String includeArrayIndex = stage.getIncludeArrayIndex();
        if (includeArrayIndex == null || includeArrayIndex.isEmpty()) {
            appendBeginQuery();
            sql.appendNewline(1);
            sql.append("select jt.");
            sql.appendId(JSON_COLUMN_NAME);
        } else {
            appendBeginQuery(JSON_COLUMN_NAME, "POSITION");
            sql.appendNewline(1);
            sql.append("select jt.");
            sql.appendId(JSON_COLUMN_NAME);
            // for ordinality counts from 1, so position-1 gives 0-based indexes: [a, b, c] yields
            // 0, 1 and 2.
            sql.append(", jt.position-1");
        }
        
        appendFromClause(1, queryRef);

        sql.append(", json_expand_array(q.");
        sql.appendId(JSON_COLUMN_NAME);
        sql.append(", '");
        sql.appendPathInLiteral(path);
        sql.append("[*]'");
        // The ignore and null options are added only when preserveNullAndEmptyArrays is set.
        if (stage.getPreserveNullAndEmptyArrays()) {
            sql.append(" ignore on missing ignore on empty null on null");
        }
        sql.append(" columns(");
        sql.appendId(JSON_COLUMN_NAME);
        sql.append(" json path '$'");
        if (includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
            sql.append(", position for ordinality");
        }
        sql.append(")) jt");

        appendEndQuery(true);

        if(includeArrayIndex != null && !includeArrayIndex.isEmpty()) {
            appendBeginQuery();
            sql.appendNewline(1);
            sql.append("select json_transform(");
            sql.appendId(JSON_COLUMN_NAME);
            sql.append(", set '$.");
            // The index field name is escaped because it sits inside the single-quoted path
            // literal.
            sql.append(SQLBuilder.escapeSqlStringLiteral(includeArrayIndex)).append("' = ");
            sql.append("\"POSITION\")");
 
            appendFromClause(1);

            appendEndQuery(true);
        }

        return success();
    }

    /**
     * Translates $lookup. A sub-chain reads the from collection, the pushable sub-pipeline stages
     * run on it, and a final query assigns the as array of matches to each input document. The
     * handler's collection is switched to from and set back to the input collection afterwards.
     */
    private AddStageResult addStageLookup(MongoStageLookup stage, int queryRef) throws MongoSodaException {
        int lhs = queryRef;

        String from = stage.getFrom();
        String lhsCollection = handler.getCollection();
        selectFromCollection(from, stage.getHint());

        PipelineStage pipeline = stage.getPipeline();
        MongoStageLookup nestedLookup = null;

        // Only a leading run of pushable stages is accepted. nestedLookup ends up set only when
        // the last pushed stage is a $lookup.
        for ( ; pipeline != null && canPushBeforeLookup(stage, pipeline); pipeline = pipeline.getPreceding()) {
            if (pipeline.getStageType() == PipelineStage.StageType.LOOKUP) {
                nestedLookup = (MongoStageLookup) pipeline;
            } else {
                nestedLookup = null;
            }
            AddStageResult result = addStage(pipeline);
            if (! result.success()) {
                return result;
            }
        }

        // Any stage left after the pushable run makes the lookup invalid.
        if (pipeline != null) {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_STG_LOOKUP);
        }

        handler.setCollection(lhsCollection, null); // Restore handler
        int rhs = queryCount;

        // Select stage for full $lookup
        appendBeginQuery(JSON_COLUMN_NAME, "SOURCE");
        // The query has two columns: the transformed document, and as SOURCE the input document
        // before the as field was assigned. A lookup that contains this one as a sub-stage matches
        // against SOURCE.
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        sql.append("json_transform(").append(SUBQUERY_ALIAS).append(".");
        sql.appendId(JSON_COLUMN_NAME);
        sql.append(",");
        sql.appendNewline(2);
        sql.append("assign ");
        sql.appendPathAsLiteral(stage.getAs());
        sql.append(" = json [");
        sql.appendNewline(3);

        // if this is nested, the key lookup references the SOURCE column
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getJoinHint()));
        sql.append("f.");
        sql.appendId(JSON_COLUMN_NAME);
        sql.appendNewline(3);
        sql.append("from ");
        appendQueryNameAsId(rhs);
        sql.append(" f ");
        sql.appendNewline(3);

        String[] foreignField = stage.getForeignField();
        String[] localField = stage.getLocalField();
        // With localField, a foreign document matches when its foreignField equals the input's
        // localField value, passed in as $x. Without localField, every row of the sub-chain goes
        // into each document's array.
        if (localField != null) {
            sql.append("where ");
            sql.appendNewline(4);
            sql.append("json_exists(f.");
            // When the last pushed stage was itself a $lookup, its SOURCE column holds the foreign
            // document before that inner as field was added, so matching reads SOURCE.
            if (nestedLookup != null) {
                sql.appendId("SOURCE");
            } else {
                sql.appendId(JSON_COLUMN_NAME);
            }
            sql.append(
                    ", '");
            sql.append("$?(@");
            sql.appendPathIdentifiers(foreignField);
            sql.append(" == $x)' passing");
            sql.appendNewline(5);
            sql.append("json_query(q.");
            sql.appendId(JSON_COLUMN_NAME);
            sql.append(
                    ", '$");
            sql.appendPathIdentifiers(localField);
            sql.append("' error on error disallow array) as \"x\" type(strict)");
            sql.appendNewline(4);
            sql.append(")");
        }
        sql.appendNewline(2);
        sql.append("]");
        sql.appendNewline(2);
        sql.append("type(strict)");
        sql.appendNewline(1);
        sql.append(")"); // json_transform()
        sql.append(",").append(SUBQUERY_ALIAS).append(".");
        sql.appendId(JSON_COLUMN_NAME);
        appendFromClause(1, lhs);
        appendEndQuery(true);

        return success();
    }

    /**
     * $match and $sort can always run inside the foreign sub-chain. $project and $lookup can run
     * there only when they do not touch the join field.
     */
    private boolean canPushBeforeLookup(MongoStageLookup stage, PipelineStage pipeline) {
        switch (pipeline.getStageType()) {
            case MATCH: {
                return true;
            }
            case SORT: {
                return true;
            }
            case PROJECT: {
                return !conflicts(stage, (MongoStageProject)pipeline);
            }
            case LOOKUP: {
                return !conflicts(stage, (MongoStageLookup)pipeline);
            }
            default:break;
        }
        return false;
    }

    /**
     * Decides whether a $project affects the lookup's foreign join field. Only the first element
     * of the foreignField path is compared.
     */
    private boolean conflicts(MongoStageLookup lookup, MongoStageProject project) {
        // A lookup with only a pipeline joins on no field, so no projection conflicts with it.
        if (lookup.getForeignField() == null) {
            return false;
        }
        String foreignField = lookup.getForeignField()[0];

        switch (project.getMode()) {
            case EXCLUDE: {
                if (foreignField.equals("_id")) {
                    return project.removeKey();
                }
                MongoObjectExpr obj = project.getProjection();
                for (String k : obj.getKeys()) {
                    if (k.equals(foreignField)) {
                        return true;
                    }
                }
                return false;
            }
            // An included field counts as no conflict only for a literal boolean true. {price: 1}
            // on foreign field price is a conflict because 1 is a number, not a boolean.
            case INCLUDE: {
                // No conflict only if the foreign field is included with boolean true
                if (foreignField.equals("_id")) {
                    return project.removeKey();
                }
                MongoObjectExpr obj = project.getProjection();
                for (String k : obj.getKeys()) {
                    if (k.equals(foreignField)) {
                        MongoExpression v = obj.getExpression(k);
                        if (v.getExpressionType() == MongoExpression.ExpressionType.LITERAL) {
                            MongoLiteralOp literal = (MongoLiteralOp) v;
                            BsonValue value = literal.getValue();
                            if (value.getBsonType() == BsonType.BOOLEAN) {
                                BsonBoolean bool = (BsonBoolean) value;
                                if (bool.getValue()) {
                                    return false;
                                }
                            }
                        }
                    }
                }
                return true;
            }
            // Any other projection mode is treated as a conflict.
            default: return true;
        }
    }

    /**
     * A nested $lookup conflicts when the first element of its as path is null, or equals the
     * first element of the parent's foreignField. In that case its assignment would replace the
     * field the parent joins on.
     */
    private boolean conflicts(MongoStageLookup parent, MongoStageLookup child) {
        String as = child.getAs()[0];
        return as == null || parent.getForeignField() != null && as.equals(parent.getForeignField()[0]);
    }
}
