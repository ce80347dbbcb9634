/*
 * Parses the $sort argument once, in init, and keeps the document as written, so getSortSpec
 * returns the fields in their given order with their directions and getSpecSize returns how many
 * there are.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $sort stage: a non-empty document of field paths with 1 (ascending) or
 * -1 (descending).
 */
public class MongoStageSort extends PipelineStage {

    private BsonDocument sortSpec;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        sortSpec = assertDocument(stageVal);
        if (sortSpec.isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_ARGUMENT,
                    getStageType().getName(), "aggregate");
        }
        for (BsonValue dir : sortSpec.values()) {
            // A non-numeric direction becomes 0 so that it fails the check below. Only the double
            // value is compared, so Int32 1, Int64 -1 or 1.0 pass, while 2 or 0.5 throw.
            double d = dir.isNumber() ? dir.asNumber().doubleValue() : 0;
            if (d != 1 && d != -1) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_SORT_DIR);
            }
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.SORT;
    }

    public BsonDocument getSortSpec() {
        return sortSpec;
    }

    public int getSpecSize() {
        return sortSpec.size();
    }
}
