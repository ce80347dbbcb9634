/*
 * Builds one sub-pipeline for each field of a facet stage document. The field names and the built
 * pipelines go into two lists that share indexes, so getObjectNames().get(i) names
 * getPipelines().get(i). Each array of stage documents is turned into a chain of PipelineStage
 * objects through createStage.
 */
package oracle.ml.agg;

import static oracle.ml.MongoMessage.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class MongoStageFacet extends PipelineStage {

  private List<PipelineStage> pipelines;
  private List<String> objectNames;

  @Override
  void init(BsonValue stageVal) throws MongoSodaException {
    BsonDocument doc = assertDocument(stageVal);
    // An empty facet document is rejected before either list is created, so both getters return
    // null after that failure.
    if (doc.isEmpty()) {
      throw new MongoSodaException(RR_FACET_EMPTY_OBJECT);
    }
    pipelines = new ArrayList<>();
    objectNames = new ArrayList<>();

    for (Map.Entry<String, BsonValue> entry : doc.entrySet()) {
      BsonArray pipelineArr = getArrayIfExists(doc, entry.getKey());
      if (pipelineArr == null) {
        return;
      }

      int size = pipelineArr.size();
      if (size == 0) {
        throw MongoSodaException.buildException(RR_EMPTY_PIPELINE);
      }

      PipelineStage pipeline = null;

      // stages are chained from the last one back to the first
      for (int i = size - 1; i >= 0; --i) {
        BsonDocument stage = getStage(pipelineArr, i);

        String sname = stage.getFirstKey();
        // $facet and $out are not allowed inside a facet sub-pipeline
        if ("$facet".equals(sname) || "$out".equals(sname)) {
          throw MongoSodaException.buildException(RR_INVALID_STAGE_OPTION, sname, "$facet");
        }

        BsonValue sval = stage.get(sname);
        BsonValue hint = stage.get("hint");

        // Building from the last stage back hands each createStage call the stage built just
        // before it. For [$match, $limit], $limit is built first, and the $match returned last
        // heads the chain stored in pipelines.
        pipeline = createStage(sname, sval, pipeline, hint);
      }

      pipelines.add(pipeline);
      objectNames.add(entry.getKey());
    }
  }

  @Override
  public StageType getStageType() {
    return StageType.FACET;
  }

  public List<PipelineStage> getPipelines() {
    return pipelines;
  }
  
  public List<String> getObjectNames() {
    return objectNames;
  }
}
