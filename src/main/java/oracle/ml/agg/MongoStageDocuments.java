package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoExpression.ExpressionType;

import org.bson.BsonValue;

/**
 * Class to represent the $documents stage: an expression that gives an array of documents.
 */
public class MongoStageDocuments extends PipelineStage {

    MongoExpression expression;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        expression = MongoExpression.createExpression(stageVal);
        // An array is checked here; a constant or an object can never give an array.
        ExpressionType type = expression.getExpressionType();
        // In a literal array every element must be a document, and an empty array passes. Any
        // expression other than a literal or an object is accepted here whatever it yields.
        boolean valid = stageVal.isArray()
                ? stageVal.asArray().stream().allMatch(BsonValue::isDocument)
                : type != ExpressionType.LITERAL && type != ExpressionType.OBJ_EXPR;
        if (!valid) {
            throw MongoSodaException.buildException(MongoMessage.RR_DOCS_INVALID_EXPR);
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.DOCUMENTS;
    }
}
