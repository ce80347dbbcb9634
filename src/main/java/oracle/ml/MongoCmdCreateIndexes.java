/*
 * Validates every index document of the request before anything is changed, creates the collection
 * when it is missing, and then creates each index that is not already present among the
 * collection's SODA indexes. indexExists compares a requested index with the listed indexes and
 * throws when only its name or only its key matches. toSodaSpec turns a MongoDB key into the SODA
 * specification that is passed to createIndex. The static validators and keySetsMatch use no
 * instance state, and CMD_NAME stands in for the command name in their errors.
 */
package oracle.ml;

import java.util.List;
import java.util.Map;

import oracle.sql.json.OracleJsonArray;
import oracle.sql.json.OracleJsonObject;
import oracle.sql.json.OracleJsonValue;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Implementation of MongoDB command "createIndexes". Each index becomes a SODA index
 * specification named prependCollectionName(collection, name): for a key of 1 and -1 values a
 * B-tree index on its paths ({fields: [{path, order}], unique, indexNulls, ttl}), for "2dsphere" a
 * spatial index ({spatial: path}) and for "text" a search index (a name only). An index that
 * exists (same name and key) is left as it is; a missing collection is created.
 */
public class MongoCmdCreateIndexes extends MongoCmd {

    /**
     * Passed to the field getters of the static validators so that their errors name the command.
     */
    private static final String CMD_NAME = "createIndexes";

    public MongoCmdCreateIndexes() {
        super(CmdType.CREATEINDEXES);
    }

    private MongoCmdCreateIndexes(MongoContext ctx) {
        super(ctx, CmdType.CREATEINDEXES);
    }

