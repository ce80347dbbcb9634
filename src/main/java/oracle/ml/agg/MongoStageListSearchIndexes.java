/*
 * Parses the options of the $listSearchIndexes stage. init takes a document whose only allowed
 * keys are id, name and hint; it keeps id and name for the getters and stores hint in the stage's
 * inherited hint field.
 */
package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageListSearchIndexes extends PipelineStage {
    private String indexId;
    private String indexName;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        String stageName = getStageType().getName();

        if (stageVal == null || !stageVal.isDocument()) {
            throw MongoCmd.buildException(MongoMessage.RR_BAD_TYPE4, stageName);
        }

        BsonDocument doc = stageVal.asDocument();
        // Any unknown key fails at once, before the remaining keys are read.
        for (String key : doc.keySet()) {
            switch (key) {
                case "id":
                    indexId = getString(doc, "id");
                    break;
                case "name":
                    indexName = getString(doc, "name");
                    break;
                case "hint":
                    hint = doc.get("hint");
                    break;
                default:
                    throw MongoCmd.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key, stageName);
            }
        }
        // id and name each select a single index, so giving both is a conflict; giving neither
        // leaves both getters returning null.
        if (indexId != null && indexName != null) {
            throw MongoCmd.buildException(MongoMessage.RR_STAGE_FIELD_CONFLICT, stageName, "id", "name");
        }
    }

    public String getIndexId() {
        return indexId;
    }

    public String getIndexName() {
        return indexName;
    }

    @Override
    public StageType getStageType() {
        return StageType.LIST_SEARCH_INDEXES;
    }
    
}
