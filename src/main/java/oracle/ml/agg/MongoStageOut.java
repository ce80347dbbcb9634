package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.MongoSodaHandler;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $out stage: a collection name, or a document with db and coll.
 */
public class MongoStageOut extends PipelineStage {

    private String database; // null for the current database
    private String collection;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (stageVal.isString()) {
            // In the string form the whole value is the collection and database stays null.
            collection = stageVal.asString().getValue();
        } else {
            BsonDocument doc = assertDocument(stageVal);
            // A document with neither key leaves collection null as well.
            for (String key : doc.keySet()) {
                switch (key) {
                case "db":
                    database = getString(doc, key);
                    break;
                case "coll":
                    collection = getString(doc, key);
                    break;
                default:
                    throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                            getStageType().getName());
                }
            }
        }
        // A missing coll is reported when the statement is built.
        if (collection != null) {
            // Only the collection name is validated here; database is not.
            MongoSodaHandler.validateCollectionName(collection, false);
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.OUT;
    }

    public String getDatabase() {
        return database;
    }

    public String getCollection() {
        return collection;
    }
}
