package oracle.ml.agg;

import java.math.BigDecimal;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $sample stage: {size: n} with a non-negative number n.
 */
public class MongoStageSample extends PipelineStage {

    /**
     * Set by init. It is any BSON number that is not NaN and not below zero.
     */
    private BsonValue size;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (!stageVal.isDocument()) {
            throw MongoSodaException.buildException(MongoMessage.RR_SAMPLE_INVALID_DOC);
        }
        BsonDocument doc = stageVal.asDocument();
        for (String key : doc.keySet()) {
            if (!"size".equals(key)) {
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        getStageType().getName());
            }
        }
        size = doc.get("size");
        if (size == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE,
                    getStageType().getName(), "size");
        }
        if (!size.isNumber()) {
            throw new MongoSodaException(MongoMessage.RR_SAMPLE_INVALID_NUM, "size");
        }
        // Every number kind is compared as a double, so a negative size or NaN is rejected.
        // Positive infinity passes and is reported by isPositiveInfinite. A fraction such as 2.5
        // also passes this check.
        double d = size.asNumber().doubleValue();
        if (Double.isNaN(d) || d < 0) {
            throw invalidValue(size, "size");
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.SAMPLE;
    }

    /**
     * The percentage for a sample of approximate size. The $sample argument only gives an exact
     * size, so this is always null.
     */
    public BigDecimal getProbability() {
        return null;
    }

    public BsonValue getSize() {
        return size;
    }

    /**
     * An infinite size keeps every document, in random order.
     */
    public boolean isPositiveInfinite() {
        // Only valid after init has succeeded, since size is null before that.
        return size.asNumber().doubleValue() == Double.POSITIVE_INFINITY;
    }
}
