package oracle.ml.agg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OraclePreparedStatement;
import oracle.json.util.ByteArray;
import oracle.ml.ChangeStream;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoCursor;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonGenerator;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonParser;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

/**
 * The cursor for the $changeStream aggregation.
 *
 * This uses a SQL result set under the hood.  Each time we execute the
 * result set, we bind the highest log id we know about into the query so
 * we only get items that are newer than the last one we know about.
 * When the $changeStream is restarted by passing a resume token, we just
 * update what the minimum id for the logical log is, and then execute
 * the result set.
 *
 * In the case where the result set can't be executed because the
 * underlying view no longer exists, this cursor instead returns a
 * special invalid event, which is the convention for $changeStream
 * cursors.  The invalid event carries a resume token for the last log
 * id that was read.
 */
public class MongoCursorChangeStream extends MongoCursor {
    OracleJsonFactory factory;

    MongoStageSQL sqlStage;
    PreparedStatement pstmt;
    ResultSet rs;

    // The highest log id seen so far; used as the lower bound of the query.
    LogId maxLogId; 

    String maxLogSql;
    RsState rsState;

    public static class LogIdBinder implements AbstractSQLStageBuilder.StatementBinder {
        LogId logId;

        void setLogId(LogId id) {
            logId = id;
        }

        @Override
        public int bind(OraclePreparedStatement stmt, int bindIdx,
                MongoSodaHandler dbh)
                throws SQLException, MongoSodaException {
            bindIdx++;
            // The pair (commitScn, xcn) fills two consecutive bind slots; the returned index is
            // the last slot used, so the next binder starts after it.
            stmt.setLong(bindIdx, logId.commitScn);
            bindIdx++;
            stmt.setLong(bindIdx, logId.xcn);
            return bindIdx;
        }
    }

    // LogId is the id of each event. It is encoded as hex OSON of an
    // object with the fields scn (the commit SCN), xcn, and an optional
    // invalid flag.
    public record LogId(long commitScn, long xcn, boolean invalid, String source)
            implements Comparable<LogId> {
        /**
         * The token is hex text of OSON bytes; any failure to decode it or to find scn/xcn is
         * reported as a bad resume token rather than a raw runtime error.
         */
        public static LogId parse(String logid, OracleJsonFactory factory)
                throws MongoSodaException {
            try {
                byte[] oson = ByteArray.hexToRaw(logid);
                OracleJsonObject obj = 
                    factory.createJsonBinaryValue(ByteBuffer.wrap(oson)).
                    asJsonObject();

                long commitScn = obj.getLong("scn");
                long xcn = obj.getLong("xcn");
                boolean invalid = obj.getBoolean("invalid", false);

                // The original hex string is kept as source so getMaxLogId can hand back exactly
                // the token the client saw.
                return new LogId(commitScn, xcn, invalid, logid);
            } catch (RuntimeException e) {
                throw new MongoSodaException(MongoMessage.
                        RR_CHANGESTREAM_BAD_TOKEN, e);
            }
        }

        /**
         * Ordering is by commit SCN first, then xcn; the invalid flag and source play no part, so
         * an invalid token equals the valid one with the same numbers.
         */
        @Override
        public int compareTo(LogId o) {
            int cmp = Long.compare(commitScn, o.commitScn);
            if (cmp != 0) {
                return cmp;
            }

            return Long.compare(xcn, o.xcn);
        }
    }

    enum RsState {
        // The next call to rs.next() will tell if there is another element.
        CALL_NEXT,
        // We already know that rs.next() is true, and hasNext() has
        // returned true.
        ON_NEXT,
        // rs.next() returned an invalidation error, but we are still in a 
        // 'hasNext() == true' state.
        NEXT_INVALID,
        // We have returned an invalidation event, and now we have told the
        // client that there is no next item instead of returning another
        // invalid event.
        INVALID,
    };

    public MongoCursorChangeStream(MongoSodaHandler dbHandler, String collName,
            MongoStageSQL sql, ChangeStream.ChangeStreamCollection col, LogId startAt) 
            throws MongoSodaException {
        super(dbHandler.getManager().assignCursor(), collName, dbHandler);

        sqlStage = sql;
        rsState = RsState.CALL_NEXT;

        SQLBuilder builder = new SQLBuilder();
        builder.append("select max(COMMIT_SCN) from ");
        builder.appendQualifiedName(dbHandler.getDBObjectSchemaName(), 
                col.directiveViewName());
        maxLogSql = builder.toString();

        factory = dbHandler.getManager().getJsonFactory();

        maxLogId = startAt;

        prepare();
        dbHandler.attachCursor();
    }

