/*
 * Configures the inherited projection for $addFields. It rejects stage values that are not
 * documents, sets SET mode with removeKey off, and merges each normalized field entry into a new
 * object expression.
 */
package oracle.ml.agg;

import java.util.Map;

import oracle.ml.MongoCmd;
import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;
import oracle.ml.agg.expr.MongoObjectExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

class MongoStageAddFields extends MongoStageProject {
	@Override
	void init(BsonValue stageVal) throws MongoSodaException {
		if(!stageVal.isDocument())
			throw MongoCmd.buildException(MongoMessage.RR_INVALID_TYPE,"$addFields", stageVal.getBsonType().toString());
		projectionMode = ProjectionMode.SET;
		removeKey = false;
		projection = new MongoObjectExpr();
		BsonDocument selector = stageVal.asDocument();
		for(Map.Entry<String, BsonValue> e : selector.entrySet()) {
			// Each entry is normalized before it is merged into the shared projection.
			Map.Entry<String, MongoExpression> newEntry = getNormalizedEntry(e);
			merge(projection, newEntry.getKey(), newEntry.getValue());
		}
	}
	@Override
	public StageType getStageType() {
		return StageType.ADD_FIELDS;
	}
}
