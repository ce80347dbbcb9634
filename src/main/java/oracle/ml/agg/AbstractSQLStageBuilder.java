package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleType;
import oracle.json.common.DocumentCodec;
import oracle.json.parser.AndORTree;
import oracle.json.parser.QueryException;
import oracle.json.util.ByteArray;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.MongoSodaManager;
import oracle.ml.agg.expr.MongoArrayOp;
import oracle.ml.agg.expr.MongoDatePartsOp;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionStaticType;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;
import oracle.ml.agg.expr.MongoLetOp;
import oracle.ml.agg.expr.MongoLiteralOp;
import oracle.ml.agg.expr.MongoNumeric1Op;
import oracle.ml.agg.expr.MongoNumericOp;
import oracle.ml.agg.expr.MongoObjectExpr;
import oracle.ml.agg.expr.MongoPathExpr;
import oracle.ml.agg.expr.MongoSetFieldOp;
import oracle.ml.agg.expr.MongoSortArrayOp;
import oracle.ml.agg.expr.MongoSwitchOp;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Base of the builders that turn a pipeline into one SQL statement: a chain of named WITH queries
 * ("Q1", "Q2", ...) that each read an earlier one, the binders of its '?' placeholders in text
 * order, and the translation of aggregation expressions into SQL/JSON (appendExpression).
 */
public abstract class AbstractSQLStageBuilder {

    /** The JSON document column of every generated query. */
    protected static final String JSON_COLUMN_NAME = "DATA";
    /** The key column of the first query, which reads the collection table. */
    protected static final String ID_COLUMN_NAME = "ID";
    /** The key column of a collection table. */
    protected static final String RESID_COLUMN_NAME = "RESID";
    /** Prefix of the generated query names; they are written both quoted and unquoted. */
    protected static final String WITHPREFIX = "Q";
    /** Alias of the query a stage reads from (appendFromClause). */
    protected static final String SUBQUERY_ALIAS = "q";

    /**
     * The "truthy" test of an aggregation value as an SQL/JSON path filter: everything except
     * null, false and zero. Values of different types never compare, hence the type tests.
     */
    private static final String TRUTHY = "@.type() != \"null\" && @.type() != \"boolean\""
            + " && @.type() != \"number\" && @.type() != \"double\" && @.type() != \"float\""
            + " || @ == true || @ != 0";

    /**
     * PARTS and ISO_PARTS line up index by index with PART_NAMES and ISO_PART_NAMES. $dateToParts
     * uses PARTS.length for both, so all four arrays must keep seven entries.
     */
    private static final ExpressionType[] PARTS = {ExpressionType.YEAR, ExpressionType.MONTH,
        ExpressionType.DAY_OF_MONTH, ExpressionType.HOUR, ExpressionType.MINUTE,
        ExpressionType.SECOND, ExpressionType.MILLISECOND};
    private static final ExpressionType[] ISO_PARTS = {ExpressionType.ISO_WEEK_YEAR,
        ExpressionType.ISO_WEEK, ExpressionType.ISO_DAY_OF_WEEK, ExpressionType.HOUR,
        ExpressionType.MINUTE, ExpressionType.SECOND, ExpressionType.MILLISECOND};
    private static final String[] PART_NAMES = {"year", "month", "day", "hour", "minute",
        "second", "millisecond"};
    private static final String[] ISO_PART_NAMES = {"isoWeekYear", "isoWeek", "isoDayOfWeek",
        "hour", "minute", "second", "millisecond"};

    /**
     * AddStageResult is immutable, so every success shares this one instance.
     */
    private static final AddStageResult SUCCESS = new AddStageResult(null);

    protected SQLBuilder sql = new SQLBuilder();
    protected final MongoSodaHandler handler;
    protected final boolean allowBinds;
    /** Number of the latest generated query. */
    protected int queryCount = 0;
    protected List<StatementBinder> bindValues = new ArrayList<>();
    /** Whether the latest query keeps the _id of the collection's documents. */
    protected boolean prevHasId = false;

    /** The variables ($let, $filter, $map, $reduce) visible to the expression being written. */
    private final Map<String, Fragment> vars = new HashMap<>();
    private int aliasCount = 0;
    /** Whether the expression being written has no input document ($documents). */
    private boolean noInput = false;

    /**
     * Sets the values of the placeholders it stands for.
     */
    public interface StatementBinder {
        /**
         * @param index the last index used before this binder
         * @return the last index this binder used
         */
        int bind(OraclePreparedStatement stmt, int index, MongoSodaHandler handler)
                throws SQLException, MongoSodaException;
    }

    /**
     * Outcome of adding a stage or an expression: success, or the reason why the pipeline cannot
     * be written as SQL.
     */
    public static final class AddStageResult {
        private final String failureReason;

        private AddStageResult(String failureReason) {
            this.failureReason = failureReason;
        }

        public boolean success() {
            return failureReason == null;
        }

        public String getFailureReason() {
            return failureReason;
        }
    }

    /** A piece of SQL text with the binders of its placeholders, in text order. */
    private record Fragment(String text, List<StatementBinder> binds) {
    }

    /**
     * Writes into whatever sql and bindValues are current; fragment() redirects them.
     */
    private interface Emit {
        void run() throws MongoSodaException;
    }

    /**
     * One of json, cond, num or str, passed as the writer of the children.
     */
    private interface Writer {
        void write(MongoExpression e) throws MongoSodaException;
    }

