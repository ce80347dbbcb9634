/*
 * Answers the explain and getCmdLineOpts commands by filling the shared response body. For
 * explain, executeCmd records the database name and passes the wrapped command to runExplain.
 * runExplain looks up the aggregate or find implementation, resets it, switches it to explain mode
 * and runs it. It then reads back that command's SQL, filters and plan text to build a
 * queryPlanner document. For aggregate, the plan comes from running Oracle's explain plan on the
 * single SQL stage and reading the dbms_xplan output over the handler's connection.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;

import oracle.jdbc.OraclePreparedStatement;
import oracle.ml.agg.AbstractSQLStageBuilder;
import oracle.ml.agg.MongoStageSQL;
import oracle.ml.agg.PipelineStage;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Handles mongodb *explain* and *diagnostic* related commands:
 * 
 * <ul>
 * <li>explain</li>
 * <li>getCmdLineOpts</li>
 * </ul>
 */
public class MongoCmdDiagnostic extends MongoCmd {
	/**
	 * Reply document for the current request; it comes from response.initBody(), so whatever is
	 * appended to it is what the client receives.
	 */
	BsonDocument body = null;
	/**
	 * Database of the current explain; runExplain and getSQLExecutionPlan read it, so executeCmd
	 * must set it before calling them.
	 */
	String dbName;

	/**
	 * Context-bound instance produced by copy(); the public constructor builds the unbound one.
	 */
	private MongoCmdDiagnostic(MongoContext ctx, CmdType subType) {
		super(ctx, subType);
	}

	public MongoCmdDiagnostic(CmdType subType) {
		super(subType);
	}

	@Override
	public boolean isLogged() {
		// Only explain requests are written to the request log.
		if (subType == CmdType.EXPLAIN) {
			return true;
		}
		return false;
	}

	@Override
	public boolean supportTxn() {
		return false;
	}

	@Override
	public void getCommandInfo(MongoContext.HelpBuilder bldr) {
		// Only explain contributes help text; getCmdLineOpts and any other subtype add nothing.
		switch (subType) {
		case EXPLAIN:
			bldr.addText(MongoMessage.HLP_EXPLAIN.get());
			bldr.startExample();
			bldr.addArgument(subType.getName(), "<command>");
			bldr.addArgument("verbosity", "\"queryPlanner\" | \"executionStats\" | \"allPlansExecution\" ");
			bldr.addArgument("comment", "any");
			bldr.endExample();
			break;
		case GET_CMD_LINE_OPTS:
			break;
		default:// ignore
			break;
		}
	}

	@Override
	public MongoCmdDiagnostic copy(MongoContext ctx) {
		return new MongoCmdDiagnostic(ctx, subType);
	}

