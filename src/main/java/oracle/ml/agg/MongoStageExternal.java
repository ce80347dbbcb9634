/*
 * Reads the argument of the $external stage, a document whose keys may only be location,
 * directory, credential and path, and keeps each value as a BsonString for the getters. The key
 * check runs first, then location is always read and the other three only when present, staying
 * null otherwise.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Class to represent the $external stage, which reads JSON documents from external files: the
 * required location, and the optional directory, credential and path.
 */
public class MongoStageExternal extends PipelineStage {

    private BsonString location;
    private BsonString directory;
    private BsonString credential;
    private BsonString path;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        BsonDocument doc = assertDocument(stageVal);
        // Every key is checked before any value is read, so an unknown key is reported even when
        // location is also absent.
        for (String key : doc.keySet()) {
            switch (key) {
            case "location":
            case "directory":
            case "credential":
            case "path":
                break;
            default:
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        getStageType().getName());
            }
        }
        location = new BsonString(getString(doc, "location"));
        directory = getStringIfExists(doc, "directory");
        credential = getStringIfExists(doc, "credential");
        path = getStringIfExists(doc, "path");
    }

    /**
     * A present key is read through getString, the same way as location; an absent one gives null.
     */
    private BsonString getStringIfExists(BsonDocument doc, String key) throws MongoSodaException {
        return doc.containsKey(key) ? new BsonString(getString(doc, key)) : null;
    }

    @Override
    public StageType getStageType() {
        return StageType.EXTERNAL;
    }

    public BsonString getLocation() {
        return location;
    }

    public BsonString getDirectory() {
        return directory;
    }

    public BsonString getCredential() {
        return credential;
    }

    public BsonString getPath() {
        return path;
    }
}