    private void prepare() throws MongoSodaException {
        Connection conn = getSodaHandler().getConnection();
        if (maxLogId == null) {
            try (PreparedStatement stmt = conn.prepareStatement(maxLogSql)) {
                ResultSet rs = stmt.executeQuery();
                // max() over an empty view still yields one row with SQL NULL, which getLong reads
                // as 0, so the start point becomes SCN 0.
                if (rs.next()) {
                    long maxCommitScn = rs.getLong(1);
                    // With no resume token the stream starts after every existing event: xcn is
                    // Long.MAX_VALUE so any log id with the current max SCN compares lower, and
                    // only later commits are returned.
                    maxLogId = new LogId(maxCommitScn, Long.MAX_VALUE, 
                            false, null);
                }
                rs.close();
                // if no row was returned, start at the beginning of time.
                if (maxLogId == null) {
                    maxLogId = new LogId(0, 0, false, null);
                }
            } catch (SQLException e) {
                throw new MongoSodaException(e);
            }
        }

        try {
            pstmt= conn.prepareStatement(sqlStage.getSql());
            refreshResultSet();
        } catch (SQLException e) {
            // The constructor fails, so no cursor is left to close the statement later.
            try {
                closeInternal();
            } catch (IOException e2) {
                e.addSuppressed(e2);
            }
            throw new MongoSodaException(e);
        }
    }

    /**
     * Re-executes the same statement with the current maxLogId, so each refresh only sees events
     * after the last one returned.
     */
    private void refreshResultSet() throws SQLException, MongoSodaException {
        if (rs != null) {
            rs.close();
        }

        // The log id bound is always the first set of bind values,
        // and its first binder is the LogIdBinder.
        List<List<AbstractSQLStageBuilder.StatementBinder>> bindsList = sqlStage.getBindValues();
        List<AbstractSQLStageBuilder.StatementBinder> binds = bindsList.get(0);
        // Relies on the stage putting the LogIdBinder first in the first bind group; any other
        // order fails this cast.
        LogIdBinder idBinder = (LogIdBinder) binds.get(0);
        idBinder.setLogId(maxLogId);

        // Binders receive the index of the last slot filled and pre-increment it, so starting at 0
        // makes the first bind position 1.
        int index = 0; 
        for (AbstractSQLStageBuilder.StatementBinder binder : binds) {
            index = binder.bind((OraclePreparedStatement) pstmt, index, 
                    getSodaHandler());
        }
        rs = pstmt.executeQuery();
    }

    @Override
    public boolean hasNext() throws MongoSodaException {
        // ON_NEXT and NEXT_INVALID already hold a pending item, so hasNext stays true without
        // advancing the result set until nextInternal consumes it.
        switch (rsState) {
        case ON_NEXT:
        case NEXT_INVALID: 
            return true;
        case INVALID:
          return false;
        default:
            break;
        }

        try {
            // The current result set is drained first; only when it is exhausted is the query
            // rerun for newer events.
            if (rs.next()) {
                rsState = RsState.ON_NEXT;
                return true;
            } 

            // we didn't get any new elements, so try to refresh
            // the result set.
            refreshResultSet();
            if (rs.next()) {
                rsState = RsState.ON_NEXT;
                return true;
            } else {
                // rsState stays CALL_NEXT, so a later hasNext polls the view again; an empty
                // stream is not terminal.
                return false;
            }
        } catch (SQLException e) {
            if (isInvalidationError(e)) {
              // When we get an invalidation error, we need to
              // return an invalid event.  This is done in
              // nextInternal.  To allow that to happen, we
              // return true from hasNext, to indicate that an
              // element of the stream is available.
              rsState = RsState.NEXT_INVALID;
              return true;
            } else {
                throw new MongoSodaException(e);
            }
        }
    }

    // ORA-00942: table or view does not exist
    private boolean isInvalidationError(SQLException e) {
        // Only a missing table or view counts as invalidation; every other SQL error propagates.
        return e.getErrorCode() == 942;
    }

    @Override
    public BsonDocument nextInternal() throws MongoSodaException {
      // The pending invalidate event is returned exactly once, after which INVALID makes hasNext
      // false for good.
      if (rsState == RsState.NEXT_INVALID) {
        // If the result set becomes invalidated,
        // then we have to issue an invalidation event instead of
        // a real change.
        rsState = RsState.INVALID;
        return invalidEvent(); 
      }
        // Calling nextInternal without hasNext still works: hasNext performs the advance and state
        // change here, and an invalidation it meets is returned by the branch above.
        if (!hasNext()) {
            return null;
        } else if (rsState == RsState.NEXT_INVALID) {
            return nextInternal();
        }

        try {
            OracleJsonDatum data = 
                rs.getObject(1, OracleJsonDatum.class);
            BsonDocument bdoc = toBsonDocument(data);

            BsonDocument logiddoc = (BsonDocument) bdoc.get("_id");
            if (logiddoc == null || !logiddoc.containsKey("_data")) {
                throw new MongoSodaException(MongoMessage.
                        RR_CHANGESTREAM_MISSING_ID.get());
            }

            String logidstr = logiddoc.getString("_data").getValue();
            LogId logId = LogId.parse(logidstr, factory);
            // maxLogId only moves forward, so rows arriving out of order cannot lower the bound
            // used on the next refresh.
            if (logId.compareTo(maxLogId) > 0) {
                maxLogId = logId;
            }

            // Marks the row consumed so the next hasNext advances the result set.
            rsState = RsState.CALL_NEXT;
            return bdoc;
        } catch (SQLException e) {
            if (isInvalidationError(e)) {
                rsState = RsState.INVALID;
                return invalidEvent();
            }
            throw MongoSodaException.fromSqlException(e);
        }
    }

