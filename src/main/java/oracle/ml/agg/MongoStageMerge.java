package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $merge operator in pipeline mode
 *
 */
public class MongoStageMerge extends PipelineStage {

    private String collection; // name of the target collection
    private String database; // name of the database containing the collection
    enum WhenMatchType {
        REPLACE, KEEPEXISTING, MERGE, FAIL
    };
    enum WhenNotMatchType {
        DISCARD, INSERT, FAIL
    };
    /**
     * Without whenMatched or whenNotMatched in the stage, the stage merges matching documents and
     * inserts non-matching ones.
     */
    private WhenMatchType whenMatched = WhenMatchType.MERGE; // behavior for document that matched.
    private WhenNotMatchType whenNotMatched = WhenNotMatchType.INSERT; // bevhavior when document doesn't match

    
    /**
     * Init $merge stage
     * 
     * @param stageVal BsonValue of the argument to $merge stage
     * @throws MongoSodaException 
     */
    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // A plain string names the target collection in the current database, and both when-modes
        // keep their defaults.
        if (stageVal.isString()) { // collection name is in this case.
            database = null;
            collection = stageVal.asString().getValue();
        } else {
            BsonDocument doc = assertDocument(stageVal);
            BsonValue into = doc.get("into");
            // Ensure that we have into to parse
            if (doc.containsKey("on")) {
                throw MongoSodaException.buildException(MongoMessage.RR_MERRGE_ON_NOT_SUPP);
            }
            if (into == null) {
                throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, "$merge", "into");
            }
            if (into.isString()) {
                database = null;
                collection = into.asString().getValue(); // collection name
            } else {
                BsonDocument intoDoc = assertDocument(into);
                database = getString(intoDoc, "db"); // database name (when merging to collection in different database)
                collection = getString(intoDoc, "coll"); // collection name
            }
            
            if (doc.containsKey("whenMatched")) {
                String whenMatchedOp = getString(doc, "whenMatched");
                try {
                    // Mode names are matched case-insensitively by upper-casing, so "keepExisting"
                    // maps to KEEPEXISTING.
                    whenMatched = Enum.valueOf(WhenMatchType.class, whenMatchedOp.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw MongoSodaException.buildException(MongoMessage.RR_OPTION_NOT_SUPPORTED, whenMatchedOp, "whenMatched");
                }
            }

            if (doc.containsKey("whenNotMatched")) {
                String whenNotMatchedOp = getString(doc, "whenNotMatched");
                try {
                    whenNotMatched
                        = Enum.valueOf(WhenNotMatchType.class, whenNotMatchedOp.toUpperCase());
                } catch (IllegalArgumentException e) {
                    throw MongoSodaException.buildException(MongoMessage.RR_OPTION_NOT_SUPPORTED, whenNotMatchedOp, "whenNotMatched");
                }
            }
            // Check that whenMatched, whenNotMatched values are matching
            if (WhenMatchType.KEEPEXISTING == whenMatched
                && WhenNotMatchType.DISCARD == whenNotMatched
                || WhenMatchType.KEEPEXISTING == whenMatched
                && WhenNotMatchType.FAIL == whenNotMatched
                || WhenMatchType.FAIL == whenMatched
                && WhenNotMatchType.DISCARD == whenNotMatched) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_MERGE_MODES);
            }
        }
        // Runs on both the string and document forms, so every target collection name goes through
        // the same check.
        MongoSodaHandler.validateCollectionName(collection, false);
    }

    @Override
    public StageType getStageType() {
        return StageType.MERGE;
    }

    public String getCollection() {
        return collection;
    }

    public String getDatabase() {
        return database;
    }

    public WhenMatchType getWhenMatched() {
        return whenMatched;
    }

    public WhenNotMatchType getWhenNotMatched() {
        return whenNotMatched;
    }
}
