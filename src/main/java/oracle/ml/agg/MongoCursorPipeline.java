/*
 * Runs one SQL statement supplied by a pipeline stage and returns its outcome as a cursor of BSON
 * documents. The first hasNext or nextInternal call leaves INIT through prepare, which executes
 * the statement (batched or single) and picks the next state: row iteration, one update count, an
 * array of batch counts, or finished. Each row becomes a RawBsonDocument written through a reused
 * output buffer. A lone JSON column is the document itself; otherwise each column becomes a named
 * field. The stage's success hook runs on finishing, and its error hook runs on any caught
 * SQLException.
 */
package oracle.ml.agg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSetMetaData;
import oracle.jdbc.internal.OracleStatement;
import oracle.ml.MongoCmd;
import oracle.ml.MongoConfiguration;
import oracle.ml.MongoContext;
import oracle.ml.MongoCursor;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonDatum;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonParser;
import oracle.ucp.jdbc.LabelableConnection;

import org.bson.BsonArray;
import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;

public class MongoCursorPipeline extends MongoCursor {
	/**
	 * Header compared by isOson to tell binary OSON images from JSON text stored in BLOB columns.
	 */
	private static final byte[] MAGIC_BYTES = { (byte) 0xFF, 0x4A, 0x5A };
	private static final int LOB_PREFETCH_SIZE = 8192;
	private MongoStageSQL stage;
	/**
	 * TRY_NEXT means the result set still has to be advanced; RETURN_NEXT means a row is
	 * positioned but not yet returned, which lets hasNext peek without losing that row.
	 */
	enum State{
		INIT,
		TRY_NEXT,
		RETURN_NEXT,
		RETURN_UPDATE_COUNT,
		RETURN_UPDATE_COUNTS,
		FINISHED
		
	}
	private PreparedStatement stmt = null;
	private ResultSet rs = null;
	/**
	 * Stays -1 unless the statement is not a query and the driver reports a count.
	 */
	private long updateCount = -1;
	private long[] updateCounts = null;
	State state = State.INIT;
	/**
	 * Shared by every row conversion and cut back to position 0 before each one.
	 */
	private BasicOutputBuffer outBuffer = new BasicOutputBuffer();
	public MongoCursorPipeline(MongoSodaHandler dbHandler, String collName,MongoStageSQL stage) throws MongoSodaException {
		// Takes a cursor id from the manager and registers itself with the handler.
		super(dbHandler.getManager().assignCursor(),collName,dbHandler);
		this.stage = stage;
		dbHandler.attachCursor();
	}
	@Override
	public void setPrefetch(int prefetch) throws MongoSodaException {
		try {
			// Before prepare runs, rs is null and the value is not applied; zero or a negative
			// value falls back to the configured cursor prefetch.
			if(rs != null)
				rs.setFetchSize(prefetch > 0 ? prefetch : conf().getCursorPrefetch());
		} catch (SQLException e) {
			throw new MongoSodaException(e);
		}
	}
	private MongoConfiguration conf() {
		return stage.getContext().getConfiguration();
	}

