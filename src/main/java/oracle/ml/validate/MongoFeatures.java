/*
 * Builds, once at class load, an unmodifiable catalogue of supported features, each a name paired
 * with a FeatureType. Entries are added in a fixed order: every pipeline stage type, then
 * expression operators that are marked supported and have a name, then supported command types,
 * then every group accumulator. listAllSupportedFeatures returns that same shared list to every
 * caller.
 */
package oracle.ml.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.ml.MongoCmd;
import oracle.ml.agg.MongoStageGroup;
import oracle.ml.agg.PipelineStage;
import oracle.ml.agg.expr.MongoExpression;

public class MongoFeatures {

  public static enum FeatureType {
    OPERATOR_EXPRESSIONS, // $trim, $switch
    COMMAND, // "aggregate","createIndexes","count", "distinct"
    STAGE, // $match
    OPERATOR_ACCUMULATOR,
    OPERATOR_MATCH,
  }

  /**
   * Each entry is an anonymous implementation capturing one enum constant.
   */
  public static interface Feature {
    String getName();
    FeatureType getType();
  }

  private static final List<Feature> FEATURES;

  static {
    List<Feature> features = new ArrayList<Feature>();
    // Stage types are added without any supported check.
    for (PipelineStage.StageType stageType : PipelineStage.StageType.values()) {
      features.add(new Feature() {
        @Override
        public String getName() {
          return stageType.getName();
        }

        @Override
        public FeatureType getType() {
          return FeatureType.STAGE;
        }
      });
    }

    for (MongoExpression.ExpressionType expressionType : MongoExpression.ExpressionType.values()) {
      if(expressionType.isSupported() && expressionType.getName() != null) {
        features.add(new Feature() {
          @Override
          public String getName() {
            return expressionType.getName();
          }
  
          @Override
          public FeatureType getType() {
            return FeatureType.OPERATOR_EXPRESSIONS;
          }
        });
      }
    }
    for (MongoCmd.CmdType commandType : MongoCmd.CmdType.values()) {
      if (commandType.isSupported()) {
        features.add(new Feature() {
          @Override
          public String getName() {
            return commandType.getName();
          }

          @Override
          public FeatureType getType() {
            return FeatureType.COMMAND;
          }
        });
      }
    }

    // Accumulators are named by their enum constant name rather than by a getName value.
    for (MongoStageGroup.MongoAccumulator accumulatorType : MongoStageGroup.MongoAccumulator.values()) {
      features.add(new Feature() {
        @Override
        public String getName() {
          return accumulatorType.name();
        }
        
        @Override
        public FeatureType getType() {
          return FeatureType.OPERATOR_ACCUMULATOR;
        }
      });
    }

    // Wrapping makes the list read-only, so callers cannot alter the shared catalogue.
    FEATURES = Collections.unmodifiableList(features);
  }

  private MongoFeatures() {
  }

  public static List<Feature> listAllSupportedFeatures() {
    return FEATURES;
  }

}
