package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Class to represent the $limit stage: a positive whole number.
 */
public class MongoStageLimit extends PipelineStage {

    private long limit;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // The range starts at 1, so 0 and negative values are rejected.
        limit = getLong(stageVal, 1, Long.MAX_VALUE, getStageType().getName());
    }

    @Override
    public StageType getStageType() {
        return StageType.LIMIT;
    }

    public long getLimit() {
        return limit;
    }
}
