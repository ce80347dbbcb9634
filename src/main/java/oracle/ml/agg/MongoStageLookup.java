package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $lookup stage: from and as, with localField and foreignField, a
 * pipeline, or both. A "hint" inside the stage applies to the join subquery.
 */
public class MongoStageLookup extends PipelineStage {

    private String from;
    private String[] as;
    private String[] localField;
    private String[] foreignField;
    /**
     * First stage of the sub-pipeline, linked to the next one; null without a pipeline.
     */
    private PipelineStage pipeline;
    private BsonValue joinHint;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        BsonDocument doc = assertDocument(stageVal);
        // from and as are read before the loop, and the loop's first case skips them.
        from = getString(doc, "from");
        as = MongoExpression.parsePath(getString(doc, "as"));
        for (String key : doc.keySet()) {
            switch (key) {
            case "from":
            case "as":
                break;
            case "localField":
                localField = MongoExpression.parsePath(getString(doc, key));
                break;
            case "foreignField":
                foreignField = MongoExpression.parsePath(getString(doc, key));
                break;
            case "pipeline":
                pipeline = createSubPipeline(getArrayIfExists(doc, key));
                break;
            case "hint":
                // The hint is kept as given, whatever its BSON type.
                joinHint = doc.get(key);
                break;
            case "let":
                // let is rejected even when the rest of the stage is valid.
                throw MongoSodaException.buildException(MongoMessage.RR_LET_NOT_SUPPORTED);
            default:
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        getStageType().getName());
            }
        }
        // localField and foreignField go together, and are required without a pipeline
        if (localField == null && foreignField == null && doc.containsKey("pipeline")) {
            // A pipeline alone needs no join fields. A pipeline with only one of the two still
            // falls through and fails below.
            return;
        }
        if (localField == null || foreignField == null) {
            // When both are missing, localField is the one reported.
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE,
                    getStageType().getName(), localField == null ? "localField" : "foreignField");
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.LOOKUP;
    }

    public String getFrom() {
        return from;
    }

    public String[] getAs() {
        return as;
    }

    public String[] getLocalField() {
        return localField;
    }

    public String[] getForeignField() {
        return foreignField;
    }

    public PipelineStage getPipeline() {
        return pipeline;
    }

    public BsonValue getJoinHint() {
        return joinHint;
    }
}
