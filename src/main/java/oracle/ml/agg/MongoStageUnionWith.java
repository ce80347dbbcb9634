package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $unionWith stage: a collection name, or a document with coll and a
 * pipeline. coll may be left out when the pipeline starts with $documents.
 */
public class MongoStageUnionWith extends PipelineStage {

    private String collection;
    /**
     * First stage of the sub-pipeline, linked to the next one; null without a pipeline.
     */
    private PipelineStage pipeline;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // The plain string form names only the collection, and pipeline stays null.
        if (stageVal.isString()) {
            collection = stageVal.asString().getValue();
            return;
        }
        BsonDocument doc = assertDocument(stageVal);
        for (String key : doc.keySet()) {
            switch (key) {
            case "coll":
                collection = getString(doc, key);
                break;
            case "pipeline":
                // Gives the first stage linked forward, or null for an empty array. $out and
                // $merge are rejected inside it.
                pipeline = createSubPipeline(getArrayIfExists(doc, key));
                break;
            default:
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        getStageType().getName());
            }
        }
        // Checked after the loop because coll and pipeline may come in either order. Without coll,
        // the first sub-pipeline stage must be $documents, e.g. {pipeline: [{$documents: [...]}]}.
        if (collection == null
                && (pipeline == null || pipeline.getStageType() != StageType.DOCUMENTS)) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE,
                    getStageType().getName(), "coll");
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.UNIONWITH;
    }

    public String getCollection() {
        return collection;
    }

    public PipelineStage getPipeline() {
        return pipeline;
    }
}
