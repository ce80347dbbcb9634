/*
 * Checks a $vectorSearch argument in init and keeps the index name, the path, the query vector as
 * doubles and the result limit. Keys are first screened against the six allowed names, and then
 * each field is read and checked. numCandidates and exact are only validated, not stored.
 * appendVector writes the stored vector as a bracketed, comma-separated list and reads queryVector
 * directly, so it needs init to have completed. hasQueryVector reports whether that array was set.
 */
package oracle.ml.agg;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $vectorSearch stage (a preview feature): {index, path, queryVector,
 * numCandidates, limit, exact}. A filter is not supported.
 */
public class MongoStageVectorSearch extends PipelineStage {

    /**
     * Upper bound for numCandidates. Its lower bound is the parsed limit.
     */
    private static final int MAX_CANDIDATES = 10000;

    private String indexName;
    private String path;
    private double[] queryVector;
    private int limit;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        String stageName = getStageType().getName();
        BsonDocument doc = assertDocument(stageVal);
        for (String key : doc.keySet()) {
            switch (key) {
            case "index":
            case "path":
            case "queryVector":
            case "numCandidates":
            case "limit":
            case "exact":
                break;
            default:
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        stageName);
            }
        }
        // Both fields are required strings, and getString throws when either is missing or not a
        // string.
        indexName = getString(doc, "index");
        path = getString(doc, "path");

        BsonArray vector = getArrayIfExists(doc, "queryVector");
        if (vector == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, stageName,
                    "queryVector");
        }
        // An empty array is rejected, so queryVector holds at least one element once init returns.
        if (vector.isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VECTOR, "queryVector");
        }
        queryVector = new double[vector.size()];
        for (int i = 0; i < queryVector.length; i++) {
            BsonValue v = vector.get(i);
            if (!v.isNumber()) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VECTOR, "queryVector");
            }
            // Any BSON number is accepted and widened to double, so Int32 3 becomes 3.0.
            queryVector[i] = v.asNumber().doubleValue();
        }

        BsonValue limitVal = doc.get("limit");
        if (limitVal == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, stageName, "limit");
        }
        // getLong accepts only whole numbers from 1 to Integer.MAX_VALUE, so the cast cannot
        // overflow. Values such as 0 or 2.5 throw.
        limit = (int) getLong(limitVal, 1, Integer.MAX_VALUE, "limit");

        // numCandidates is needed unless the search is exact; the search itself does not use it
        BsonValue exact = doc.get("exact");
        if (exact != null) {
            assertType(exact, exact.isBoolean(), "exact");
        }
        BsonValue candidates = doc.get("numCandidates");
        if (candidates != null) {
            // With a limit of 50, a numCandidates of 20 or 10001 throws, while 50 to 10000 passes.
            getLong(candidates, limit, MAX_CANDIDATES, "numCandidates");
        } else if (exact == null || !exact.asBoolean().getValue()) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE, stageName,
                    "numCandidates");
        }
    }

    @Override
    public StageType getStageType() {
        return StageType.VECTOR_SEARCH;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getPath() {
        return path;
    }

    public boolean hasQueryVector() {
        return queryVector != null;
    }

    /**
     * Writes the query vector in the text form [v1,v2,...].
     */
    public void appendVector(StringBuilder builder) {
        builder.append('[');
        for (int i = 0; i < queryVector.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            // Each element uses StringBuilder's double form, so the input [1, 2] is written as
            // [1.0,2.0].
            builder.append(queryVector[i]);
        }
        builder.append(']');
    }

    public int getLimit() {
        return limit;
    }
}
