package oracle.ml.agg;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleType;
import oracle.ml.MongoContext;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.oson.BsonOsonCodecFactory;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * A SQL statement with its bind values: the statement built for a whole pipeline, or the $sql
 * stage given by the user. The $sql argument is the statement text, or a document with
 * statement, the positional values of binds (or batch, an array of such value arrays, one per
 * execution), inputName (the name under which the statement reads the preceding stage) and
 * resetSession (the statement changes the session state).
 */
public class MongoStageSQL extends PipelineStage {

    /**
     * An action run before the statement (onPrepare), after it ran through (onSuccess) or when it
     * failed (onError).
     */
    public interface ExecutionHook {
        void execute(MongoStageSQL stage) throws MongoSodaException;
    }

    private String sql;
    /**
     * One list of binders per execution; more than one only in batch mode.
     */
    private List<List<AbstractSQLStageBuilder.StatementBinder>> bindValues;
    private boolean batch;
    private String inputName;
    private boolean resetSession;

    private ExecutionHook onPrepare;
    private ExecutionHook onSuccess;
    private ExecutionHook onError;

    private MongoSodaHandler handler;
    private MongoContext context;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // In the string form there are no binds, bindValues stays null and batch stays false.
        if (stageVal.isString()) {
            sql = stageVal.asString().getValue();
            return;
        }
        BsonDocument doc = assertDocument(stageVal);
        for (String key : doc.keySet()) {
            switch (key) {
            case "statement":
                sql = getString(doc, key);
                break;
            case "binds":
                // binds makes one execution with a single list of values.
                bindValues = new ArrayList<>();
                bindValues.add(createBinders(getArrayIfExists(doc, key)));
                break;
            case "batch":
                BsonArray entries = getArrayIfExists(doc, key);
                // An empty batch, or a batch given together with binds, is rejected.
                if (entries.isEmpty() || doc.containsKey("binds")) {
                    throw MongoSodaException.buildException(MongoMessage.RR_BAD_BATCH);
                }
                batch = true;
                bindValues = new ArrayList<>();
                for (BsonValue entry : entries) {
                    // Each entry is one execution. For example, batch [[1, "a"], [2, "b"]] runs
                    // the statement twice.
                    if (!entry.isArray()) {
                        throw MongoSodaException.buildException(MongoMessage.RR_BAD_BATCH_NO_ARR);
                    }
                    bindValues.add(createBinders(entry.asArray()));
                }
                break;
            case "inputName":
                inputName = getString(doc, key);
                break;
            case "resetSession":
                // resetSession must be a boolean; any other type fails in assertType.
                resetSession = assertType(doc.get(key), doc.get(key).isBoolean(), key).asBoolean().getValue();
                break;
            default:
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        getStageType().getName());
            }
        }
        // In the document form statement is required. For example, {binds: [1]} alone fails here.
        if (sql == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE,
                    getStageType().getName(), "statement");
        }
    }

    /**
     * One binder that sets the values to the next positions, in order.
     */
    private static List<AbstractSQLStageBuilder.StatementBinder> createBinders(BsonArray values)
            throws MongoSodaException {
        // NaN and infinite decimals are rejected when the stage is parsed, because BigDecimal
        // cannot hold them and the bind would fail later.
        for (BsonValue value : values) {
            if (value.isDecimal128()) {
                Decimal128 dec = value.asDecimal128().getValue();
                if (dec.isNaN() || dec.isInfinite()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_BIND_NAN, dec);
                }
            }
        }
        List<AbstractSQLStageBuilder.StatementBinder> binders = new ArrayList<>();
        // index is the last position already used, and the binder returns the last position it
        // set. For example, called with 2 and three values, it binds 3, 4 and 5 and returns 5.
        binders.add((stmt, index, handler) -> {
            for (BsonValue value : values) {
                bindValue(stmt, ++index, value);
            }
            return index;
        });
        return binders;
    }

    /**
     * Scalars are bound as SQL values, documents, arrays and the other BSON types as JSON.
     */
    private static void bindValue(OraclePreparedStatement stmt, int index, BsonValue value)
            throws SQLException, MongoSodaException {
        switch (value.getBsonType()) {
        case STRING:
            stmt.setString(index, value.asString().getValue());
            break;
        case INT32:
            stmt.setInt(index, value.asInt32().getValue());
            break;
        case INT64:
            stmt.setLong(index, value.asInt64().getValue());
            break;
        case DOUBLE:
            stmt.setDouble(index, value.asDouble().getValue());
            break;
        case DECIMAL128:
            // through the text, which also turns -0 into 0
            stmt.setBigDecimal(index, new BigDecimal(value.asDecimal128().getValue().toString()));
            break;
        case BOOLEAN:
            stmt.setBoolean(index, value.asBoolean().getValue());
            break;
        case DATE_TIME:
            // The milliseconds are read in UTC, so the session time zone does not shift the
            // timestamp.
            stmt.setTimestamp(index, new Timestamp(value.asDateTime().getValue()),
                    Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            break;
        case NULL:
            stmt.setNull(index, Types.NULL);
            break;
        default:
            // Documents, arrays and every other BSON type are encoded as OSON and bound with the
            // JSON type.
            stmt.setObject(index, BsonOsonCodecFactory.encodeValue(value), OracleType.JSON);
            break;
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.SQL;
    }

    public String getSql() {
        return sql;
    }

    public void setSQL(String sql) {
        this.sql = sql;
    }

    /**
     * The bind lists, one per execution, or null when the statement has no binds.
     */
    public List<List<AbstractSQLStageBuilder.StatementBinder>> getBindValues() {
        return bindValues;
    }

    /**
     * Sets the binders of a single execution.
     */
    public void setBindValues(List<AbstractSQLStageBuilder.StatementBinder> binds) {
        // Any earlier lists, including batch lists, are replaced. The batch flag is left as it
        // was.
        bindValues = new ArrayList<>();
        bindValues.add(binds);
    }

    public boolean isBatch() {
        return batch;
    }

    public String getInputName() {
        return inputName;
    }

    public boolean isResetSession() {
        return resetSession;
    }

    /**
     * The update count of DML is always returned.
     */
    public boolean isSuppressUpdateCount() {
        return false;
    }

    /**
     * Columns to read as JSON beyond those the driver reports as JSON: none.
     */
    public BitSet getJsonColumns() {
        return null;
    }

    public ExecutionHook onPrepare() {
        return onPrepare;
    }

    /**
     * This returns the same hook as onPrepare().
     */
    public ExecutionHook getOnPrepare() {
        return onPrepare;
    }

    public void setOnPrepare(ExecutionHook hook) {
        onPrepare = hook;
    }

    public ExecutionHook onSuccess() {
        return onSuccess;
    }

    public void setOnSuccess(ExecutionHook hook) {
        onSuccess = hook;
    }

    public ExecutionHook onError() {
        return onError;
    }

    public void setOnError(ExecutionHook hook) {
        onError = hook;
    }

    public void setHandler(MongoSodaHandler handler, MongoContext context) {
        this.handler = handler;
        this.context = context;
    }

    public MongoSodaHandler getHandler() {
        return handler;
    }

    public MongoContext getContext() {
        return context;
    }
}