	@Override
	public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data) throws MongoSodaException {
		switch (subType) {
		case EXPLAIN: {
			// explain is a 'prefix' command. It is treated like a wrapper while executing.
			// It does not have an effect on the abort/commit of a transaction.

			dbName = dbname; // will be reset for each explain
			// The explain value must be a document whose first key names the wrapped command, e.g.
			// {explain: {find: "orders", filter: {...}}} yields "find".
			BsonDocument command = cmd.getDocument("explain");
			String cmdName = command.getFirstKey();
			runExplain(cmdName, command);
			break;
		}
		case GET_CMD_LINE_OPTS: {
			// Empty argv and parsed entries report no startup options, with ok set to 1.0.
			body = response.initBody();
			body.append("argv", new BsonArray());
			body.append("parsed", new BsonDocument());
			body.append("ok", MongoContext.BSON_DOUBLE_ONE);
			break;
		}
		default:
			break;
		}
	}

	// -------------------------------------------------------------------------
	//
	// EXPLAIN
	//
	// -------------------------------------------------------------------------
	/**
	 * {"explain": &lt;command body&gt;, ...}
	 * <p>
	 * The sub command is run in explain mode to obtain its plan.
	 * 
	 * @param cmdName name of the explained command
	 * @param cmd     body of the explained command
	 * @throws BsonInvalidOperationException
	 * @throws MongoSodaException
	 */
	void runExplain(String cmdName, BsonDocument cmd) throws BsonInvalidOperationException, MongoSodaException {
		// collection name
		BsonValue cmdValue = cmd.get(cmdName);
		// The collection name is the value of the wrapped command's own key: a string is used as
		// is, an int32 becomes its decimal text, and anything else leaves it empty, giving a
		// namespace like "test.".
		String collName = "";
		if (cmdValue != null) {
			if (cmdValue.isString()) {
				collName = cmdValue.asString().getValue();
			} else if (cmdValue.isInt32()) {
				collName = String.valueOf(cmdValue.asInt32().getValue());
			}
		}

		MongoAccessLog.RequestLog writer = ctx.getRequestLog();
		writer.write("db", dbName);
		writer.write("coll", collName);

		// For example, database "test" and collection "orders" give "test.orders".
		String namespace = dbName + "." + collName;

		switch (cmdName) {
		// only support aggregate and find command, ignore other
		// commands
		case "aggregate": {
			// The shared command instance is reset before explain mode is set, so state from an
			// earlier use is cleared, and it is then run with no document sequence.
			MongoCmd mongoCmd = ctx.lookupCommand(cmdName, null);
			mongoCmd.reset();
			mongoCmd.setExplain(true);// enables plan generation
			mongoCmd.executeCmd(dbName, cmd, null); // cursor.close seems not necessary
			// The cast relies on lookupCommand returning the aggregate implementation for
			// "aggregate".
			explainAggregate(namespace, ((MongoCmdAggregate) mongoCmd).getLastStage());
			break;
		}
		case "find": {
			MongoCmd mongoCmd = ctx.lookupCommand(cmdName, null);
			mongoCmd.reset();
			mongoCmd.setExplain(true);// enables plan generation
			mongoCmd.executeCmd(dbName, cmd, null);
			explainFind(namespace, mongoCmd);
			break;
		}
		// These names fall through to default along with every other command and raise
		// not-implemented as "explain.<name>".
		case "count":
		case "delete":
		case "update":
		case "distinct":
		case "findAndModify":
		case "mapReduce":
		default:
			// all other commands are not supported
			throw new MongoSodaException(MongoMessage.RR_NOT_IMPLEMENTED, "explain." + cmdName);
		}
	}

	/**
	 * Only a pipeline collapsed to one SQL stage with nothing preceding it can be explained; a
	 * null stage, a chain of stages or a non-SQL stage is rejected.
	 */
	private void explainAggregate(String namespace, PipelineStage lastStage) throws MongoSodaException {
		// the pipeline is collapsed to one stage
		if (lastStage == null || lastStage.getPreceding() != null || !(lastStage instanceof MongoStageSQL)) {
			throw new MongoSodaException(MongoMessage.RR_NOT_IMPLEMENTED, "explain.aggregate");
		}
		MongoStageSQL sqlStage = (MongoStageSQL) lastStage;
		BsonString generatedSql = new BsonString(sqlStage.getSql());
		BsonString winningPlan = new BsonString("");//as default
		// The plan is fetched only when the stage has no prepare hook. Otherwise, or if fetching
		// throws, winningPlan stays empty and the error is only logged at FINE, so the explain
		// still succeeds.
		if(sqlStage.getOnPrepare() == null) {
			try {
				winningPlan = new BsonString(getSQLExecutionPlan(sqlStage));
			} catch (Exception e) {// ignore 
				if (log.isLoggable(Level.FINE)) {
					log.fine(MongoServer.renderException(e));
				}
			}
		}
		// With no filter or planner passed, only serverInfo is added at first. queryPlanner is put
		// afterwards with null filters, so parsedQuery is empty and rewrittenQuery is omitted.
		body = createExplainDocument(null, null);
		body.put("queryPlanner", createQueryPlanner(namespace, null, null, generatedSql, winningPlan));
		body.append("ok", MongoContext.BSON_DOUBLE_ONE);

	}

	private void explainFind(String namespace, MongoCmd mongoCmd) throws MongoSodaException {
		// convert into document
		String planText = mongoCmd.getPlanText();
		BsonDocument filter = mongoCmd.getFilter();
		BsonDocument originalFilter = mongoCmd.getOriginalFilter();
		// A missing filter becomes an empty document, so createQueryPlanner still attempts the
		// rewrite.
		if (filter == null) {
			filter = new BsonDocument();
		}

		// create document
		String genSqlStr = mongoCmd.getSql();
		// Null SQL or plan text become empty strings, so the reply always carries both fields.
		BsonString generatedSql = genSqlStr == null ? new BsonString("") : new BsonString(genSqlStr);
		BsonString winningPlan = planText == null ? new BsonString("") : new BsonString(planText);

		BsonDocument qPlanner = createQueryPlanner(namespace, filter, originalFilter, generatedSql, winningPlan);
		// In find output queryPlanner comes before serverInfo, whereas aggregate output places it
		// after.
		body = createExplainDocument(filter, qPlanner);
		body.append("ok", MongoContext.BSON_DOUBLE_ONE);
	}

	private BsonDocument createExplainDocument(BsonDocument filter, BsonDocument qPlanner) {
		// serverInfo takes the host from the startup command, a fixed port and the version from
		// the context.
		BsonDocument explainDoc = response.initBody();
		if (qPlanner != null) {
			explainDoc.append("queryPlanner", qPlanner);
		}
		MongoServerVersion version = ctx.getVersion();
		BsonDocument serverInfo = new BsonDocument("host", new BsonString(MongoCmdStartup.getHostName()));
		serverInfo.append("port", new BsonInt32(27017));
		serverInfo.append("version", new BsonString(version.getVersion()));
		explainDoc.append("serverInfo", serverInfo);

		return explainDoc;

	}

	private BsonDocument createQueryPlanner(String namespace, BsonDocument filter, BsonDocument originalFilter,
			BsonString generatedSql, BsonString winningPlan) {
		BsonDocument qPlanner = new BsonDocument();
		qPlanner.append("namespace", new BsonString(namespace));
		// parsedQuery shows the filter as the client sent it, or an empty document when there is
		// none.
		qPlanner.append("parsedQuery", originalFilter != null ? originalFilter : new BsonDocument());

		// rewrittenQuery is added only when a filter is given and the rewrite succeeds; any
		// exception simply omits the field.
		if (filter != null) {
			try {
				FilterRewriteOptions options = new FilterRewriteOptions.Builder().idRewrite(true)
						.dbMajorVersion(ctx.getClientMajorVersion()).compatible(mgr.getCompatible())
						.writer(ctx.getRequestLog()).build();
				qPlanner.append("rewrittenQuery", MongoSodaFilter.rewrite(filter, options));
			} catch (Exception e) {
				// ignore
			}
		}
		qPlanner.append("generatedSql", generatedSql);
		qPlanner.append("winningPlan", winningPlan);

		return qPlanner;
	}

	private String getSQLExecutionPlan(MongoStageSQL sqlStage) throws MongoSodaException {
		// The handler is obtained lazily for dbName, which executeCmd must already have set.
		if (sodaHandler == null) {
			sodaHandler = mgr.getHandler(dbName);
		}
		Connection conn = sodaHandler.getConnection();
		try {
			// Prefixing the stage SQL with "explain plan for" stores the plan in the plan table
			// instead of returning rows.
			PreparedStatement stmt = conn.prepareStatement("explain plan for " + sqlStage.getSql());
			// bind parameters
			List<List<AbstractSQLStageBuilder.StatementBinder>> bindValues = sqlStage.getBindValues();
			if(bindValues != null) {
				int index = 0;
				// Only the first set of bind values is used; each binder returns the parameter
				// index the next binder starts from, beginning at 0.
				for (AbstractSQLStageBuilder.StatementBinder binder : bindValues.get(0)) {
					index = binder.bind((OraclePreparedStatement) stmt, index, sodaHandler);
				}
			}
			stmt.executeQuery();
			StringBuilder planOutput = new StringBuilder();
			// display_plan formats the stored plan as rows, and each row is appended followed by a
			// newline.
			String sqltext = "select dbms_xplan.display_plan('plan_table', null, 'all') from sys.dual";
			stmt = conn.prepareStatement(sqltext);
			ResultSet res = stmt.executeQuery();
			while (res.next()) {
				planOutput.append(res.getString(1));
				planOutput.append("\n");
			}
			res.close();
			stmt.close();
			// The connection is closed on success here and on SQLException in the catch, where the
			// error is rethrown wrapped.
			conn.close();
			return planOutput.toString();
		} catch (SQLException e) {
			try {
				conn.close();
			} catch (Exception e1) {
			}
			throw new MongoSodaException(e);
		}
	}

	// normalize():
	// inputStages {[]} -> inputStage {}
	void normalize(BsonDocument doc) {
		// Works depth first, so children are normalized before their parent. An inputStages array
		// with exactly one element becomes a single inputStage, while empty or longer arrays stay
		// as they are; asArray and asDocument throw if the shapes differ.
		BsonValue children = doc.get("inputStages");

		if (children == null) {
			return;
		}

		BsonArray array = children.asArray();
		for (BsonValue val : array) {
			normalize(val.asDocument());
		}
		if (array.size() == 1) { // inputStages -> inputStage
			doc.remove("inputStages");
			doc.put("inputStage", array.get(0));
		}
	}

}
