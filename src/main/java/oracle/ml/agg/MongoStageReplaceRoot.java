/*
 * Parses $replaceRoot, or $replaceWith when isWith is set, into a single expression for the new
 * root. Both forms report the REPLACE_ROOT stage type.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * 
 * Class to represent the $replaceRoot and $replaceWith operator in pipeline mode
 *
 */
class MongoStageReplaceRoot extends PipelineStage {
    MongoExpression expr;
    boolean isWith;

    /**
     * isWith is fixed at construction, before init, because it decides how init reads its
     * argument.
     */
    public MongoStageReplaceRoot(boolean isWith) {
        this.isWith = isWith;
    }

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        if (isWith) {
            expr = MongoExpression.createExpression(stageVal);
        } else {
            BsonDocument doc = assertDocument(stageVal);
            BsonValue val = doc.get("newRoot");
            // $replaceRoot needs a document whose only field is newRoot. For example, {newRoot:
            // "$a"} passes, but {newRoot: "$a", x: 1} fails.
            if ( val != null && doc.size() == 1) {
                expr = MongoExpression.createExpression(val);
            } else {
                throw MongoSodaException.buildException(MongoMessage.RR_BAD_NEWROOT);
            }
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.REPLACE_ROOT;
    }

    public MongoExpression getExpression() {
        return expr;
    }
}