    // If the result set becomes invalidated, then we generate an
    // invalidation change.  Apart from the _id (which gives a resume
    // token), the clusterTime, and a field 'operationType' with the
    // value "invalidate", the rest is unspecified.
    //
    // _id here is the last log id that we successfully did a read for,
    // marked as invalid.
    private BsonDocument invalidEvent() {
        BsonDocument doc = new BsonDocument();
        OracleJsonObject obj = factory.createObject();
        // The token reuses the numbers of the last event read, so resuming from it starts after
        // that event; invalid marks it as an invalidate token.
        obj.put("scn", maxLogId.commitScn);
        obj.put("xcn", maxLogId.xcn);
        obj.put("invalid", true);
        ByteArrayOutputStream oson = new ByteArrayOutputStream();
        OracleJsonGenerator gen = factory.createJsonBinaryGenerator(oson);
        gen.write(obj);
        gen.close();
        String idVal = ByteArray.rawToHex(oson.toByteArray());
        doc.put("_id", new BsonDocument("_data", new BsonString(idVal)));

        long scn = maxLogId.commitScn;
        // The 64-bit SCN is split into seconds and increment halves; for example SCN
        // 0x0000000500000007 gives time 5 and increment 7.
        BsonTimestamp clusterTime = 
            new org.bson.BsonTimestamp((int) (scn >>> 32), (int) scn);
        doc.put("clusterTime", clusterTime);
        doc.put("operationType", new org.bson.BsonString("invalidate"));

        return doc;
    }

    private BsonDocument toBsonDocument(OracleJsonDatum datum) 
            throws MongoSodaException {
        BasicOutputBuffer outBuffer = new BasicOutputBuffer();
        BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);

        // The JSON factory of the stage context is used here, which may differ from the handler's
        // factory field used for log ids.
        byte[] oson = datum.shareBytes();
        OracleJsonFactory factory = sqlStage.getContext().getJsonFactory();
        OracleJsonParser parser = 
            factory.createJsonBinaryParser(ByteBuffer.wrap(oson));
        BsonOsonCodecFactory.writeEvents(parser, writer, true);
        parser.close();

        // Iterating a RawBsonDocument decodes each value, letting clusterTime be replaced while
        // other fields are copied as is.
        RawBsonDocument doc = new RawBsonDocument(outBuffer.toByteArray());

        BsonDocument result = new BsonDocument();

        for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
          String key = e.getKey();
          BsonValue value = 
            decodeClusterTime(key, e.getValue());
          result.put(key, value);
        }

        return result;
    }

    /**
     * Only a clusterTime document with exactly the int32 fields t and i becomes a BsonTimestamp;
     * any other shape is left unchanged.
     */
    private BsonValue decodeClusterTime(String key, BsonValue value) {
      if (!"clusterTime".equals(key) || !value.isDocument()) {
        return value;
      }
      BsonDocument doc = value.asDocument();
      if (doc.size() != 2 || !doc.containsKey("i") || !doc.containsKey("t")) {
        return value;
      } 
     
      BsonValue i = doc.get("i");
      BsonValue t = doc.get("t");

      // A {t, i} document of two int32 values is turned back into a
      // BsonTimestamp.
      if (i == null || t == null || !i.isInt32() || !t.isInt32()) {
        return value;
      }

      return new BsonTimestamp(t.asInt32().getValue(), i.asInt32().getValue());
    }

    @Override
    protected void closeInternal() throws IOException {
        try {
            if (pstmt != null) {
                pstmt.close();
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void setPrefetch(int prefetch) throws MongoSodaException {
        try {
            if (rs != null) {
                // A non-positive prefetch falls back to the configured cursor default. It applies
                // only to the current result set, so a refresh may not keep it.
                rs.setFetchSize(prefetch > 0 ? prefetch :
                        conf().getCursorPrefetch());
            }
        } catch (SQLException e) {
            throw new MongoSodaException(e);
        }
    }

    private MongoConfiguration conf() {
        return sqlStage.getContext().getConfiguration();
    }

    public String getMaxLogId() {
        return maxLogId.source;
    }
}
