package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonValue;

/**
 * Class to represent the $count stage: the name of the output field that holds the count.
 */
public class MongoStageCount extends PipelineStage {

    private String field;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // Only a string is accepted; any other type fails in assertType.
        field = assertType(stageVal, stageVal.isString(), getStageType().getName()).asString().getValue();
        // the name must be a plain, non-empty field name
        if (field.isEmpty() || field.startsWith("$") || field.indexOf('.') != -1) {
            // For example, "", "$n" and "a.b" are all rejected.
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_COUNT);
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.COUNT;
    }

    public String getField() {
        return field;
    }
}