    /** An expression that has no SQL translation; appendExpression turns it into a failure. */
    private static final class Unsupported extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Unsupported(String reason) {
            // There is no suppression and no stack trace; the exception only carries the reason up
            // to translate.
            super(reason, null, false, false);
        }
    }

    private enum Kind {
        /**
         * The form of SQL an expression is written in: a JSON value, a condition, a number or a
         * string.
         */
        JSON, COND, NUM, STR
    }

    protected AbstractSQLStageBuilder(MongoSodaHandler handler, boolean allowBinds) {
        this.handler = handler;
        this.allowBinds = allowBinds;
    }

    public abstract MongoStageSQL build() throws MongoSodaException;

    /**
     * queryRef is the number of the query the stage reads.
     */
    protected abstract AddStageResult addStageInternal(PipelineStage stage, int queryRef,
            boolean isView) throws MongoSodaException;

    public SQLBuilder getBuilder() {
        return sql;
    }

    /**
     * Adds a stage that reads the latest query.
     */
    public AddStageResult addStage(PipelineStage stage) throws MongoSodaException {
        // By default a stage reads the latest query.
        return addStageInternal(stage, queryCount, false);
    }

    public AddStageResult addStage(PipelineStage stage, boolean isView) throws MongoSodaException {
        return addStageInternal(stage, queryCount, isView);
    }

    public AddStageResult addStage(PipelineStage stage, int queryRef, boolean isView)
            throws MongoSodaException {
        return addStageInternal(stage, queryRef, isView);
    }

    protected static AddStageResult success() {
        return SUCCESS;
    }

    protected static AddStageResult failure(String reason) {
        return new AddStageResult(reason);
    }

    /**
     * Starts the next query: {@code with "Qn" (columns) as (}, or {@code ,} before it when it is
     * not the first. Without columns the query has the one column DATA.
     */
    protected void appendBeginQuery(String... columns) {
        appendBeginQueryName(null, columns);
    }

    /**
     * As appendBeginQuery, for a query of the given name; a named query does not count.
     */
    protected void appendBeginQueryName(String name, String... columns) {
        // The first generated query opens the WITH list, and every later query follows a comma.
        // The test is on queryCount, which a named query does not raise.
        sql.append(queryCount == 0 ? "with \n" : ", \n");
        appendNameAndColumns(name, columns);
    }

    /**
     * Writes {@code "name" (columns) as (}; a null name is the next generated one.
     */
    protected void appendNameAndColumns(String name, String... columns) {
        // Only a generated name advances queryCount, so Qn stays the number of the latest
        // generated query.
        sql.appendIdNoCheck(name == null ? WITHPREFIX + (++queryCount) : name);
        sql.append(" (");
        // No columns means the single DATA column.
        String[] cols = columns.length == 0 ? new String[] {JSON_COLUMN_NAME} : columns;
        for (int i = 0; i < cols.length; i++) {
            sql.append(i == 0 ? "" : ", ");
            sql.appendIdNoCheck(cols[i]);
        }
        sql.append(") as (");
    }

    protected void appendEndQuery(boolean newline) {
        appendEndQuery(newline, false);
    }

    /**
     * Closes the current query.
     *
     * @param newline whether the closing parenthesis goes on a line of its own
     * @param hasId whether the query keeps the _id of the collection's documents
     */
    protected void appendEndQuery(boolean newline, boolean hasId) {
        if (newline) {
            sql.appendNewline(0);
        }
        sql.append(")");
        // Every closed query resets prevHasId, to false unless hasId is given.
        prevHasId = hasId;
    }

    protected void appendQueryNameAsId() {
        appendQueryNameAsId(queryCount);
    }

    protected void appendQueryNameAsId(int queryRef) {
        sql.appendIdNoCheck(WITHPREFIX + queryRef);
    }

    /**
     * Writes {@code select <hint> "DATA" from "Qn" q}.
     */
    protected void appendSelectFrom(int indent, BsonValue hint, int queryRef)
            throws MongoSodaException {
        sql.appendNewline(indent);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(hint));
        sql.appendId(JSON_COLUMN_NAME);
        appendFromClause(indent, queryRef);
    }

    /**
     * Reads the query before the current one.
     */
    protected void appendFromClause(int indent) {
        // This is called after appendBeginQuery has raised queryCount, so queryCount - 1 is the
        // query before the one being written.
        appendFromClause(indent, queryCount - 1);
    }

    protected void appendFromClause(int indent, int queryRef) {
        sql.appendNewline(indent);
        sql.append("from ");
        appendQueryNameAsId(queryRef);
        sql.append(" ").append(SUBQUERY_ALIAS);
    }

    protected void validateSqlQuotedIdentifier(String name) throws MongoSodaException {
        if (!SQLBuilder.isValidSqlQuotedIdentifier(name)) {
            throw new MongoSodaException(MongoMessage.PSH_BAD_QUOT_ID.get());
        }
    }

    /**
     * Before 23.4 a collection table does not derive its key from the document, so an insert
     * gives the key itself.
     */
    protected boolean isNotMaterializedColumn(MongoSodaHandler handler) {
        // 23.3 gives true and 23.4 gives false; any 22.x gives true.
        return handler.getDbMajorVersion() < 23
                || handler.getDbMajorVersion() == 23 && handler.getDbMinorVersion() <= 3;
    }

    protected boolean is23aiOrNewer() {
        return handler.getDbMajorVersion() >= 23;
    }

    /**
     * A value compared with JSON: a placeholder bound as JSON, or, when binds are not allowed (a
     * view), the value inlined as binary JSON. Either is the binary image, which keeps every BSON
     * type (ObjectId, binary, ...).
     */
    protected void appendBindVariable(BsonValue value) throws MongoSodaException {
        sql.append(bindVariable(value));
    }

    /**
     * The text of appendBindVariable; its binder, if any, is added at once.
     */
    private String bindVariable(BsonValue value) {
        // The image is encoded once, before the allowBinds test, and serves both the inline hex
        // and the bound JSON value.
        byte[] image = BsonOsonCodecFactory.encodeValue(value);
        if (!allowBinds) {
            // Without binds, the value goes into the text as hex, so the statement needs no binder
            // for it.
            return "json(hextoraw('" + ByteArray.rawToHex(image) + "'))";
        }
        // The binder gets the last index used and returns its own. Called with 3, it sets
        // parameter 4 and returns 4.
        bindValues.add((stmt, index, h) -> {
            stmt.setObject(++index, image, OracleType.JSON);
            return index;
        });
        return "?";
    }

    /**
     * A string value; kept private so that it does not clash with the subclass's own.
     */
    private void bindString(String value) throws MongoSodaException {
        // Without binds, the string is inlined as a binary JSON string and read back as varchar2,
        // so the string itself is never quoted into SQL text.
        if (!allowBinds) {
            sql.append("json_value(").append("json(hextoraw('")
                    .append(getOsonHex(convertBsonValueToOsonValue(new BsonString(value), handler)))
                    .append("')), '$' returning varchar2)");
            return;
        }
        sql.append("?");
        bindValues.add((stmt, index, h) -> {
            stmt.setString(++index, value);
            return index;
        });
    }

    /**
     * The value as a JSON value of the driver, through the handler's binary JSON encoder.
     */
    @SuppressWarnings("unchecked")
    public static OracleJsonValue convertBsonValueToOsonValue(BsonValue value,
            MongoSodaHandler handler) {
        MongoSodaManager manager = handler.getManager();
        DocumentCodec<BsonDocument> codec = manager.getTranscoder();
        // The value is wrapped as field "v" because the codec encodes whole documents; the field
        // is then read back out of the binary object.
        codec.loadDocument(new BsonDocument("v", value));
        return manager.getJsonFactory().createJsonBinaryValue(ByteBuffer.wrap(codec.getImage()))
                .asJsonObject().get("v");
    }

    protected String getOsonHex(OracleJsonValue value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        OracleJsonGenerator gen =
                handler.getManager().getJsonFactory().createJsonBinaryGenerator(out);
        gen.write(value);
        // close() completes the generator's output; the bytes of out are read only after it.
        gen.close();
        return ByteArray.rawToHex(out.toByteArray());
    }

    /**
     * Writes the where clause of a QBE filter and the order by of its "$orderby", as
     * MongoCmdDml.combineFilterSort builds it: {$query: filter, $orderby: {$fields: [{path,
     * order}]}}. A filter without either key is the filter itself.
     *
     * @param column the JSON column the order by reads
     * @param reverseNullOrder whether nulls sort last when ascending (and first when descending)
     */
    protected void appendWhereAndOrderBy(BsonDocument filter, int indent, String column,
            boolean reverseNullOrder) throws MongoSodaException {
        BsonDocument query = filter;
        BsonDocument orderBy = null;
        // Either key marks the combined form, and a missing $query means no filter.
        if (filter.containsKey("$query") || filter.containsKey("$orderby")) {
            query = filter.getDocument("$query", new BsonDocument());
            orderBy = filter.getDocument("$orderby", null);
        }
        // An empty filter writes no where clause, so every row passes.
        if (!query.isEmpty()) {
            sql.appendNewline(indent);
            sql.append("where ");
            try {
                sql.append(AndORTree.createTree(query, true, false)
                        .generateJsonExists(this::bindVariable));
            } catch (QueryException e) {
                throw new MongoSodaException(e);
            }
        }
        if (orderBy == null) {
            return;
        }
        String sep = "order by ";
        for (BsonValue field : orderBy.getArray("$fields", new BsonArray())) {
            BsonDocument f = field.asDocument();
            // Any order other than "desc", including a missing one, is ascending.
            boolean asc = !"desc".equals(f.getString("order", new BsonString("asc")).getValue());
            // Only the first key starts a new line with "order by"; the rest follow after commas.
            if (sep.startsWith("order")) {
                sql.appendNewline(indent);
            }
            // Ascending without reverseNullOrder gives nulls first and descending gives nulls
            // last; reverseNullOrder swaps both.
            sql.append(sep).append("json_value(");
            sql.appendId(column);
            sql.append(", ");
            sql.appendPathAsLiteral(f.getString("path").getValue().split("\\."));
            // Ascending, missing and null values come first in a Mongo sort.
            sql.append(" returning any ora_rawcompare) ").append(asc ? "asc" : "desc")
                    .append(asc != reverseNullOrder ? " nulls first" : " nulls last");
            sep = ", ";
        }
    }

    /**
     * $project, $addFields, $set and $unset: one json_transform of the document. Inclusion keeps
     * the included paths (and _id), exclusion removes paths, and computed fields are set (removed
     * when their value is missing).
     *
     * @param columns the columns of the new query, the document first
     * @param carry input columns selected unchanged after the document, or null
     */
    protected AddStageResult addStageProject(MongoStageProject stage, int queryRef,
            String[] columns, String[] carry) throws MongoSodaException {
        MongoObjectExpr projection = stage.getProjection();
        boolean setMode = stage.getMode() == MongoStageProject.ProjectionMode.SET;
        // {_id: 0} alone is parsed as an inclusion with nothing included
        boolean exclude = stage.getMode() == MongoStageProject.ProjectionMode.EXCLUDE
                || projection.isEmpty() && stage.removeKey();
        List<String[]> keep = new ArrayList<>();
        List<Map.Entry<String[], MongoExpression>> ops = new ArrayList<>();
        // With exclusion, a removed _id is one more remove. With inclusion (not $addFields), _id
        // is kept unless it is removed. $addFields leaves _id alone here.
        if (stage.removeKey() && exclude) {
            ops.add(Map.entry(new String[] {"_id"}, MongoLiteralOp.FALSE));
        } else if (!stage.removeKey() && !exclude && !setMode) {
            keep.add(new String[] {"_id"});
        }
        // For example, {a: {b: 1, c: "$x"}} keeps a.b and sets a.c from $x.
        collectPaths(projection, new String[0], setMode, keep, ops);

        appendBeginQuery(columns);
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        AddStageResult result = translate(false, () -> {
            // With nothing to keep or change, the document passes through unchanged.
            if (keep.isEmpty() && ops.isEmpty()) {
                sql.appendId(JSON_COLUMN_NAME);
                return;
            }
            sql.append("json_transform(");
            // An inclusion that keeps nothing, which happens only when _id is removed, starts from
            // an empty object so that only the computed fields appear. Exclusion and $addFields
            // start from the document.
            if (keep.isEmpty() && !exclude && !setMode) {
                sql.append("json('{}')");
            } else {
                sql.appendId(JSON_COLUMN_NAME);
            }
            String sep = ", keep ";
            for (String[] path : keep) {
                sql.append(sep).append(pathLiteral(path));
                sep = ", ";
            }
            for (Map.Entry<String[], MongoExpression> op : ops) {
                // In $project and $unset, a FALSE leaf is an exclusion; in $addFields it is the
                // value false and is set.
                if (op.getValue() == MongoLiteralOp.FALSE && !setMode) {
                    sql.append(", remove ").append(pathLiteral(op.getKey()));
                } else {
                    sql.append(", set ").append(pathLiteral(op.getKey())).append(" = ");
                    json(op.getValue());
                    // A computed value that is missing (SQL NULL) removes the field instead of
                    // setting JSON null.
                    sql.append(" remove on null");
                }
            }
            sql.append(")");
        });
        if (!result.success()) {
            return result;
        }
        appendCarry(carry);
        appendFromClause(1, queryRef);
        // _id stays the collection's own unless it is removed or replaced by a computed _id.
        appendEndQuery(true, !stage.removeKey() && projection.getExpression("_id") == null);
        return success();
    }

    /**
     * Flattens a projection into its leaf paths: included (TRUE) paths to keep, excluded (FALSE)
     * and computed paths to the operations. With $addFields every leaf is a value.
     */
    private static void collectPaths(MongoObjectExpr obj, String[] prefix, boolean setMode,
            List<String[]> keep, List<Map.Entry<String[], MongoExpression>> ops) {
        for (Map.Entry<String, MongoExpression> entry : obj.getEntries()) {
            String[] path = Arrays.copyOf(prefix, prefix.length + 1);
            path[prefix.length] = entry.getKey();
            MongoExpression value = entry.getValue();
            // An empty object is a value ({}), not a level to descend into.
            if (value.getExpressionType() == ExpressionType.OBJ_EXPR
                    && !((MongoObjectExpr) value).isEmpty()) {
                collectPaths((MongoObjectExpr) value, path, setMode, keep, ops);
            } else if (value == MongoLiteralOp.TRUE && !setMode) {
                keep.add(path);
            } else {
                ops.add(Map.entry(path, value));
            }
        }
    }

    /**
     * $replaceRoot and $replaceWith: the new document, which must be an object.
     *
     * @param carry input columns selected unchanged after the document, or null
     */
    protected AddStageResult addStageReplaceRoot(MongoStageReplaceRoot stage, int queryRef,
            String[] carry) throws MongoSodaException {
        // The document column comes first, then the carried columns under their own names.
        String[] columns = new String[carry == null ? 1 : carry.length + 1];
        columns[0] = JSON_COLUMN_NAME;
        for (int i = 1; i < columns.length; i++) {
            columns[i] = carry[i - 1];
        }
        appendBeginQuery(columns);
        sql.appendNewline(1);
        sql.append("select ");
        sql.appendHint(handler.getOracleHint(stage.getHint()));
        // treat ... as json(object) requires the new root to be an object.
        sql.append("treat(");
        AddStageResult result = translate(false, () -> json(stage.getExpression()));
        if (!result.success()) {
            return result;
        }
        sql.append(" as json(object))");
        appendCarry(carry);
        appendFromClause(1, queryRef);
        appendEndQuery(true);
        return success();
    }

    private void appendCarry(String[] carry) {
        // A null carry adds nothing.
        for (int i = 0; carry != null && i < carry.length; i++) {
            sql.append(", ").append(SUBQUERY_ALIAS).append(".");
            sql.appendIdNoCheck(carry[i]);
        }
    }

    protected AddStageResult appendExpression(MongoExpression expr, int indent, boolean noInput)
            throws MongoSodaException {
        return appendExpression(expr, indent, noInput, false, false);
    }

    /**
     * Writes an aggregation expression as SQL, on one line. By default the result is a JSON value,
     * and SQL NULL when it is missing.
     *
     * @param indent indentation of the caller's line (unused, the expression takes one line)
     * @param noInput there is no input document ($documents), so field paths are refused
     * @param asCondition write an SQL condition, true when the value is not null, false or zero
     * @param asNumber write an SQL number when the expression is statically one number
     * @return a failure when the expression has no SQL translation
     */
    protected AddStageResult appendExpression(MongoExpression expr, int indent, boolean noInput,
            boolean asCondition, boolean asNumber) throws MongoSodaException {
        // The number form is used only when the static type is exactly one numeric item. Otherwise
        // the JSON form is used, so a missing or non-number value stays JSON.
        ExpressionStaticType type = asNumber ? expr.returnType() : null;
        boolean number = type != null && type.isItemNumeric()
                && type.qty() == MongoExpression.Quantifier.ONE;
        return translate(noInput, () -> {
            if (asCondition) {
                cond(expr);
            } else if (number) {
                num(expr);
            } else {
                json(expr);
            }
        });
    }

    private AddStageResult translate(boolean noInput, Emit emit) throws MongoSodaException {
        // noInput is saved and restored because fragments and nested calls all run inside one
        // translate. An Unsupported raised anywhere below becomes a failure result instead of an
        // exception.
        boolean saved = this.noInput;
        this.noInput = noInput;
        try {
            emit.run();
            return success();
        } catch (Unsupported e) {
            return failure(e.getMessage());
        } finally {
            this.noInput = saved;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Expressions. Each is written as one of four kinds of SQL: a JSON value (json), an SQL
    // condition (cond), a number (num) or a string (str); each writer converts from the others.
    // ---------------------------------------------------------------------------------------

    private static Kind kind(MongoExpression e) {
        // A missing optional child is JSON, which json() writes as SQL NULL.
        if (e == null) {
            return Kind.JSON;
        }
        // The kind picks the writer that produces the operator natively, and the others convert
        // from it. So each operator is handled in only one of json, cond, num and str.
        switch (e.getExpressionType()) {
        case EQ: case NE: case GT: case GTE: case LT: case LTE: case AND: case OR: case NOT:
        case IN: case IS_ARRAY: case IS_NUMBER: case ALL_ELEMENTS_TRUE: case ANY_ELEMENT_TRUE:
        case SET_EQUALS: case SET_IS_SUBSET:
            return Kind.COND;
        case CONCAT: case SUBSTR_CP: case TO_LOWER: case TO_UPPER: case TRIM: case LTRIM: case RTRIM:
        case REPLACE_ONE: case TYPE: case DATE_TO_STRING:
            return Kind.STR;
        case AVG: case SUM: case STD_DEV_POP: case STD_DEV_SAMP: case CMP: case STRCASECMP:
        case SIZE: case INDEX_OF_ARRAY: case INDEX_OF_CP: case BINARY_SIZE: case BSON_SIZE: case RAND:
            return Kind.NUM;
        default:
            // Besides the listed cases, every numeric operator class and every date part is a
            // number.
            return e instanceof MongoNumericOp || e instanceof MongoNumeric1Op
                    || datePart(e.getExpressionType()) != null ? Kind.NUM : Kind.JSON;
        }
    }

    private void json(MongoExpression e) throws MongoSodaException {
        if (e == null) {
            sql.append("null");
            return;
        }
        switch (kind(e)) {
        case COND:
            // A condition that is not true, whether false or unknown, becomes JSON false.
            sql.append("case when ");
            cond(e);
            sql.append(" then json('true') else json('false') end");
            return;
        case NUM:
            // A number or string is built first and then wrapped as a JSON scalar.
            tpl("json_scalar(#)", fragment(() -> num(e)));
            return;
        case STR:
            tpl("json_scalar(#)", fragment(() -> str(e)));
            return;
        default:
            break;
        }
        ExpressionType t = e.getExpressionType();
        MongoExpression[] c = e.getChildExpressions();
        String a = alias();
        switch (t) {
        case LITERAL:
            // A literal is bound as its binary JSON image, which keeps its BSON type.
            appendBindVariable(((MongoLiteralOp) e).getValue());
            return;
        case PATH_EXPR:
            path((MongoPathExpr) e);
            return;
        case OBJ_EXPR: {
            MongoObjectExpr obj = (MongoObjectExpr) e;
            if (obj.isEmpty()) {
                sql.append("json('{}')");
                return;
            }
            String sep = "json_object(";
            // Keys are bound rather than inlined, so a key needs no SQL quoting.
            for (Map.Entry<String, MongoExpression> entry : obj.getEntries()) {
                sql.append(sep).append("key ");
                bindString(entry.getKey());
                sql.append(" value ");
                json(entry.getValue());
                sep = ", ";
            }
            // a missing field is left out, as in Mongo
            sql.append(" absent on null returning json)");
            return;
        }
        case ARRAY_EXPR:
            if (c.length == 0) {
                sql.append("json('[]')");
                return;
            }
            sql.append("json_array(");
            join(c, ", ", this::json);
            // Unlike in an object, a missing element becomes JSON null, which keeps the positions
            // of the others.
            sql.append(" null on null returning json)");
            return;
        case MAX:
        case MIN:
            // The aggregate runs over the elements of the array.
            tpl("(select " + t.name().toLowerCase() + "(" + v(a) + ") from " + table(a) + ")",
                    fjson(c[0]));
            return;
        case COND:
            // The children are [if, then, else].
            tpl("case when # then # else # end", fcond(c[0]), fjson(c[1]), fjson(c[2]));
            return;
        case IF_NULL:
            sql.append("coalesce(");
            for (int i = 0; i < c.length - 1; i++) {
                // The filter keeps only a value that is not JSON null, so null and missing both
                // fall through to the next argument. The last argument is returned as it is.
                tpl("json_query(#, 'strict $?(@.type() != \"null\")'), ", fjson(c[i]));
            }
            json(c[c.length - 1]);
            sql.append(")");
            return;
        case SWITCH:
            sql.append("case");
            // The children alternate case, then, case, then; the default comes from the operator,
            // not the children.
            for (int i = 0; i + 1 < c.length; i += 2) {
                sql.append(" when ");
                cond(c[i]);
                sql.append(" then ");
                json(c[i + 1]);
            }
            sql.append(" else ");
            json(((MongoSwitchOp) e).getDefault());
            sql.append(" end");
            return;
        case LET: {
            String[] names = ((MongoLetOp) e).getVarNames();
            Fragment[] values = new Fragment[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = fjson(c[i]);
            }
            // The values are written in the outer scope, before the names are bound, so a value
            // cannot refer to its own or a sibling's name.
            put(scoped(c[names.length], this::json, names, values));
            return;
        }
        case ARRAY_ELEM_AT: {
            // Positions N count from 1, so index 0 is N = 1. On a 3-element array, index -1 is N =
            // 3 + -1 + 1 = 3, the last element. An index out of range matches no row and gives SQL
            // NULL.
            Fragment arr = fjson(c[0]);
            Fragment idx = fnum(c[1]);
            // a negative index counts from the end
            tpl("(select " + v(a) + " from " + table(a) + " where " + n(a) + " = case when # < 0"
                    + " then json_value(#, '$.size()' returning number) + # + 1 else # + 1 end)",
                    arr, idx, arr, idx, idx);
            return;
        }
        case ARRAY_TO_OBJECT:
            // Each element is either a [k, v] pair or a {k, v} object, and coalesce takes
            // whichever form is present.
            tpl("(select json_objectagg(key coalesce(json_value(" + v(a) + ", '$[0]'), json_value("
                    + v(a) + ", '$.k')) value coalesce(json_query(" + v(a) + ", '$[1]'), json_query("
                    + v(a) + ", '$.v')) returning json) from " + table(a) + ")", fjson(c[0]));
            return;
        case CONCAT_ARRAYS:
            concat(c);
            return;
        case SET_UNION:
            // This concatenates and then sorts unique, so the result is sorted rather than in
            // input order.
            tpl("json_transform(#, sort '$' unique)", fragment(() -> concat(c)));
            return;
        case FILTER: {
            MongoArrayOp op = (MongoArrayOp) e;
            Fragment arr = fjson(c[0]);
            // The element, column V of this alias, is bound to the operator's variable name.
            Fragment test = scoped(c[1], this::cond, new String[] {op.getName()}, text(v(a)));
            // With limit 2 the path is '$[0 to 1]', the first two matches in array order; no match
            // gives [].
            if (op.getLimit() > 0) {
                tpl("coalesce(json_query((select json_arrayagg(" + v(a) + " order by " + n(a)
                        + " returning json) from " + table(a) + " where #), '$[0 to "
                        + (op.getLimit() - 1) + "]' with array wrapper), json('[]'))", arr, test);
            } else {
                tpl(arrayOf(a, n(a), "#"), arr, test);
            }
            return;
        }
        case MAP: {
            Fragment arr = fjson(c[0]);
            Fragment in = scoped(c[1], this::json, new String[] {((MongoArrayOp) e).getName()},
                    text(v(a)));
            // The body comes before the table in the text, so its fragment goes before the
            // array's.
            tpl("coalesce((select json_arrayagg(# order by " + n(a) + " null on null returning json)"
                    + " from " + table(a) + "), json('[]'))", in, arr);
            return;
        }
        case REDUCE: {
            // a recursive query folds the elements in order; $$value is the previous row's value
            String r = alias();
            Fragment arr = fjson(c[0]);
            Fragment in = scoped(c[2], this::json, new String[] {"value", "this"},
                    text(r + ".\"VAL\""), text(v(a)));
            // Row 0 holds the initial value, and row n joins element n and applies the body to the
            // row before. The highest row is the result, so an empty array yields the initial
            // value. For example, [1, 2, 3] summed from 0 gives rows 0, 1, 3 and 6.
            tpl("(with " + r + " (\"N\", \"VAL\") as (select 0, # from dual union all select " + r
                    + ".\"N\" + 1, # from " + r + ", " + table(a) + " where " + n(a) + " = " + r
                    + ".\"N\" + 1) select \"VAL\" from " + r
                    + " order by \"N\" desc fetch first 1 row only)", fjson(c[1]), in, arr);
            return;
        }
        case FIRST:
            tpl("json_query(#, '$[0]')", fjson(c[0]));
            return;
        case LAST:
            tpl("json_query(#, '$[last]')", fjson(c[0]));
            return;
        case FIRST_N:
            // This keeps positions 1 to n; with n = 2 the test is N <= 2.
            tpl(arrayOf(a, n(a), n(a) + " <= #"), fjson(c[0]), fnum(c[1]));
            return;
        case LAST_N: {
            // This keeps the last n elements. On 5 elements with n = 2 the test is N > 5 - 2 = 3,
            // which keeps positions 4 and 5.
            Fragment arr = fjson(c[0]);
            tpl(arrayOf(a, n(a), n(a) + " > json_value(#, '$.size()' returning number) - #"), arr,
                    arr, fnum(c[1]));
            return;
        }
        case RANGE: {
            Fragment start = fnum(c[0]);
            Fragment end = fnum(c[1]);
            // Without a step, the step is 1.
            Fragment step = c.length > 2 && c[2] != null ? fnum(c[2]) : text("1");
            // The result has ceil((end - start) / step) elements. 0 to 10 by 3 gives ceil(10 / 3)
            // = 4, the values 0, 3, 6 and 9. 5 to 0 by -2 gives 3, the values 5, 3 and 1. A count
            // of zero or less gives [].
            tpl("coalesce((select json_arrayagg(json_scalar(# + (level - 1) * #) order by level"
                    + " returning json) from dual where ceil((# - #) / #) > 0"
                    + " connect by level <= ceil((# - #) / #)), json('[]'))",
                    start, step, end, start, step, end, start, step);
            return;
        }
        case REVERSE_ARRAY:
            // The same elements are ordered by position, descending.
            tpl(arrayOf(a, n(a) + " desc", null), fjson(c[0]));
            return;
        case SLICE: {
            // Only [array, n] and [array, position, n] are accepted, and n must be present.
            if (c == null || c.length < 2 || c.length > 3 || c[1] == null) {
                throw new Unsupported(MongoMessage.PSH_OP_INVALID_ARGS.get(t.getName()));
            }
            Fragment arr = fjson(c[0]);
            if (c.length == 2) {
                // [array, n]: the first n, or the last -n elements
                Fragment k = fnum(c[1]);
                // n = 2 keeps N <= 2. n = -2 on 5 elements keeps N > 5 + -2 = 3, which is
                // positions 4 and 5.
                tpl(arrayOf(a, n(a), "(" + n(a) + " <= # and # >= 0 or " + n(a)
                        + " > json_value(#, '$.size()' returning number) + # and # < 0)"),
                        arr, k, k, arr, k, k);
            } else {
                Fragment p = fnum(c[1]);
                // A negative position counts from the end and is floored at 0: -2 on 5 elements
                // starts after N = 3, and -10 starts after N = 0. Then n elements follow, so
                // position 1 with n = 2 keeps N = 2 and 3.
                Fragment from = fragment(() -> tpl("case when # < 0 then greatest(json_value(#,"
                        + " '$.size()' returning number) + #, 0) else # end", p, arr, p, p));
                tpl(arrayOf(a, n(a), n(a) + " > # and " + n(a) + " <= # + #"), arr, from, from,
                        fnum(c[2]));
            }
            return;
        }
        case SORT_ARRAY: {
            BsonValue sortBy = ((MongoSortArrayOp) e).getSortBy();
            StringBuilder order = new StringBuilder();
            List<Fragment> args = new ArrayList<>();
            if (sortBy.isDocument()) {
                // Any negative sort value sorts descending; anything else sorts ascending.
                for (Map.Entry<String, BsonValue> key : sortBy.asDocument().entrySet()) {
                    order.append(order.length() == 0 ? "" : ", ")
                            .append(raw("json_query(" + v(a) + ", #)"))
                            .append(key.getValue().asNumber().intValue() < 0 ? " desc" : " asc");
                    // The path goes in as a fragment rather than template text, so a # in a field
                    // name is not taken as a placeholder.
                    args.add(text(pathLiteral(key.getKey().split("\\."))));
                }
            } else {
                // Sorting by a number orders the elements themselves.
                order.append(raw(v(a))).append(sortBy.asNumber().intValue() < 0 ? " desc" : " asc");
            }
            // The array's # is in the from clause, after every # of the order by, so the array
            // goes last in args.
            args.add(fjson(c[0]));
            tpl(arrayOf(a, order.toString(), null), args.toArray(new Fragment[0]));
            return;
        }
        case ZIP: {
            if (((MongoArrayOp) e).isLongest()) {
                throw new Unsupported(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get("useLongestLength",
                        t.getName()));
            }
            // one json_table per input, joined on the position
            StringBuilder values = new StringBuilder();
            StringBuilder tables = new StringBuilder();
            StringBuilder where = new StringBuilder();
            Fragment[] arrs = new Fragment[c.length];
            // Each further input is joined on its N equal to the first input's N, so only
            // positions present in every input produce a row. The result is therefore as long as
            // the shortest input.
            for (int i = 0; i < c.length; i++) {
                String x = i == 0 ? a : alias();
                values.append(i == 0 ? "" : ", ").append(v(x));
                tables.append(i == 0 ? "" : ", ").append(table(x));
                where.append(i == 0 ? "" : (i == 1 ? " where " : " and ") + n(x) + " = " + n(a));
                arrs[i] = fjson(c[i]);
            }
            tpl("coalesce((select json_arrayagg(json_array(" + values + " null on null returning"
                    + " json) order by " + n(a) + " returning json) from " + tables + where
                    + "), json('[]'))", arrs);
            return;
        }
        case SET_DIFFERENCE:
            // This keeps the elements of the first array that are not in the second. The table's #
            // is the first array and member's # is the second. The result is sorted and without
            // duplicates.
            tpl("json_transform(" + arrayOf(a, n(a), "not " + member(a)) + ", sort '$' unique)",
                    fjson(c[0]), fjson(c[1]));
            return;
        case SET_INTERSECTION: {
            StringBuilder where = new StringBuilder();
            Fragment[] arrs = new Fragment[c.length];
            for (int i = 0; i < c.length; i++) {
                arrs[i] = fjson(c[i]);
                if (i > 0) {
                    where.append(i == 1 ? "" : " and ").append(member(a));
                }
            }
            // This keeps the elements of the first array that are found in every other one. With a
            // single input, the result is that array sorted and without duplicates.
            tpl("json_transform(" + arrayOf(a, n(a), c.length > 1 ? where.toString() : null)
                    + ", sort '$' unique)", arrs);
            return;
        }
        case MERGE_OBJECTS: {
            // No objects gives {}.
            if (c.length == 0) {
                sql.append("json('{}')");
                return;
            }
            // later objects override the fields of earlier ones
            StringBuilder ops = new StringBuilder();
            StringBuilder passing = new StringBuilder();
            Fragment[] objs = new Fragment[c.length];
            for (int i = 0; i < c.length; i++) {
                // Each object is passed as $b0, $b1, ... and merged into {} in order, so a later
                // object's field replaces an earlier one's.
                ops.append(", merge '$' = path '$b").append(i).append("'");
                passing.append(i == 0 ? " passing " : ", ").append("# as \"b").append(i)
                        .append("\"");
                objs[i] = fjson(c[i]);
            }
            tpl("json_transform(json('{}')" + ops + passing + ")", objs);
            return;
        }
        case SET_FIELD:
        case UNSET_FIELD: {
            MongoSetFieldOp op = (MongoSetFieldOp) e;
            Fragment path = text(pathLiteral(op.getFieldString()));
            if (op.unsetField()) {
                tpl("json_transform(#, remove #)", fjson(c[0]), path);
            } else {
                tpl("json_transform(#, set # = #)", fjson(c[0]), path, fjson(c[1]));
            }
            return;
        }
        case SPLIT:
            // the string as JSON text, with each (JSON-escaped) separator closing an element
            tpl("json('[' || replace(json_serialize(json_scalar(#)), regexp_replace(json_serialize("
                    + "json_scalar(#)), '^\"|\"$'), '\",\"') || ']')", fstr(c[0]), fstr(c[1]));
            return;
        case CONVERT: {
            // the children are [input, onError, onNull, to, to.subtype, format]
            if (c[5] != null) {
                throw new Unsupported(
                        MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get("format", t.getName()));
            }
            // Only a literal "to" without a subtype can be translated, since the target type is
            // fixed when the SQL is written.
            ExpressionType target = c[3].getExpressionType() == ExpressionType.LITERAL && c[4] == null
                    ? convertTarget(((MongoLiteralOp) c[3]).getValue()) : null;
            if (target == null) {
                throw new Unsupported(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get("to", t.getName()));
            }
            // c[2] is onNull, which is used in place of a missing result.
            if (c[2] == null) {
                convert(target, c[0]);
            } else {
                tpl("coalesce(#, #)", fragment(() -> convert(target, c[0])), fjson(c[2]));
            }
            return;
        }
        case TO_BOOL: case TO_DATE: case TO_DECIMAL: case TO_DOUBLE: case TO_INT: case TO_LONG:
        case TO_OBJECT_ID: case TO_STRING:
            convert(t, c[0]);
            return;
        case DATE_FROM_STRING: {
            // Without a format, the string is read as a JSON timestamp. With one, it goes through
            // to_timestamp with the translated format.
            Fragment parsed = c[1] == null
                    ? fragment(() -> tpl("json_value(#, '$' returning timestamp)", fjson(c[0])))
                    : fragment(() -> tpl("to_timestamp(#, #)", fstr(c[0]), dateFormat(c[1], t)));
            // With a timezone, the parsed local time is moved to UTC.
            Fragment utc = c[2] == null ? parsed
                    : fragment(() -> tpl("sys_extract_utc(from_tz(#, #))", parsed, fstr(c[2])));
            tpl(c[3] == null ? "json_scalar(#)" : "coalesce(json_scalar(#), #)", utc,
                    c[3] == null ? null : fjson(c[3]));
            return;
        }
        case DATE_TO_PARTS: {
            // The names and the parts are picked by the same flag, so their positions stay
            // aligned.
            boolean iso = ((MongoDatePartsOp) e).getiso8601();
            Fragment d = fdate(c[0], c[2]);
            String sep = "json_object(";
            for (int i = 0; i < PARTS.length; i++) {
                sql.append(sep).append("'").append((iso ? ISO_PART_NAMES : PART_NAMES)[i])
                        .append("' value ");
                // The date fragment is repeated in every part, and its binders with it.
                tplSame(datePart((iso ? ISO_PARTS : PARTS)[i]), d);
                sep = ", ";
            }
            sql.append(" returning json)");
            return;
        }
        default:
            // $objectToArray: SQL has no function that lists the fields of an object
            throw unsupported(t);
        }
    }

    private void cond(MongoExpression e) throws MongoSodaException {
        if (kind(e) != Kind.COND) {
            // Other kinds are tested for truthiness: the condition holds when the value passes the
            // TRUTHY filter.
            tpl("json_exists(#, 'strict $?(" + TRUTHY + ")')", fjson(e));
            return;
        }
        ExpressionType t = e.getExpressionType();
        MongoExpression[] c = e.getChildExpressions();
        String a = alias();
        switch (t) {
        case EQ: case NE: case GT: case GTE: case LT: case LTE: {
            String op = t == ExpressionType.EQ ? " = " : t == ExpressionType.NE ? " <> "
                    : t == ExpressionType.GT ? " > " : t == ExpressionType.GTE ? " >= "
                    : t == ExpressionType.LT ? " < " : " <= ";
            // Both sides are written as ora_rawcompare keys, so values of different types compare
            // in sort order and a missing value compares as JSON null.
            tpl(raw("#") + op + raw("#"), fjson(c[0]), fjson(c[1]));
            return;
        }
        case AND:
        case OR:
            sql.append("(");
            // The parentheses keep the and/or grouped inside a larger condition.
            join(c, t == ExpressionType.AND ? " and " : " or ", this::cond);
            sql.append(")");
            return;
        case NOT:
            tpl("not (#)", fcond(c[0]));
            return;
        case IN:
            // the children are [array, value]
            tpl("json_exists(#, '$[*]?(@ == $v)' passing # as \"v\")", fjson(c[0]), fjson(c[1]));
            return;
        case IS_ARRAY:
            tpl("json_value(#, '$.type()') = 'array'", fjson(c[0]));
            return;
        case IS_NUMBER:
            tpl("json_value(#, '$.type()') in ('number', 'double', 'float')", fjson(c[0]));
            return;
        case ANY_ELEMENT_TRUE:
            tpl("json_exists(#, 'strict $[*]?(" + TRUTHY + ")')", fjson(c[0]));
            return;
        case ALL_ELEMENTS_TRUE:
            // An empty array has no failing element, so it counts as true.
            tpl("not exists (select 1 from " + table(a) + " where not json_exists(" + v(a)
                    + ", 'strict $?(" + TRUTHY + ")'))", fjson(c[0]));
            return;
        case SET_IS_SUBSET:
            // Every element of the first array must be in the second, so an empty first array is a
            // subset of anything.
            tpl("not exists (select 1 from " + table(a) + " where not " + member(a) + ")",
                    fjson(c[0]), fjson(c[1]));
            return;
        case SET_EQUALS: {
            Fragment first = fjson(c[0]);
            sql.append("(");
            for (int i = 1; i < c.length; i++) {
                // Each array is compared with the first after sort unique, so order and duplicates
                // do not matter. The first fragment's binders repeat once per comparison.
                tpl((i == 1 ? "" : " and ") + "json_equal(json_transform(#, sort '$' unique),"
                        + " json_transform(#, sort '$' unique))", first, fjson(c[i]));
            }
            // A single array equals itself, so the parentheses hold just 1 = 1.
            sql.append(c.length == 1 ? "1 = 1)" : ")");
            return;
        }
        default:
            throw unsupported(t);
        }
    }

    private void num(MongoExpression e) throws MongoSodaException {
        if (kind(e) != Kind.NUM) {
            // A value that is not a number converts to SQL NULL under json_value's default error
            // handling.
            tpl("json_value(#, '$' returning number)", fjson(e));
            return;
        }
        ExpressionType t = e.getExpressionType();
        MongoExpression[] c = e.getChildExpressions();
        String a = alias();
        switch (t) {
        case ADD: case SUBTRACT: case MULTIPLY: case DIVIDE:
            sql.append("(");
            // The parentheses keep the operator's own precedence inside larger expressions.
            join(c, t == ExpressionType.ADD ? " + " : t == ExpressionType.SUBTRACT ? " - "
                    : t == ExpressionType.MULTIPLY ? " * " : " / ", this::num);
            sql.append(")");
            return;
        case POW:
            function("power", c);
            return;
        case LOG:
            // $log is [number, base]
            function("log", c[1], c[0]);
            return;
        case LOG10:
            tpl("log(10, #)", fnum(c[0]));
            return;
        case DEGREES_TO_RADIANS:
            // acos(-1) is pi, since 180 degrees is pi radians.
            tpl("(# * acos(-1) / 180)", fnum(c[0]));
            return;
        case RADIANS_TO_DEGREES:
            tpl("(# * 180 / acos(-1))", fnum(c[0]));
            return;
        case ABS: case CEIL: case EXP: case FLOOR: case LN: case SQRT: case SIN: case COS: case TAN:
        case ASIN: case ACOS: case ATAN: case SINH: case COSH: case TANH: case MOD: case ATAN2:
        case ROUND: case TRUNC:
            function(t.name().toLowerCase(), c);
            return;
        case SUM:
        case AVG:
        case STD_DEV_POP:
        case STD_DEV_SAMP: {
            // over the elements of an array (or the one value); non-numbers are ignored
            String f = t == ExpressionType.SUM ? "sum" : t == ExpressionType.AVG ? "avg"
                    : t == ExpressionType.STD_DEV_POP ? "stddev_pop" : "stddev_samp";
            // An empty array sums to 0 through nvl; avg and the standard deviations give SQL NULL.
            tpl("(select " + (t == ExpressionType.SUM ? "nvl(sum(" + v(a) + "), 0)" : f + "(" + v(a)
                    + ")") + " from json_table(#, '$[*]' columns (\"V\" number path '$')) " + a + ")",
                    fjson(c[0]));
            return;
        }
        case CMP:
            // Each side is repeated in the case expression, so each is a fragment placed twice.
            compare(fragment(() -> tpl(raw("#"), fjson(c[0]))),
                    fragment(() -> tpl(raw("#"), fjson(c[1]))));
            return;
        case STRCASECMP:
            compare(fragment(() -> tpl("upper(#)", fstr(c[0]))),
                    fragment(() -> tpl("upper(#)", fstr(c[1]))));
            return;
        case SIZE:
            tpl("json_value(#, '$.size()' returning number)", fjson(c[0]));
            return;
        case INDEX_OF_ARRAY:
            // the children are [array, value, start, end]; the end is exclusive
            tpl("coalesce((select min(" + n(a) + ") - 1 from " + table(a) + " where " + raw(v(a))
                    + " = " + raw("#") + (c.length > 2 ? " and " + n(a) + " > #" : "")
                    + (c.length > 3 ? " and " + n(a) + " <= #" : "") + "), -1)",
                    fjson(c[0]), fjson(c[1]), c.length > 2 ? fnum(c[2]) : null,
                    c.length > 3 ? fnum(c[3]) : null);
            return;
        case INDEX_OF_CP:
            // the children are [string, substring, start, end]
            tpl("(instr(" + (c.length > 3 ? "substr(#, 1, #)" : "#") + ", #"
                    + (c.length > 2 ? ", # + 1" : "") + ") - 1)", childFragments(c));
            return;
        case BINARY_SIZE:
            tpl("lengthb(#)", fstr(c[0]));
            return;
        case BSON_SIZE:
            // the size of the document as JSON text
            tpl("lengthb(json_serialize(#))", fjson(c[0]));
            return;
        case RAND:
            sql.append("dbms_random.value");
            return;
        default:
            String part = datePart(t);
            if (part == null) {
                throw unsupported(t);
            }
            // Any other operator must be a date part; the date is c[0] and its timezone c[2].
            tplSame(part, fdate(c[0], c[2]));
        }
    }

    private void str(MongoExpression e) throws MongoSodaException {
        // A string literal is bound as a plain string, with no JSON round trip.
        if (e != null && e.getExpressionType() == ExpressionType.LITERAL
                && ((MongoLiteralOp) e).getValue().isString()) {
            bindString(((MongoLiteralOp) e).getValue().asString().getValue());
            return;
        }
        if (kind(e) != Kind.STR) {
            // Other kinds are read as varchar2(4000).
            tpl("json_value(#, '$' returning varchar2(4000))", fjson(e));
            return;
        }
        ExpressionType t = e.getExpressionType();
        MongoExpression[] c = e.getChildExpressions();
        switch (t) {
        case CONCAT:
            sql.append("(");
            join(c, " || ", this::str);
            sql.append(")");
            return;
        case SUBSTR_CP:
            // $substrCP counts from 0, while substr counts from 1.
            tpl("substr(#, # + 1, #)", fstr(c[0]), fnum(c[1]), fnum(c[2]));
            return;
        case TO_LOWER:
        case TO_UPPER:
            tpl(t == ExpressionType.TO_LOWER ? "lower(#)" : "upper(#)", fstr(c[0]));
            return;
        case TRIM:
        case LTRIM:
        case RTRIM:
            if (c.length == 1) {
                tpl(t.name().toLowerCase() + "(#)", fstr(c[0]));
            } else if (t == ExpressionType.TRIM) {
                // SQL trim takes a single character only, so rtrim then ltrim strip a set of
                // characters from both ends.
                Fragment chars = fstr(c[1]);
                tpl("ltrim(rtrim(#, #), #)", fstr(c[0]), chars, chars);
            } else {
                tpl(t.name().toLowerCase() + "(#, #)", fstr(c[0]), fstr(c[1]));
            }
            return;
        case REPLACE_ONE: {
            Fragment s = fstr(c[0]);
            Fragment find = fstr(c[1]);
            // Only the first occurrence is replaced, and with no occurrence the string is
            // unchanged. s and find each appear several times, so their binders repeat.
            tpl("case when instr(#, #) > 0 then substr(#, 1, instr(#, #) - 1) || # || substr(#,"
                    + " instr(#, #) + length(#)) else # end",
                    s, find, s, s, find, fstr(c[2]), s, s, find, find, s);
            return;
        }
        case TYPE: {
            // the Mongo type names of the SQL/JSON types
            Fragment value = fjson(c[0]);
            // Names that differ are mapped and the rest pass through as type2 gives them; a
            // missing value is 'missing'.
            tpl("coalesce(decode(json_value(#, '$.type2()'), 'float', 'double', 'number', 'decimal',"
                    + " 'boolean', 'bool', 'timestamp', 'date', 'binary', 'binData', 'id',"
                    + " 'objectId', json_value(#, '$.type2()')), 'missing')", value, value);
            return;
        }
        case DATE_TO_STRING:
            // the children are [date, format, timezone, onNull]
            tpl(c[3] == null ? "to_char(#, #)" : "coalesce(to_char(#, #), #)", fdate(c[0], c[2]),
                    dateFormat(c[1], t), c[3] == null ? null : fstr(c[3]));
            return;
        default:
            throw unsupported(t);
        }
    }

    /**
     * A field path ("$a.b") or a variable ("$$v.a"). A missing field is SQL NULL.
     */
    private void path(MongoPathExpr p) throws MongoSodaException {
        String var = p.getVariable();
        // Variables from $let, $filter, $map and $reduce are looked up before the built-in ones.
        Fragment base = vars.get(var);
        if (base == null) {
            switch (var) {
            case MongoPathExpr.VAR_CURRENT:
            case MongoPathExpr.VAR_ROOT:
                if (noInput) {
                    throw new Unsupported(MongoMessage.RR_DOCS_INVALID_EXPR.get());
                }
                // $$CURRENT and $$ROOT are both the document column.
                base = text("\"" + JSON_COLUMN_NAME + "\"");
                break;
            case MongoPathExpr.VAR_NOW:
                base = text("json_scalar(sys_extract_utc(systimestamp))");
                break;
            case MongoPathExpr.VAR_REMOVE:
                // $$REMOVE is SQL NULL, which drops the field in an object or a set.
                sql.append("null");
                return;
            default:
                throw new Unsupported(MongoMessage.RR_VAR_NOT_SUPPORTED.get(var));
            }
        }
        if (p.getSteps().length == 0) {
            put(base);
        } else {
            // The path is a fragment, so a # in a field name is not a placeholder.
            tpl("json_query(#, #)", base, text(pathLiteral(p.getSteps())));
        }
    }

    /**
     * $convert and the $toX operators, to the JSON value of the target type.
     */
    private void convert(ExpressionType target, MongoExpression input) throws MongoSodaException {
        switch (target) {
        case TO_BOOL:
            sql.append("case when ");
            cond(input);
            sql.append(" then json('true') else json('false') end");
            return;
        case TO_DATE: {
            // a number is milliseconds since 1970
            Fragment value = fjson(input);
            // A number is read as milliseconds, so 1500 becomes 1970-01-01 00:00:01.5. Any other
            // value is read as a JSON timestamp.
            tpl("case when json_value(#, '$.type()') in ('number', 'double', 'float') then"
                    + " json_scalar(timestamp '1970-01-01 00:00:00' + numtodsinterval(json_value(#,"
                    + " '$' returning number) / 1000, 'SECOND')) else json_scalar(json_value(#, '$'"
                    + " returning timestamp)) end", value, value, value);
            return;
        }
        case TO_DECIMAL:
            tpl("json_scalar(# as decimal)", fnum(input));
            return;
        case TO_DOUBLE:
            tpl("json_scalar(to_binary_double(#))", fnum(input));
            return;
        case TO_INT:
            // trunc goes toward zero: 2.7 gives 2 and -2.7 gives -2.
            tpl("json_scalar(trunc(#) as int)", fnum(input));
            return;
        case TO_LONG:
            tpl("json_scalar(trunc(#) as long)", fnum(input));
            return;
        case TO_STRING:
            tpl("json_scalar(#)", fstr(input));
            return;
        default:
            // The remaining target is $toObjectId: the string is read as hex into a binary id.
            tpl("json_scalar(hextoraw(#) as id)", fstr(input));
        }
    }

    /**
     * The $toX operator of a "to" of $convert (a type name or number), or null.
     */
    private static ExpressionType convertTarget(BsonValue to) {
        // An int32 type number and a type name select the same target. Any other value, including
        // one that is neither an int32 nor a string, gives null.
        String name = to.isInt32() ? String.valueOf(to.asInt32().getValue())
                : to.isString() ? to.asString().getValue() : "";
        switch (name) {
        case "double": case "1":
            return ExpressionType.TO_DOUBLE;
        case "string": case "2":
            return ExpressionType.TO_STRING;
        case "objectId": case "7":
            return ExpressionType.TO_OBJECT_ID;
        case "bool": case "8":
            return ExpressionType.TO_BOOL;
        case "date": case "9":
            return ExpressionType.TO_DATE;
        case "int": case "16":
            return ExpressionType.TO_INT;
        case "long": case "18":
            return ExpressionType.TO_LONG;
        case "decimal": case "19":
            return ExpressionType.TO_DECIMAL;
        default:
            return null;
        }
    }

    /**
     * The number of a date part operator, with # for the timestamp, or null for other operators.
     */
    private static String datePart(ExpressionType t) {
        switch (t) {
        case YEAR:
            return "extract(year from #)";
        case MONTH:
            return "extract(month from #)";
        case DAY_OF_MONTH:
            return "extract(day from #)";
        case HOUR:
            return "extract(hour from #)";
        case MINUTE:
            return "extract(minute from #)";
        case SECOND:
            // This keeps whole seconds only; the fraction belongs to the millisecond part.
            return "trunc(extract(second from #))";
        case MILLISECOND:
            // 12.3456 seconds gives trunc(12345.6) = 12345, and mod 1000 gives 345.
            return "mod(trunc(extract(second from #) * 1000), 1000)";
        case DAY_OF_YEAR:
            return "to_number(to_char(#, 'DDD'))";
        // Julian day numbers modulo 7 are 0 on Mondays; Mongo's days of the week start on Sunday
        case DAY_OF_WEEK:
            // Sunday is (6 + 1) mod 7 + 1 = 1 and Monday is (0 + 1) mod 7 + 1 = 2, up to Saturday
            // = 7.
            return "(mod(to_number(to_char(#, 'J')) + 1, 7) + 1)";
        case ISO_DAY_OF_WEEK:
            // Monday is 1 and Sunday is 7.
            return "(mod(to_number(to_char(#, 'J')), 7) + 1)";
        // weeks start on Sunday; days before the first Sunday are in week 0
        case WEEK:
            // For a year starting on a Monday, January 1 is (1 + 6 - 1) / 7 = 0. The next Sunday,
            // January 7, is (7 + 6 - 0) / 7 = 1.
            return "trunc((to_number(to_char(#, 'DDD')) + 6"
                    + " - mod(to_number(to_char(#, 'J')) + 1, 7)) / 7)";
        case ISO_WEEK:
            return "to_number(to_char(#, 'IW'))";
        case ISO_WEEK_YEAR:
            return "to_number(to_char(#, 'IYYY'))";
        default:
            return null;
        }
    }

    /**
     * The date as a timestamp, in the time zone when there is one.
     */
    private Fragment fdate(MongoExpression date, MongoExpression timezone)
            throws MongoSodaException {
        // Without a timezone, the timestamp is taken as it is stored.
        if (timezone == null) {
            return fragment(() -> tpl("json_value(#, '$' returning timestamp)", fjson(date)));
        }
        // The stored timestamp is read as UTC, moved to the zone and cast back to a plain
        // timestamp, so extract and to_char see the local fields.
        return fragment(() -> tpl("cast(from_tz(json_value(#, '$' returning timestamp), 'UTC') at"
                + " time zone # as timestamp)", fjson(date), fstr(timezone)));
    }

    /**
     * A Mongo date format (%Y-%m-%d...), which must be a string literal, bound as the datetime
     * format of to_char and to_timestamp; the default is Mongo's ISO format.
     */
    private Fragment dateFormat(MongoExpression format, ExpressionType t)
            throws MongoSodaException {
        // The format must be known when the SQL is written so that it can be translated.
        if (format != null && (format.getExpressionType() != ExpressionType.LITERAL
                || !((MongoLiteralOp) format).getValue().isString())) {
            throw new Unsupported(MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get("format", t.getName()));
        }
        String f = format == null ? "%Y-%m-%dT%H:%M:%S.%LZ"
                : ((MongoLiteralOp) format).getValue().asString().getValue();
        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < f.length(); i++) {
            String part = null;
            // A % followed by another % is a literal %: the first is skipped and the second is
            // written as text.
            if (f.charAt(i) == '%' && i + 1 < f.length() && f.charAt(i + 1) != '%') {
                part = switch (f.charAt(++i)) {
                case 'Y' -> "YYYY";
                case 'm' -> "MM";
                case 'd' -> "DD";
                case 'H' -> "HH24";
                case 'M' -> "MI";
                case 'S' -> "SS";
                case 'L' -> "FF3";
                case 'j' -> "DDD";
                case 'G' -> "IYYY";
                case 'V' -> "IW";
                default -> throw new Unsupported(
                        MongoMessage.PSH_OP_FIELD_NOT_SUPPORT.get("format", t.getName()));
                };
            } else if (f.charAt(i) == '%') {
                i++;
            }
            // other characters are literal text, quoted in the datetime format
            if (part == null && !quoted || part != null && quoted) {
                out.append('"');
                quoted = !quoted;
            }
            out.append(part == null ? String.valueOf(f.charAt(i)) : part);
        }
        // A format that ends in literal text is still inside quotes, which are closed here.
        String oracleFormat = quoted ? out.append('"').toString() : out.toString();
        // The format is bound as a string, so it is a value rather than SQL text.
        return fragment(() -> bindString(oracleFormat));
    }

    /** The elements of an array as an array again: filtered (where) and ordered, [] if none. */
    private static String arrayOf(String a, String order, String where) {
        // The array's # is in the from clause, after any # in the order, and the where follows it.
        // When no element is selected, the result is [].
        return "coalesce((select json_arrayagg(" + v(a) + " order by " + order + " returning json)"
                + " from " + table(a) + (where == null ? "" : " where " + where) + "), json('[]'))";
    }

    /** The rows of an array's elements ("V"), with their positions from 1 ("N"). */
    private static String table(String a) {
        return "json_table(#, '$[*]' columns (\"N\" for ordinality, \"V\" json path '$')) " + a;
    }

    private static String v(String a) {
        return a + ".\"V\"";
    }

    private static String n(String a) {
        return a + ".\"N\"";
    }

    /** Whether the element of alias a is in the array of the next placeholder. */
    private static String member(String a) {
        return "json_exists(#, '$[*]?(@ == $v)' passing " + v(a) + " as \"v\")";
    }

    /** A JSON value (JSON null when missing) as a key that compares across types in sort order. */
    private static String raw(String value) {
        return "json_value(coalesce(" + value + ", json('null')), '$' returning any ora_rawcompare)";
    }

    private static String pathLiteral(String... steps) {
        StringBuilder b = new StringBuilder("'");
        SQLBuilder.getPathInLiteral(Arrays.asList(steps), b);
        return b.append("'").toString();
    }

    /**
     * Every call gives a new name ("E1", "E2", ...) and the counter never goes back, so nested
     * json_table aliases never clash. A name taken by a branch that does not use it only skips a
     * number.
     */
    private String alias() {
        return "\"E" + (++aliasCount) + "\"";
    }

    private static Unsupported unsupported(ExpressionType t) {
        return new Unsupported(MongoMessage.PSH_OP_NOT_SUPPORT.get(t.getName()));
    }

    private void concat(MongoExpression[] c) throws MongoSodaException {
        String a = alias();
        sql.append("(select json_arrayagg(").append(v(a)).append(" order by ").append(a)
                .append(".\"I\", ").append(n(a)).append(" returning json) from json_table(json_array(");
        join(c, ", ", this::json);
        sql.append(" null on null returning json), '$[*]' columns (\"I\" for ordinality, nested path"
                + " '$[*]' columns (\"N\" for ordinality, \"V\" json path '$'))) ").append(a).append(")");
    }

    /** -1, 0 or 1 as x is less than, equal to or greater than y. */
    private void compare(Fragment x, Fragment y) {
        // Each side appears twice in the case, with its binders.
        tpl("case when # < # then -1 when # > # then 1 else 0 end", x, y, x, y);
    }

    /**
     * Every argument is written as a number.
     */
    private void function(String name, MongoExpression... args) throws MongoSodaException {
        sql.append(name).append("(");
        join(args, ", ", this::num);
        sql.append(")");
    }

    private Fragment[] childFragments(MongoExpression[] c) throws MongoSodaException {
        // $indexOfCP: the end (if any) goes with the string, then the substring and the start
        List<Fragment> list = new ArrayList<>();
        list.add(fstr(c[0]));
        if (c.length > 3) {
            list.add(fnum(c[3]));
        }
        list.add(fstr(c[1]));
        if (c.length > 2) {
            list.add(fnum(c[2]));
        }
        return list.toArray(new Fragment[0]);
    }

    private void join(MongoExpression[] c, String sep, Writer writer) throws MongoSodaException {
        for (int i = 0; i < c.length; i++) {
            sql.append(i == 0 ? "" : sep);
            writer.write(c[i]);
        }
    }

    /**
     * Writes the body with the variables bound, into a fragment.
     */
    private Fragment scoped(MongoExpression body, Writer writer, String[] names, Fragment... values)
            throws MongoSodaException {
        // The whole map is restored, not just the bound names removed. So an inner variable that
        // reuses an outer name shadows it only within the body. The finally restores the map also
        // when the body throws Unsupported.
        Map<String, Fragment> saved = new HashMap<>(vars);
        for (int i = 0; i < names.length; i++) {
            vars.put(names[i], values[i]);
        }
        try {
            return fragment(() -> writer.write(body));
        } finally {
            vars.clear();
            vars.putAll(saved);
        }
    }

    /**
     * Writes into a fragment of its own instead of the statement, so that the text (with its
     * binders) can be placed, or repeated, later.
     */
    private Fragment fragment(Emit emit) throws MongoSodaException {
        // Swapping both the text and the binder list keeps each '?' paired with its binder. A
        // fragment's binders are added only when its text is placed, so a fragment placed twice
        // binds its values twice, once per '?'. This happens with tplSame, $replaceOne and $cmp.
        SQLBuilder savedSql = sql;
        List<StatementBinder> savedBinds = bindValues;
        sql = new SQLBuilder();
        bindValues = new ArrayList<>();
        try {
            emit.run();
            return new Fragment(sql.toString(), bindValues);
        } finally {
            sql = savedSql;
            bindValues = savedBinds;
        }
    }

    private Fragment fjson(MongoExpression e) throws MongoSodaException {
        return fragment(() -> json(e));
    }

    private Fragment fcond(MongoExpression e) throws MongoSodaException {
        return fragment(() -> cond(e));
    }

    private Fragment fnum(MongoExpression e) throws MongoSodaException {
        return fragment(() -> num(e));
    }

    private Fragment fstr(MongoExpression e) throws MongoSodaException {
        return fragment(() -> str(e));
    }

    private static Fragment text(String text) {
        // A fragment without binders, for SQL text that has no placeholders.
        return new Fragment(text, List.of());
    }

    /**
     * Text and binders are added together, which keeps the binders in text order.
     */
    private void put(Fragment f) {
        sql.append(f.text());
        bindValues.addAll(f.binds());
    }

    /**
     * Writes the text with each # replaced by the next fragment (null ones are skipped).
     */
    private void tpl(String text, Fragment... args) {
        // Fragments must be given in the order their # appear in the text, because each fragment's
        // binders are added where its text goes. A null stands for a # the text leaves out, as
        // with the optional start and end of $indexOfArray.
        List<Fragment> list = new ArrayList<>();
        for (Fragment f : args) {
            if (f != null) {
                list.add(f);
            }
        }
        int next = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '#') {
                put(list.get(next++));
            } else {
                sql.append(text.charAt(i));
            }
        }
    }

    /** Writes the text with every # replaced by the same fragment. */
    private void tplSame(String text, Fragment f) {
        // There is one copy of the fragment per #, so its binders are added once per occurrence.
        Fragment[] args = new Fragment[(int) text.chars().filter(ch -> ch == '#').count()];
        Arrays.fill(args, f);
        tpl(text, args);
    }
}
