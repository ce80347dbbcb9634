package oracle.ml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonValue;

/**
 * Implements the '<tt>dropIndexes</tt>' and '<tt>deleteIndexes</tt>' Data
 * Definition Language(DDL) command.
 * <p>
 * Remove one or more indexes from a collection.<br>
 * { dropIndexes: &lt;String&gt; // Collection Name<br>
 * , index: <br>
 * &lt;string&gt;<br>
 * | &lt;"*"&gt; // to drop all indexes<br>
 * | {key spec}<br>
 * | [&lt;string&gt;, ...] }<br>
 */
public class MongoCmdDropIndexes extends MongoCmd {

	public MongoCmdDropIndexes() {
		super(CmdType.DROPINDEXES);
	}

	public MongoCmdDropIndexes(MongoContext ctx) {
		super(ctx, CmdType.DROPINDEXES);
	}

	@Override
	public boolean isLogged() {
		return true;
	}

	@Override
	public boolean supportTxn() {
		return false;
	}

	@Override
	public void getCommandInfo(MongoContext.HelpBuilder bldr) {
		bldr.addText(MongoMessage.HLP_DROPINDEXES.get());
		bldr.startExample();
		bldr.addArgument(subType.getName(), "<collection name>");
		bldr.addArgument("index", "<name> | {key spec} | \"*\"", false);
		bldr.endExample();

		bldr.addText("\n\nKey spec:");
		bldr.addText("\n  {\"path\":<integer code>, ...}\n");
	}

	@Override
	public MongoCmd copy(MongoContext ctx) {
		return new MongoCmdDropIndexes(ctx);
	}

