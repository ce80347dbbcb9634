/*
 * Drops a named search index from a native collection table. executeCmd sets up the handler, reads
 * the collection name and checks permission, then dropSearchIndex does the work. It validates the
 * collection and the name argument and prefixes the name with the collection name. It confirms the
 * prefixed name both in the ctx_user_indexes catalog for the collection's table and in the
 * handler's index list, then drops it. The ok 1.0 reply is built only after every step passes; any
 * failed check throws instead.
 */
package oracle.ml;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import oracle.ml.agg.SQLBuilder;
import oracle.sql.json.OracleJsonObject;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Implements the '<tt>dropSearchIndex</tt>' Data Definition Language(DDL)
 * command.
 */
public class MongoCmdDropSearchIndex extends MongoCmd {

	public MongoCmdDropSearchIndex() {
		super(CmdType.DROPSEARCHINDEX);
	}

	public MongoCmdDropSearchIndex(MongoContext ctx) {
		super(ctx, CmdType.DROPSEARCHINDEX);
	}

	@Override
	public void getCommandInfo(MongoContext.HelpBuilder bldr) {
		bldr.addText(MongoMessage.HLP_DROPSEARCHINDEXES.get());
		bldr.startExample();
		bldr.addArgument("dropSearchIndex", "<collection name>");
		bldr.addArgument("id", "<index id>", true);
		bldr.addArgument("name", "<index name>", true);
		bldr.endExample();
	}

	@Override
	public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq) throws MongoSodaException {
		initializeHandler(dbName);

		String collName = getStringValue(cmd, subType.getName(), true);
		checkPermission(collName, 8796093022208L);

		dropSearchIndex(cmd, collName);

		// output response
		BsonDocument body = response.initBody();
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	}

	@Override
	public MongoCmd copy(MongoContext ctx) {
		return new MongoCmdDropSearchIndex(ctx);
	}

	/**
	 * Drop a search index.
	 *
	 * @param cmd       The command document holding the index name.
	 * @param collName  The name of the collection.
	 * @throws MongoSodaException
	 */
	private void dropSearchIndex(BsonDocument cmd, String collName) throws MongoSodaException {
		if (!sodaHandler.setCollection(collName, subType.getName())) {
			throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
		}
		// Only native collection tables accept this drop; other collections are rejected before
		// the name argument is read.
		if (!sodaHandler.isNativeCollectionTable()) {
			throw new MongoSodaException(MongoMessage.RR_INVALID_VECTOR_COLL);
		}

		BsonValue val = cmd.get("name");
		if (val == null) {
			throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "name", subType.getName());
		} else if (!val.isString()) {
			throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "name", subType.getName());
		}

		String indexName = val.asString().getValue();
		// Stored index names carry the collection-name prefix, so both lookups and the drop use
		// the prefixed form.
		indexName = MongoSodaHandler.prependCollectionName(collName, indexName);

		String tableName = sodaHandler.getDbObjectName();
		// Look for qualified name in catalog table.
		SQLBuilder sql = new SQLBuilder();
		// The table and index names are embedded as single-quoted literals by SQLBuilder rather
		// than bound as parameters.
		sql.append("select idx_id from ctx_user_indexes where idx_table = ");
		sql.appendSingleQuotedString(tableName);
		sql.append(" and idx_name = ");
		sql.appendSingleQuotedString(indexName);
		Connection conn = sodaHandler.getConnection();

		try (Statement stmt = conn.createStatement()) {
			ResultSet rs = stmt.executeQuery(sql.toString());
			// No catalog row means there is no such text index on this table.
			if (!rs.next()) {
				throw buildException(MongoMessage.RR_INDEX_NOT_FOUND, indexName);
			}
		} catch (SQLException e) {
			throw new MongoSodaException(e);
		}

		List<OracleJsonObject> indexes = sodaHandler.listIndexesJson();
		boolean found = false;
		// A second check against the handler's index list; the name must appear in both places to
		// be dropped.
		for (OracleJsonObject indexSpec : indexes) {
			if (indexName.equals(indexSpec.getString("name"))) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw buildException(MongoMessage.RR_INDEX_NOT_FOUND, indexName);
		}

		try {
			sodaHandler.dropIndex(collName, indexName, null);
		} catch (MongoSodaException e) {
			// A SQL-prefixed error with code 54 is reported as an invalid index drop; every other
			// failure is rethrown unchanged.
			if (!e.getErrorPrefix().isEmpty()
					&& e.getErrorPrefix() == MongoSodaException.ErrorPrefixes.SQL_ERROR_PREFIX.getPrefix()
					&& e.getErrorCode() == 54) {
				throw buildException(MongoMessage.RR_INVALID_DROP_IDX, indexName);
			} else {
				throw e;
			}
		}
	}
}
