/*
 * Parses the $indexStats pipeline stage, which takes no options: init accepts only an empty
 * document, and the stage reports the INDEX_STATS type.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageIndexStats extends PipelineStage {
    
    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        BsonDocument doc = assertDocument(stageVal);
        if (!doc.isEmpty()) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_IND_STATS);
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.INDEX_STATS;
    }
    
}
