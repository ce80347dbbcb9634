/*
 * Parses the $unwind argument in init into the split steps of a field path, an optional index
 * field name and a boolean flag, which the getters then return unchanged. The short form "$a.b"
 * and the document form {path: "$a.b", ...} both end in the same path checks. In the document
 * form, every key is checked in a first pass before the path is read, so an unknown key or a bad
 * option is reported even when path is missing.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoPathExpr;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $unwind stage: a "$path" string, or a document with path and the
 * optional includeArrayIndex and preserveNullAndEmptyArrays.
 */
public class MongoStageUnwind extends PipelineStage {

    private String[] path;
    private String includeArrayIndex;
    private boolean preserveNullAndEmptyArrays;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // In the string form the whole argument is the path. The document form replaces this below
        // with its path field.
        BsonValue pathVal = stageVal;
        if (stageVal.isDocument()) {
            BsonDocument doc = stageVal.asDocument();
            for (String key : doc.keySet()) {
                BsonValue val = doc.get(key);
                switch (key) {
                case "path":
                    // Skipped here because path is read after the loop, where its absence is also
                    // caught.
                    break;
                case "includeArrayIndex":
                    if (!val.isString()) {
                        throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, key);
                    }
                    includeArrayIndex = val.asString().getValue();
                    // An empty name or one starting with "$" is rejected, so "idx" passes but
                    // "$idx" or "" throw.
                    if (includeArrayIndex.isEmpty() || includeArrayIndex.startsWith("$")) {
                        throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_VALUE, key,
                                includeArrayIndex);
                    }
                    break;
                case "preserveNullAndEmptyArrays":
                    if (!val.isBoolean()) {
                        throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_BOOL, key);
                    }
                    preserveNullAndEmptyArrays = val.asBoolean().getValue();
                    break;
                default:
                    throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                            getStageType().getName());
                }
            }
            pathVal = doc.get("path");
            if (pathVal == null) {
                throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE,
                        getStageType().getName(), "path");
            }
        }
        if (!pathVal.isString()) {
            throw MongoSodaException.buildException(MongoMessage.RR_UNW_FIELD_NOT_STR, "path");
        }
        String str = pathVal.asString().getValue();
        // a field path of the current document, not a variable
        if (!str.startsWith("$") || str.startsWith("$$")) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_PATH, str);
        }
        // The leading "$" has already been checked, so MongoPathExpr only has to split the path
        // into the steps that getPath returns.
        path = new MongoPathExpr(str).getSteps();
    }

    @Override
    public StageType getStageType() {
        return StageType.UNWIND;
    }

    public String[] getPath() {
        return path;
    }

    public String getIncludeArrayIndex() {
        return includeArrayIndex;
    }

    /**
     * Stays false unless the document form sets it to true.
     */
    public boolean getPreserveNullAndEmptyArrays() {
        return preserveNullAndEmptyArrays;
    }
}