    @Override
    public boolean supportTxn() {
        return false;
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdCreateIndexes(ctx);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_CREATEINDEXES.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "<collection name>");
        bldr.addArgument("indexes", "[{key: {<path>: 1 | -1 | \"2dsphere\" | \"text\", ...}, name: <name>}, ...]");
        bldr.endExample();
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docseq) throws MongoSodaException {
        // The handler must be initialized before sodaHandler is used for the collection and its
        // indexes.
        initializeHandler(dbName);
        try {
            String collName = getStringValue(cmd, subType.getName(), true);
            MongoAccessLog.RequestLog writer = ctx.getRequestLog();
            writer.write("db", dbName);
            writer.write("coll", collName);
            checkPermission(collName, 4096L);

            // Called only for its check that indexes is present and is an array; the result is
            // discarded, and getDocuments then reads its documents.
            getArrayField(cmd, "indexes", true);
            List<BsonDocument> indexes = getDocuments(cmd, "indexes", false);
            if (indexes.isEmpty()) {
                throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "indexes", subType.getName());
            }
            // All specifications are checked in a first pass, so an invalid one fails before the
            // collection or any index is created.
            for (BsonDocument spec : indexes) {
                validateIndexDocument(spec, true);
                validateIndexSpec(spec.getDocument("key"), BsonJsonUtils.getAsBoolean(spec, "unique", false));
            }

            boolean createdCollection = false;
            // setCollection returns false when the collection is missing. The extra permission is
            // checked only in that case, right before the collection is created.
            if (!sodaHandler.setCollection(collName, subType.getName())) {
                checkPermission(collName, 1024L);
                sodaHandler.forceCreate(subType.getName());
                createdCollection = true;
            }
            List<OracleJsonObject> existing = sodaHandler.listIndexesJson();
            // The listed indexes plus one for _id_. For example, 2 listed indexes and 1 new one
            // give before 3, after 4, and n logged as 1.
            int before = existing.size() + 1;
            int after = before;
            for (BsonDocument spec : indexes) {
                String name = spec.getString("name").getValue();
                // indexExists can throw partway through the loop, after indexes earlier in the
                // request have already been created.
                if (!indexExists(collName, name, spec.getDocument("key"), existing)) {
                    sodaHandler.createIndex(toSodaSpec(MongoSodaHandler.prependCollectionName(collName, name), spec));
                    after++;
                }
            }
            ctx.logAttr("n", after - before);

            BsonDocument body = response.initBody();
            body.put("numIndexesBefore", new BsonInt32(before));
            body.put("numIndexesAfter", new BsonInt32(after));
            body.put("createdCollectionAutomatically", BsonBoolean.valueOf(createdCollection));
            body.put("ok", MongoContext.BSON_DOUBLE_ONE);
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Whether the index exists: one of the same name and key, or _id_ for the key {_id: 1}. A
     * name given to another key is RR_INDEX_EXISTS, a key under another name
     * RR_INDEX_OTHER_NAME; the key of an index without fields (text, spatial) is not compared.
     */
    private static boolean indexExists(String collName, String name, BsonDocument key, List<OracleJsonObject> existing)
            throws MongoSodaException {
        // The key counts as the _id key only when it is exactly {_id: n} with n positive: {_id: 1}
        // qualifies, {_id: -1} does not.
        BsonValue id = key.size() == 1 ? key.get("_id") : null;
        boolean idKey = id != null && BsonJsonUtils.isNumber(id) && id.asNumber().doubleValue() > 0;
        if (idKey || name.equals("_id_")) {
            // The key and the name must both be _id, or the request is rejected. When both match,
            // nothing is created.
            if (idKey != name.equals("_id_")) {
                throw idKey ? buildException(MongoMessage.RR_INDEX_OTHER_NAME, "_id_")
                        : buildException(MongoMessage.RR_INDEX_EXISTS, name);
            }
            return true;
        }
        for (OracleJsonObject e : existing) {
            // Listed indexes carry the collection-prefixed name, so the requested name is prefixed
            // the same way before comparing.
            boolean sameName = MongoSodaHandler.prependCollectionName(collName, name).equals(e.getString("name"));
            OracleJsonValue fields = e.get("fields");
            boolean sameKey = fields instanceof OracleJsonArray && keySetsMatch(key, fields.asJsonArray());
            // A conflict means exactly one of name and key matches. The exception is a name match
            // on an index without fields (text or spatial), which counts as existing whatever its
            // key. For example, a listed text index with the matching name and a request key {a:
            // 1} gives sameName true, sameKey false, fields null, and the method returns true.
            if (sameName != sameKey && (sameKey || fields != null)) {
                throw sameKey ? buildException(MongoMessage.RR_INDEX_OTHER_NAME,
                        MongoIndex.getMongoIndexName(e.getString("name"), collName))
                        : buildException(MongoMessage.RR_INDEX_EXISTS, name);
            }
            if (sameName) {
                return true;
            }
        }
        return false;
    }

    private static BsonDocument toSodaSpec(String name, BsonDocument spec) {
        BsonDocument key = spec.getDocument("key");
        BsonDocument soda = new BsonDocument("name", new BsonString(name));
        // validateIndexSpec allows only one kind per key, so the value of the first path tells the
        // kind of the whole key.
        BsonValue kind = key.get(key.getFirstKey());
        // A 2dsphere key becomes a spatial index on its single path. A text key yields a
        // specification holding only the name.
        if (kind.isString()) {
            if (kind.asString().getValue().equals("2dsphere")) {
                soda.put("spatial", new BsonString(key.getFirstKey()));
            }
            return soda;
        }
        BsonArray fields = new BsonArray();
        for (Map.Entry<String, BsonValue> e : key.entrySet()) {
            // The sign decides the direction: -1 becomes DESC and 1 becomes ASC.
            fields.add(new BsonDocument("path", new BsonString(e.getKey()))
                    .append("order", new BsonString(e.getValue().asNumber().intValue() < 0 ? "DESC" : "ASC")));
        }
        soda.put("fields", fields);
        if (BsonJsonUtils.getAsBoolean(spec, "unique", false)) {
            soda.put("unique", BsonBoolean.TRUE);
        }
        // A sparse index leaves out nulls, which is expressed in SODA as indexNulls false.
        if (BsonJsonUtils.getAsBoolean(spec, "sparse", false)) {
            soda.put("indexNulls", BsonBoolean.FALSE);
        }
        if (spec.containsKey("expireAfterSeconds")) {
            // The number is truncated to an int, so 3600.9 seconds becomes a ttl of 3600.
            soda.put("ttl", new BsonInt32(spec.get("expireAfterSeconds").asNumber().intValue()));
        }
        return soda;
    }

    /**
     * Checks an index document: its key, its name (when required) and its options, of which
     * only v, background, unique, sparse and expireAfterSeconds (on one field other than _id) are
     * supported.
     */
    public static void validateIndexDocument(BsonDocument spec, boolean nameRequired) throws MongoSodaException {
        BsonDocument key = getDocumentField(spec, "key", true, false, CMD_NAME);
        getStringValue(spec, "name", nameRequired, CMD_NAME);
        // Every option other than those listed below is rejected with RR_UNSUPPORTED_IDX_OPT.
        for (String option : spec.keySet()) {
            switch (option) {
            case "key":
            case "name":
            case "v":
            case "background":
            case "unique":
            case "sparse":
                break;
            case "expireAfterSeconds":
                // A TTL must be a number, and it is allowed only on a single field other than _id.
                if (!BsonJsonUtils.isNumber(spec.get(option))) {
                    throwInvalidType(spec.get(option), option);
                }
                if (key.size() > 1) {
                    throw buildException(MongoMessage.RR_IDX_TTL_COMPOSITE);
                }
                if (key.containsKey("_id")) {
                    throw buildException(MongoMessage.RR_IDX_TTL_ID_FIELD);
                }
                break;
            default:
                throw buildException(MongoMessage.RR_UNSUPPORTED_IDX_OPT, option);
            }
        }
    }

    /**
     * Checks an index key: paths (no wildcards, no array positions) with 1 or -1, one path with
     * "2dsphere", or paths with "text"; only the first kind may be unique.
     */
    public static void validateIndexSpec(BsonDocument key, boolean unique) throws MongoSodaException {
        if (key.isEmpty()) {
            throw buildException(MongoMessage.RR_INVALID_INDEX_SPEC, key.toJson());
        }
        String kind = null;
        for (Map.Entry<String, BsonValue> e : key.entrySet()) {
            String path = e.getKey();
            BsonValue v = e.getValue();
            if (path.equals("$**") || path.endsWith(".$**")) {
                throw buildException(MongoMessage.RR_UNSUPPORTED_WILDCARD_IDX);
            }
            // Rejects any path with a step made only of digits, such as "0", "a.1" or "a.0.b"; a
            // path like "a0" passes.
            if (path.matches("(.*\\.)?\\d+(\\..*)?")) {
                throw buildException(MongoMessage.RR_UNSUPPORTED_IDX_ARRAY_STEP, path);
            }
            // A number whose absolute value is 1 maps to "", and a string maps to its own text.
            // Anything else, such as 0 or 2, maps to null and is rejected.
            String k = v.isString() ? v.asString().getValue()
                    : BsonJsonUtils.isNumber(v) && Math.abs(v.asNumber().doubleValue()) == 1 ? "" : null;
            if (k == null) {
                throw buildException(MongoMessage.RR_WRONG_IDX_SPEC_VALUE, path);
            }
            if (!k.isEmpty() && !k.equals("2dsphere") && !k.equals("text")) {
                throw buildException(MongoMessage.RR_UNSUPPORTED_IDX_TYPE, k);
            }
            // Mixed kinds are rejected, as in {a: 1, b: "text"}, and a 2dsphere path must stand
            // alone.
            if (kind != null && !kind.equals(k) || k.equals("2dsphere") && key.size() > 1) {
                throw buildException(MongoMessage.RR_UNSUPPORTED_IDX_TYPE, key.toJson());
            }
            kind = k;
        }
        // kind is set here because the key is not empty, and a unique index must be of the 1/-1
        // kind.
        if (unique && !kind.isEmpty()) {
            throw buildException(MongoMessage.RR_UNSUPPORTED_IDX_OPT, "unique");
        }
    }

    /**
     * Whether a B-tree index's fields are the key's paths, in order and with their directions.
     */
    public static boolean keySetsMatch(BsonDocument keySpec, OracleJsonArray fields) {
        // Fields are compared with the key's paths by position, so the same paths in another order
        // do not match.
        if (keySpec.size() != fields.size()) {
            return false;
        }
        int i = 0;
        for (Map.Entry<String, BsonValue> e : keySpec.entrySet()) {
            OracleJsonObject field = fields.get(i++).asJsonObject();
            // The SODA path is parsed and joined back with dots so that it can be compared with
            // the MongoDB path.
            String path = String.join(".", MongoSodaHandler.parseSodaPath(field.getString("path")));
            // A field without an order counts as ascending.
            boolean descending = field.containsKey("order") && "DESC".equals(field.getString("order"));
            BsonValue v = e.getValue();
            // The value must be a number whose sign agrees with the field's order: a negative
            // value needs DESC, any other number needs ascending.
            if (!path.equals(e.getKey()) || !BsonJsonUtils.isNumber(v)
                    || (v.asNumber().doubleValue() < 0) != descending) {
                return false;
            }
        }
        return true;
    }
}