	@Override
	public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq) throws MongoSodaException {
		initializeHandler(dbName);

		// The collection name is taken from the key for this command's subtype, then from either
		// alias. A missing or non-string value fails when it is read below.
		BsonValue collection = cmd.get(subType.getName());
		if (collection == null) {
			collection = cmd.get("dropIndexes");
		}
		if (collection == null) {
			collection = cmd.get("deleteIndexes");
		}
		String collName = collection.asString().getValue();
		MongoAccessLog.RequestLog writer = ctx.getRequestLog();
		writer.write("db", dbName);
		writer.write("coll", collName);

		// 67108864L is the permission mask checked for this collection before any index is
		// touched.
		checkPermission(collName, 67108864L);

		BsonValue idxval = cmd.get("index");
		if (idxval == null) {
			throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "index", subType.getName());
		} else if (idxval.isString()) {
			String indexName = idxval.asString().getValue();
			// "*" reuses the key-based path with a null key spec, which drops every index the
			// listing returns.
			if ("*".equals(indexName)) {
				// drop all indexes if more than one
				runDeleteIndexesByKeys(null, collName);
			} else {
				runDeleteIndexesByNames(collName, Collections.singletonList(indexName));
			}
		} else if (idxval.isDocument()) {
			// filter drop by document
			runDeleteIndexesByKeys(idxval.asDocument(), collName);
		} else if (idxval.isArray()) {// array
			BsonArray bArray = idxval.asArray();
			List<String> names = new ArrayList<>(bArray.size());
			for (int i = 0; i < bArray.size(); i++) {
				BsonValue bVal = bArray.get(i);
				// Every name in the array must be a string. One bad entry rejects the whole
				// request before anything is dropped.
				if (!bVal.isString()) {
					throw MongoSodaException.buildException(MongoMessage.RR_WRONG_IDX_NAME_TYPE);
				}
				names.add(bVal.asString().getValue());
			}
			runDeleteIndexesByNames(collName, names);
		} else {
			throw buildException(MongoMessage.RR_INVALID_TYPE, "index", idxval.getBsonType().toString());
		}
	}

	/**
	 * Removes multiple indexes by index names.
	 *
	 * @param collName    The name of the collection.
	 * @param testNames   List of index names to remove.
	 * @throws MongoSodaException
	 */
	private void runDeleteIndexesByNames(String collName, List<String> testNames) throws MongoSodaException {
		if (!sodaHandler.setCollection(collName, subType.getName())) {
			throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
		}

		// The _id_ index goes with the collection only.
		if (testNames.contains("_id_")) {
			throw buildException(MongoMessage.RR_INVALID_DROP_IDX, "_id_");
		}

		// Generate set of names compatible with SODA
        Set<String> fullNames = new HashSet<>(testNames.size());
        List<OracleJsonObject> indexes = sodaHandler.listIndexesJson();
        // On 23.5 and earlier databases, names are only prefixed with the collection name and are
        // not checked against the listing.
        if (sodaHandler.getDbMajorVersion() == 23 && sodaHandler.getDbMinorVersion() < 6) {
            // Handle native Oracle index names generated in 23.5 or earlier database
            for (String name : testNames) {
                fullNames.add(MongoSodaHandler.prependCollectionName(collName, name));
            }
        } else {
            // The translated Mongo index name must match one of the Collection's index names
            for (String testName : testNames) {
                boolean found = false;
				for (OracleJsonObject indexSpec : indexes) {
		            // translate native Oracle index name back to the Mongo format
		            String name = MongoIndex.getMongoIndexName(indexSpec.getString("name"), collName);
                    // check to see if requested name is in the collection.
					if(testName.equals(name)) {
						fullNames.add(indexSpec.getString("name"));
						found = true;
						break;
					}
				}
				if(!found) {
                    throw buildException(MongoMessage.RR_INDEX_NOT_FOUND, testName);
				}
            }
        }

        for (String fullName : fullNames) {
            sodaHandler.dropIndex(collName, fullName, null);
        }

        // output response
        BsonDocument body = response.initBody();
        // The listing was taken before the drops. Adding 1 counts the default "_id" index, e.g. 2
        // listed indexes gives nIndexesWas 3.
        body.put("nIndexesWas", new BsonInt32(indexes.size()+1));
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * Drop all indexes that have the same key spec in their index definitions, or all
     * indexes if testKeys is null (for wildcard drop).
     *
     * @param testKeys   The key spec to match. Null indicates match all indexes
     * @param collName   The collection name.
     * @throws MongoSodaException
     */
	private void runDeleteIndexesByKeys(BsonDocument testKeys, String collName) throws MongoSodaException {
		if (!sodaHandler.setCollection(collName, subType.getName())) {
			throw buildException(MongoMessage.RR_COLL_NOT_EXIST, collName);
		}
		// An empty key spec {} is rejected rather than treated as "drop all", which only null
		// means.
		if (testKeys != null && testKeys.size() == 0) {
			throw buildException(MongoMessage.RR_INDEX_NO_MATCH);
		}

		int numDropped = 0;
		try {
			List<OracleJsonObject> existingIndexes = sodaHandler.listIndexesJson();
			int numExistingIndexes = existingIndexes.size(); // total number of indexes
			for (OracleJsonObject existingIndexSpec : existingIndexes) {
				String existingIndexName = existingIndexSpec.getString("name");
				OracleJsonValue fields = existingIndexSpec.get("fields");

				// Does not match test key to drop, so do not drop index
				if (testKeys != null) {
					// fields has to be ARRAY type
					if (fields == null || fields.getOracleJsonType() != OracleJsonValue.OracleJsonType.ARRAY
							|| !MongoCmdCreateIndexes.keySetsMatch(testKeys, fields.asJsonArray())) {
						continue;
					}
				}
                // Drop index with same key set
                sodaHandler.dropIndex(collName, existingIndexName, null);
                numDropped++;
            }

			// With no key match, 23.5 and earlier databases try one more time: the index name is
			// derived from the key spec and prefixed with the collection name. Newer databases
			// report no match.
			if (numDropped == 0 && testKeys != null) {
				// no index dropped. Check for native Oracle index name as
				// compatibility with previous releases
				if (sodaHandler.getDbMajorVersion() != 23 || sodaHandler.getDbMinorVersion() >= 6) {
					throw buildException(MongoMessage.RR_INDEX_NO_MATCH);
				}
				if (sodaHandler.dropIndex(collName, MongoSodaHandler.prependCollectionName(collName,
						MongoSodaHandler.indexNameFromSpec(testKeys)), null)) {
					numDropped++;
					// A successful drop by the derived name counts that index in the pre-drop
					// total, because it was not in the listing.
					numExistingIndexes++;
				}
            }

            // log steps
			ctx.logAttr("n", numDropped);
			//default index exists
			numExistingIndexes++;
			// output response
            BsonDocument body = response.initBody();
            // number of indexes before the drop, +1 due to default "_id" index.
            body.put("nIndexesWas", new BsonInt32(numExistingIndexes));
            body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
	}
}
