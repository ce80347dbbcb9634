package oracle.ml.agg;

import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Class to represent the $skip stage: a non-negative whole number.
 */
public class MongoStageSkip extends PipelineStage {

    private long skip;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // Only whole numbers from 0 up are accepted. 3.0 is read as 3, while 2.5, -1 and NaN are
        // rejected.
        skip = getLong(stageVal, 0, Long.MAX_VALUE, getStageType().getName());
    }

    @Override
    public StageType getStageType() {
        return StageType.SKIP;
    }

    public long getSkip() {
        return skip;
    }
}
