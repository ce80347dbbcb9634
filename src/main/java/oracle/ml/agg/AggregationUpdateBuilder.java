package oracle.ml.agg;

import oracle.ml.AggregationUpdateOptions;
import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;

/**
 * Builds the one statement of a pipeline update (u: [stages]). The stages ($addFields/$set,
 * $project/$unset, $replaceRoot/$replaceWith) are WITH queries over one document, the first of
 * which reads the row being updated:
 * <pre>
 * update "S"."T" t set t."DATA" = (with "Q1" ("DATA") as (select t."DATA" from sys.dual), ...
 * select "DATA" from "Qn") where json_exists(...) [and rownum = 1] [returning "DATA" into ?]
 * </pre>
 * With an upsert seed (bound first) the statement inserts the document the stages make of it:
 * <pre>
 * insert into "S"."T" ("DATA") values ((with "Q1" ("DATA") as (select ? from sys.dual), ...
 * select "DATA" from "Qn")) returning "DATA" into ?
 * </pre>
 */
public class AggregationUpdateBuilder extends AbstractSQLStageBuilder {

    private final AggregationUpdateOptions options;

    /**
     * The command argument is null at every call site and is not read.
     */
    public AggregationUpdateBuilder(MongoSodaHandler handler, MongoCmd cmd, boolean allowBinds,
            AggregationUpdateOptions options) {
        super(handler, allowBinds);
        this.options = options;
    }

    /**
     * Starts the update (or the insert of an upsert) of the handler's current collection, which
     * collName names, and its first query: the document.
     */
    public void setInitialStatement(String collName) throws MongoSodaException {
        // An upsert seed turns the statement into an insert of the document that the stages make
        // of the seed; without a seed, the row is updated in place.
        boolean insert = options.getNewDoc() != null;
        String content = handler.getContentColumnName();
        sql.append(insert ? "insert " : "update ");
        sql.appendHint(handler.getOracleHint(options.getHint()));
        sql.append(insert ? "into " : "");
        sql.appendQualifiedName(handler.getDBObjectSchemaName(), handler.getDbObjectName());
        if (insert) {
            sql.append(" (");
            sql.appendId(content);
            // There are two parentheses: one opens the values list and one opens the scalar
            // subquery. build closes both, the subquery through appendWithClauseSelectAndSet and
            // the list with its extra ")".
            sql.append(") values ((");
        } else {
            sql.append(" t set t.");
            sql.appendId(content);
            // The new content is a scalar subquery over the row. appendWithClauseSelectAndSet must
            // close it before the where clause is appended.
            sql.append(" = (");
        }
        sql.appendNewline(0);
        appendBeginQuery();
        sql.appendNewline(1);
        if (insert) {
            // The seed takes this placeholder. It is written before any stage, so it is the first
            // bind position.
            sql.append("select ? from sys.dual");
        } else {
            sql.append("select t.");
            sql.appendId(content);
            sql.append(" from sys.dual");
        }
        appendEndQuery(false, true);
    }

    @Override
    protected AddStageResult addStageInternal(PipelineStage stage, int queryRef, boolean isView)
            throws MongoSodaException {
        // Only the document-shaping stages are allowed. All four projection kinds work on the
        // single JSON column; any other stage fails with RR_INVALID_UPDATE.
        switch (stage.getStageType()) {
            case PROJECT:
            case ADD_FIELDS:
            case SET:
            case UNSET:
                return addStageProject((MongoStageProject) stage, queryRef,
                        new String[] {JSON_COLUMN_NAME}, null);
            case REPLACE_ROOT:
                return addStageReplaceRoot((MongoStageReplaceRoot) stage, queryRef, null);
            default:
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_UPDATE,
                        stage.getStageType().getName() + " is not allowed to be used within an update");
        }
    }

    /**
     * The number of the last query.
     */
    public int getQueryCount() {
        return queryCount;
    }

    /**
     * Ends the WITH clause, and the new content, with the select of the query numbered.
     */
    public void appendWithClauseSelectAndSet(int queryRef) {
        sql.appendNewline(0);
        sql.append("select ");
        sql.appendIdNoCheck(JSON_COLUMN_NAME);
        sql.append(" from ");
        appendQueryNameAsId(queryRef);
        sql.append(")");
    }

    /**
     * The rows the filter (a QBE) selects; an update of one document takes the first.
     */
    public void appendWhereAndOrderBy(BsonDocument filter, int indent) throws MongoSodaException {
        // A null or empty filter adds no where clause, so every row qualifies unless the update is
        // of one document.
        boolean where = filter != null && !filter.isEmpty();
        if (where) {
            appendWhereAndOrderBy(filter, indent, JSON_COLUMN_NAME, false);
        }
        if (options.isUpdateOne()) {
            sql.appendNewline(indent);
            // rownum = 1 keeps whichever row comes first. With no filter, this line opens the
            // where clause itself.
            sql.append(where ? "and " : "where ").append("rownum = 1");
        }
    }

    /**
     * The statement; it returns the new document when it inserts one or the caller asks for it.
     */
    @Override
    public MongoStageSQL build() throws MongoSodaException {
        // Only the insert is closed here. It has no where clause, so nothing follows its subquery.
        if (options.getNewDoc() != null) {
            appendWithClauseSelectAndSet(queryCount);
            sql.append(")");
        }
        // The returning clause must come after the where and rownum conditions. That is why it is
        // added only when the statement is built.
        if (options.getNewDoc() != null || options.isReturnDocNew()) {
            sql.appendNewline(0);
            sql.append("returning ");
            sql.appendId(handler.getContentColumnName());
            sql.append(" into ?");
        }
        MongoStageSQL stage = new MongoStageSQL();
        stage.setSQL(sql.toString());
        stage.setBindValues(bindValues);
        return stage;
    }
}