	/**
	 * The onPrepare hook runs before the statement is prepared. A labelable connection is marked
	 * dirty when the stage resets session state. After execution the state is TRY_NEXT,
	 * RETURN_UPDATE_COUNT or RETURN_UPDATE_COUNTS, or finished() has run.
	 */
	private void prepare() throws MongoSodaException {
		try {
			String sql = stage.getSql();
			if(stage.onPrepare() != null)
				stage.onPrepare().execute(stage);
			Connection con = getSodaHandler().getConnection();
			if(stage.isResetSession() && con instanceof LabelableConnection) {
				stage.getContext().getDatabaseServices().setDirty(con);
			}
			stmt  = con.prepareStatement(sql);
			OraclePreparedStatement ostmt = (OraclePreparedStatement)stmt;
			ostmt.setLobPrefetchSize(LOB_PREFETCH_SIZE);
			MongoContext ctx = stage.getContext();
			// The row data limit is only set when the database major version is 23 or higher.
			if(getSodaHandler().getManager().getDbMajorVersion() >= 23)
				((OracleStatement) ostmt).setRowDataLimit(conf().getCursorRowDataLimit());
			// In batch mode each bind list becomes one batch entry, and the per-entry counts are
			// returned instead of rows.
			if(stage.isBatch()) {
				for(List<AbstractSQLStageBuilder.StatementBinder> binds: stage.getBindValues()) {
					applyBinds(ostmt,binds);
					stmt.addBatch();
				}	
				updateCounts = stmt.executeLargeBatch();
				ctx.logAttr("sqlid", ostmt.getSqlId());
				state = State.RETURN_UPDATE_COUNTS;
				return;
			}else if(stage.getBindValues() != null) {
				List<AbstractSQLStageBuilder.StatementBinder> binds = stage.getBindValues().get(0);
				applyBinds(ostmt,binds);
			}
			boolean query = stmt.execute();
			ctx.logAttr("sqlid", ostmt.getSqlId());
			if(query) {
				rs = stmt.getResultSet();
				state = State.TRY_NEXT;
				return;
			}
			updateCount = stmt.getLargeUpdateCount();
			// A count of -1, or a suppressed count, finishes at once, so the cursor yields no
			// document.
			if(updateCount != -1 && stage.isSuppressUpdateCount() == false) {
				state = State.RETURN_UPDATE_COUNT;
			}else {
				finished();
			}
		} catch (SQLException e) {
			throw handleOnError(e);
		}

	}
	/**
	 * A failure in the onError hook is attached as suppressed to the SQL exception rather than
	 * replacing it. The two listed driver codes are reported as the row limit message with the
	 * configured limit.
	 */
	private MongoSodaException handleOnError(SQLException e) {
		if(stage.onError() != null) {
			try {
				stage.onError().execute(stage);
			} catch (MongoSodaException e2) {
				e.addSuppressed(e2);
			}
		}
		if(e.getErrorCode() == 17401 || e.getErrorCode() == 18738) {
			return MongoSodaException.buildException(MongoMessage.RR_MAX_ROW_EXCEEDED,conf().getCursorRowDataLimit());
		}
		return MongoSodaException.fromSqlException(e);
	}
	private void applyBinds(OraclePreparedStatement stmt, List<AbstractSQLStageBuilder.StatementBinder> binds) throws SQLException, MongoSodaException {
		int index = 0;
		// Each binder returns the next position and the following binder continues from it, so one
		// binder may fill several parameters; counting starts at 0.
		for(AbstractSQLStageBuilder.StatementBinder binder: binds) {
			index = binder.bind(stmt,index,getSodaHandler());
		}
	}
	/**
	 * The result set is closed before onSuccess runs; once FINISHED, nextInternal returns null and
	 * hasNext returns false.
	 */
	private void finished() throws MongoSodaException, SQLException {
		if(rs != null) {
			rs.close();
			rs = null;
		}
		if(stage.onSuccess() != null)
			stage.onSuccess().execute(stage);
		state = State.FINISHED;
		
	}
	@Override
	public BsonDocument nextInternal() throws MongoSodaException {
		try {
			BsonDocument result;
			switch(state) {
			case INIT:
				prepare();
				// prepare always moves the state out of INIT, so this recursion happens only once.
				return nextInternal();
			case FINISHED:
				return null;
			case TRY_NEXT:
				// With no break, a successful advance falls through to RETURN_NEXT and returns the
				// row in the same call.
				if(rs.next() )
					state = State.RETURN_NEXT;
				else {
					finished();
					return null;
				}
			case RETURN_NEXT:
				result = fromResultSet();
				state = State.TRY_NEXT;
				return result;
			case RETURN_UPDATE_COUNT:{
				BsonDocument br = new BsonDocument();
				// For example, a statement that changed 5 rows yields {"result": 5}.
				br.put("result", toBsonValue(updateCount));
				finished();
				return br;
			}
			case RETURN_UPDATE_COUNTS: {
				// For example, batch counts 1, 0 and 2 yield {"result": [1, 0, 2]}.
				BsonArray arr = new BsonArray();
				for(long l: updateCounts) 
					arr.add(toBsonValue(l));
				result = new BsonDocument();
				result.put("result", arr);
				finished();
				return result;
			}
			default:
				throw new IllegalStateException();
			}
		} catch (SQLException e) {
			throw handleOnError(e);
		}
	}
	private BsonDocument fromResultSet() throws SQLException, MongoSodaException {
		outBuffer.truncateToPosition(0);
		BsonBinaryWriter writer = new BsonBinaryWriter(outBuffer);
		int count = meta().getColumnCount();
		// root=true makes a null value an error instead of a null field, since the whole document
		// would be missing.
		if(count == 1 && isJson(1)) {
			switch(meta().getColumnType(1)) {
			case 2004: // BLOB
				writeBlobDocument(1,writer,true);
				break;
			case 1: // CHAR
			case 12: // VARCHAR
			case 2005: // CLOB
				writeTextDocument(1,writer,true);
				break;
			case 2016: // JSON
				writeJsonTypeDocument(1,writer,true);
				break;
			}
			writer.close();
			return new RawBsonDocument(outBuffer.toByteArray());
		}
		writer.writeStartDocument();
		for(int i = 1; i<= count; ++i) {
			String key = meta().getColumnLabel(i);
			writer.writeName(key);
			switch(meta().getColumnType(i)) {
			case 2: // NUMBER
				BigDecimal bd = rs.getBigDecimal(i);
				if(bd == null) {
					writer.writeNull();
				}else if(bd.scale() > 0) {
					writer.writeDouble(bd.doubleValue());
				}else {
					long l;
					try {
						l = bd.longValueExact();
					} catch (ArithmeticException e) {
						throw new MongoSodaException(e);
					}
					// For example, 3000000000 is above Integer.MAX_VALUE and is written as int64.
					if(l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
						writer.writeInt32((int)l);
					}else {
						writer.writeInt64(l);
					}
				}
				break;
			case 6: // FLOAT
			case 100: // BINARY_FLOAT
			case 101:{ // BINARY_DOUBLE
				Double d = rs.getObject(i, Double.class);
				if(d == null)
					writer.writeNull();
				else
					writer.writeDouble(d);
				}
				break;
			case 1: // CHAR
			case 12: // VARCHAR
			case 2005: // CLOB
				if(isJson(i)) {
					writeTextDocument(i, writer, false);
				}else {
					String str = rs.getString(i);
					if(str == null)
						writer.writeNull();
					else
						writer.writeString(str);
				}
				break;
			case -2: // RAW
			case -3:{ // VARBINARY
				byte[] raw = rs.getBytes(i);
				if(raw == null) 
					writer.writeNull();
				else
					writer.writeBinaryData(new BsonBinary(raw));
			}
				break;
			case 2004: // BLOB
				if(isJson(i)) {
					writeBlobDocument(i, writer, false);
				}else{
					byte[] bytes = getBlobBytes(i);
					if(bytes == null)
						writer.writeNull();
					else
						writer.writeBinaryData(new BsonBinary(bytes));
				}
				break;
			case 2016: { // JSON
				writeJsonTypeDocument(i, writer, false);
				}
				break;
			case 91: // DATE
			case 93: // TIMESTAMP
				// Values without a zone are read as UTC before conversion to epoch milliseconds.
				LocalDateTime ldt = rs.getObject(i,LocalDateTime.class);
				if(ldt == null)
					writer.writeNull();
				else
					writer.writeDateTime(toEpoch(ldt.toInstant(ZoneOffset.UTC)));
				break;
			case -101: // TIMESTAMP WITH TIME ZONE
				OffsetDateTime off = rs.getObject(i, OffsetDateTime.class);
				if(off == null)
					writer.writeNull();
				else
					writer.writeDateTime(toEpoch(off.toInstant()));
				break;
			default:
				throw MongoCmd.buildException(MongoMessage.RR_UNSUPPORTED_COLUMN,rs.getMetaData().getColumnTypeName(i));
			}
		}
		writer.writeEndDocument();
		writer.close();
		RawBsonDocument result = new RawBsonDocument(outBuffer.toByteArray());
		outBuffer.truncateToPosition(0);
		return result;
	}
	@Override
	public boolean hasNext() throws MongoSodaException {
		try {
			switch(state) {
			case INIT:
				prepare();
				return hasNext();
			case FINISHED:
				return false;
			case TRY_NEXT:
				if(rs.next()) {
					state = State.RETURN_NEXT;
					return true;
				}
				finished();
				return false;
			case RETURN_NEXT:
				return true;
			case RETURN_UPDATE_COUNT:
			// Both count states report true until nextInternal emits the count document and
			// finishes.
			case RETURN_UPDATE_COUNTS:
				return true;
			default:
				throw new IllegalStateException();
			}
		} catch (SQLException e) {
			throw handleOnError(e);
		}
	}
	@Override
	protected void closeInternal() throws IOException {
		try {
			if(rs != null)
				rs.close();
			if(stmt != null)
				stmt.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}		
	}
	private BsonValue toBsonValue(long l) {
		// Counts up to Integer.MAX_VALUE become int32 (7 stays 7); 2147483648 becomes int64.
		return l <= Integer.MAX_VALUE ? new BsonInt32((int)l) : new BsonInt64(l);
	}
	private boolean isJson(int i) throws SQLException {
		OracleResultSetMetaData md = meta();
		// Column indexes start at 1 and the stage's JSON column list starts at 0, hence i-1.
		return  md.getColumnType(i) == 2016 ||
				md.isColumnJSON(i) ||
				( stage.getJsonColumns() != null && stage.getJsonColumns().get(i-1));
	}
	private OracleResultSetMetaData meta() throws SQLException {
		return (OracleResultSetMetaData)rs.getMetaData();
	}
	private byte[] getBlobBytes(int i) throws SQLException {
		Blob b = rs.getBlob(i);
		if(b == null)
			return null;
		// The whole LOB is read into memory, with its length narrowed to int.
		return b.getBytes(1, (int)b.length());
	}
	private void writeJsonTypeDocument(int i, BsonBinaryWriter writer,boolean root) throws SQLException, MongoSodaException {
		OracleJsonDatum datum = rs.getObject(i,OracleJsonDatum.class);
		if(datum == null) {
			if(root) {
				throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
			}	
			writer.writeNull();
			return;
		}
		byte[] oson = datum.shareBytes();
		OracleJsonFactory factory = stage.getContext().getJsonFactory();
		OracleJsonParser parser = factory.createJsonBinaryParser(ByteBuffer.wrap(oson));
		BsonOsonCodecFactory.writeEvents(parser, writer, root);
		parser.close();
	}	
	private void writeBlobDocument(int i, BsonBinaryWriter writer,boolean root) throws MongoSodaException, SQLException {
		byte[] image = getBlobBytes(i);
		if(image == null) {
			if(root)
				throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
			writer.writeNull();
			return;
		}
		OracleJsonFactory factory = stage.getContext().getJsonFactory();
		OracleJsonParser parser;
		// The data is parsed as OSON when its first three bytes match MAGIC_BYTES, and as UTF-8
		// JSON text otherwise.
		if(isOson(image)) {
			parser = factory.createJsonBinaryParser(ByteBuffer.wrap(image));
		}else {
			parser = factory.createJsonTextParser(new InputStreamReader(new ByteArrayInputStream(image),StandardCharsets.UTF_8));
		}
		BsonOsonCodecFactory.writeEvents(parser, writer, root);
		parser.close();
	}
	private void writeTextDocument(int i, BsonBinaryWriter writer,boolean root) throws MongoSodaException, SQLException {
		String str = rs.getString(i);
		if(str == null) {
			if(root)
				throw MongoCmd.buildException(MongoMessage.RR_NOT_OBJECT);
			writer.writeNull();
			return;
		}
		OracleJsonFactory factory = stage.getContext().getJsonFactory();
		OracleJsonParser parser = factory.createJsonTextParser(new StringReader(str));
		BsonOsonCodecFactory.writeEvents(parser, writer, root);
		parser.close();
	}
	private long toEpoch(Instant instant) {
		// Seconds become milliseconds and nanoseconds are cut down to whole milliseconds: 2
		// seconds plus 345678901 ns gives 2000 + 345 = 2345.
		return instant.getEpochSecond()*1000 + instant.getNano() /1000000;
	}
	private boolean isOson(byte[] image) {
		// Fewer than three bytes cannot hold the header.
		if(image.length < 3)
			return false;
		return MAGIC_BYTES[0] == image[0] && MAGIC_BYTES[1] == image[1] && MAGIC_BYTES[2] == image[2];
	}
}
