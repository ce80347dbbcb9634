package oracle.ml.agg;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent $match stage of the aggregation pipeline
 *
 */
public class MongoStageMatch extends PipelineStage {

    private BsonDocument filter;  // Filter condition represented via an object
    
    /**
     * Initialize the match stage
     * 
     * @param stageVal query filter
     * @throws MongoSodaException
     */
    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // Only a document is accepted as a filter; the error reports the actual BSON type
        // received.
        if (stageVal.isDocument()) {
            filter = stageVal.asDocument();
        } else {
            throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE, 
                "$match", stageVal.getBsonType().toString());
        }
    }
    
    /**
     * Getter for Query Filter
     *
     * @return
     */
    public BsonDocument getFilter() {
        return filter;
    }

    @Override
    public StageType getStageType() {
        return StageType.MATCH;
    }

    /**
     * Setter for QueryFilter
     * 
     * @param filter 
     */
    public void setFilter(BsonDocument filter) {
        this.filter = filter;
    }
}
