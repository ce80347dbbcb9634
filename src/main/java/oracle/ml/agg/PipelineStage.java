package oracle.ml.agg;

import java.util.Stack;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * One parsed stage of an aggregation pipeline. Stages are linked through getPreceding(): a main
 * pipeline is built front to back, so each stage points at the stage before it, while the
 * sub-pipelines of $facet, $lookup and $unionWith are built back to front, so their first stage
 * points at the next one.
 */
public abstract class PipelineStage {

    public enum StageType {
        ADD_FIELDS("$addFields"),
        BUCKET("$bucket"),
        CHANGESTREAM("$changeStream"),
        COLLSTATS("$collStats"),
        COUNT("$count"),
        DOCUMENTS("$documents"),
        EXTERNAL("$external"),
        FACET("$facet"),
        GROUP("$group"),
        INDEX_STATS("$indexStats"),
        LIMIT("$limit"),
        LIST_SEARCH_INDEXES("$listSearchIndexes"),
        LOOKUP("$lookup"),
        MATCH("$match"),
        MERGE("$merge"),
        OUT("$out"),
        PROJECT("$project"),
        REPLACE_ROOT("$replaceRoot"),
        SAMPLE("$sample"),
        SEARCH("$search"),
        SET("$set"),
        SKIP("$skip"),
        SORT("$sort"),
        SQL("$sql"),
        UNIONWITH("$unionWith"),
        UNSET("$unset"),
        UNWIND("$unwind"),
        VECTOR_SEARCH("$vectorSearch");

        private final String name;

        StageType(String name) {
            this.name = name;
        }

        /**
         * The stage name as written in a pipeline.
         */
        public String getName() {
            return name;
        }
    }

    /**
     * The "hint" given beside the stage name in the stage document; some stages read it from
     * their own argument instead.
     */
    BsonValue hint;
    /**
     * In a main pipeline this is the previous stage. In a sub-pipeline it is the next stage, and
     * null marks the end of the chain.
     */
    private PipelineStage preceding;

    /**
     * Parses and checks the stage argument.
     */
    abstract void init(BsonValue stageVal) throws MongoSodaException;

    public abstract StageType getStageType();

    public BsonValue getHint() {
        return hint;
    }

    public PipelineStage getPreceding() {
        return preceding;
    }

    /**
     * Relinks the stage, e.g. when the stage it was linked to is merged into it.
     */
    public void setPreceding(PipelineStage stage) {
        preceding = stage;
    }

    /**
     * Builds the stage named by a pipeline entry and links it to another stage, which
     * getPreceding() of the new stage then returns.
     */
    public static PipelineStage createStage(String name, BsonValue value, PipelineStage linked,
            BsonValue hint) throws MongoSodaException {
        PipelineStage stage;
        switch (name) {
        case "$addFields":
            stage = new MongoStageAddFields();
            break;
        case "$set":
            // $set parses exactly like $addFields and differs only in its reported type.
            stage = new MongoStageAddFields() {
                @Override
                public StageType getStageType() {
                    return StageType.SET;
                }
            };
            break;
        case "$unset":
            // $unset is an exclusion projection of the fields it names
            stage = new MongoStageProject() {
                @Override
                void init(BsonValue stageVal) throws MongoSodaException {
                    // The $unset argument is turned into an exclusion spec first. For example, "a"
                    // becomes {a: 0} before the projection parses it.
                    super.init(unsetSpec(stageVal));
                }

                @Override
                public StageType getStageType() {
                    return StageType.UNSET;
                }
            };
            break;
        case "$project":
            stage = new MongoStageProject();
            break;
        case "$match":
            stage = new MongoStageMatch();
            break;
        case "$group":
            stage = new MongoStageGroup();
            break;
        case "$bucket":
            stage = new MongoStageBucket();
            break;
        case "$sort":
            stage = new MongoStageSort();
            break;
        case "$limit":
            stage = new MongoStageLimit();
            break;
        case "$skip":
            stage = new MongoStageSkip();
            break;
        case "$count":
            stage = new MongoStageCount();
            break;
        case "$unwind":
            stage = new MongoStageUnwind();
            break;
        case "$lookup":
            stage = new MongoStageLookup();
            break;
        case "$facet":
            stage = new MongoStageFacet();
            break;
        case "$unionWith":
            stage = new MongoStageUnionWith();
            break;
        case "$replaceRoot":
            stage = new MongoStageReplaceRoot(false);
            break;
        case "$replaceWith":
            stage = new MongoStageReplaceRoot(true);
            break;
        case "$sample":
            stage = new MongoStageSample();
            break;
        case "$out":
            stage = new MongoStageOut();
            break;
        case "$merge":
            stage = new MongoStageMerge();
            break;
        case "$documents":
            stage = new MongoStageDocuments();
            break;
        case "$external":
            stage = new MongoStageExternal();
            break;
        case "$collStats":
            stage = new MongoStageCollStats();
            break;
        case "$indexStats":
            stage = new MongoStageIndexStats();
            break;
        case "$changeStream":
            stage = new MongoStageChangeStream();
            break;
        case "$listSearchIndexes":
            stage = new MongoStageListSearchIndexes();
            break;
        case "$search":
            stage = new MongoStageSearch();
            break;
        case "$vectorSearch":
            stage = new MongoStageVectorSearch();
            break;
        case "$sql":
            stage = new MongoStageSQL();
            break;
        default:
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_AGGR_STAGE, name);
        }
        // The link and hint are set before init, so that init already sees them.
        stage.preceding = linked;
        stage.hint = hint;
        stage.init(value);
        return stage;
    }

    /**
     * Turns the argument of $unset, a field name or an array of them, into the projection
     * {name: 0, ...}.
     */
    private static BsonDocument unsetSpec(BsonValue stageVal) throws MongoSodaException {
        // An argument that is neither a string nor an array gives an empty list, which fails the
        // emptiness check below. An empty array fails the same way.
        BsonArray names = stageVal.isArray() ? stageVal.asArray() : new BsonArray();
        if (stageVal.isString()) {
            names.add(stageVal);
        }
        BsonDocument spec = new BsonDocument();
        for (BsonValue name : names) {
            if (!name.isString() || name.asString().getValue().isEmpty()) {
                throw MongoSodaException.buildException(MongoMessage.RR_BAD_UNSET);
            }
            // A repeated name collapses into one key. For example, ["a", "a", "b.c"] gives {a: 0,
            // "b.c": 0}.
            spec.put(name.asString().getValue(), new BsonInt32(0));
        }
        if (spec.isEmpty()) {
            throw MongoSodaException.buildException(MongoMessage.RR_BAD_UNSET);
        }
        return spec;
    }

    /**
     * Returns the stage document at the given index of a pipeline array: a document holding the
     * stage name as its first key and, optionally, a "hint" beside it.
     */
    public static BsonDocument getStage(BsonArray pipeline, int idx) throws MongoSodaException {
        BsonValue value = pipeline.get(idx);
        if (!value.isDocument()) {
            throw MongoSodaException.buildException(MongoMessage.RR_STAGE_NOT_OBJECT);
        }
        BsonDocument stage = value.asDocument();
        int size = stage.size();
        // The stage name must be the first key, and "hint" is only allowed as a second one.
        // {$match: {}, hint: "i"} passes, while {hint: "i", $match: {}} and {$match: {}, $sort:
        // {a: 1}} fail.
        if (size == 0 || "hint".equals(stage.getFirstKey())
                || size > (stage.containsKey("hint") ? 2 : 1)) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE);
        }
        return stage;
    }

    /**
     * Returns the stages linked from the last stage of a main pipeline, with the first stage on
     * top.
     */
    public static Stack<PipelineStage> stagesToStack(PipelineStage last) {
        Stack<PipelineStage> stages = new Stack<>();
        // Walks from the last stage back, so the first stage is pushed last and is popped first.
        for (PipelineStage stage = last; stage != null; stage = stage.getPreceding()) {
            stages.push(stage);
        }
        return stages;
    }

    /**
     * Builds a sub-pipeline back to front, so that the returned first stage links to the next
     * one. Returns null for an empty pipeline.
     */
    PipelineStage createSubPipeline(BsonArray pipeline) throws MongoSodaException {
        PipelineStage next = null;
        // Built from the end, with each new stage linking to the one built just before. For [A, B,
        // C] this returns A, linked A to B to C.
        for (int i = pipeline.size() - 1; i >= 0; --i) {
            BsonDocument stage = getStage(pipeline, i);
            String sname = stage.getFirstKey();
            // Output stages may only end a main pipeline. The error names the stage that owns this
            // sub-pipeline.
            if ("$out".equals(sname) || "$merge".equals(sname)) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_STAGE_OPTION, sname,
                        getStageType().getName());
            }
            // The hint is null when the stage document has none.
            next = createStage(sname, stage.get(sname), next, stage.get("hint"));
        }
        return next;
    }

    BsonDocument assertDocument(BsonValue value) throws MongoSodaException {
        if (!value.isDocument()) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE,
                    getStageType().getName(), value.getBsonType().toString());
        }
        return value.asDocument();
    }

    /**
     * Returns a required string field.
     */
    String getString(BsonDocument doc, String key) throws MongoSodaException {
        BsonValue value = doc.get(key);
        if (value == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE,
                    getStageType().getName(), key);
        }
        // A value that is present but not a string is rejected, and the error names the field.
        return assertType(value, value.isString(), key).asString().getValue();
    }

    /**
     * Returns an optional array field, or null when the key is absent.
     */
    BsonArray getArrayIfExists(BsonDocument doc, String key) throws MongoSodaException {
        BsonValue value = doc.get(key);
        return value == null ? null : assertType(value, value.isArray(), key).asArray();
    }

    /**
     * Returns an optional document field, or null when the key is absent.
     */
    BsonDocument getDocumentIfExists(BsonDocument doc, String key) throws MongoSodaException {
        BsonValue value = doc.get(key);
        return value == null ? null : assertType(value, value.isDocument(), key).asDocument();
    }

    static BsonValue assertType(BsonValue value, boolean valid, String name) throws MongoSodaException {
        if (!valid) {
            throw MongoSodaException.buildException(MongoMessage.RR_INVALID_TYPE, name,
                    value.getBsonType().toString());
        }
        return value;
    }

    /**
     * Returns a numeric argument as a long; it must be a whole number from min to max.
     */
    static long getLong(BsonValue value, long min, long max, String name) throws MongoSodaException {
        assertType(value, value.isNumber(), name);
        long result;
        try {
            // Every number kind goes through Decimal128, so doubles and decimals take the same
            // exactness test. 5.0 gives 5, while 5.5 throws.
            result = value.asNumber().decimal128Value().bigDecimalValue().longValueExact();
        } catch (ArithmeticException | IllegalArgumentException e) {
            // NaN, infinities, fractions and values out of range
            throw invalidValue(value, name);
        }
        // The range is checked only after an exact conversion, so 2^63 fails above and never wraps
        // around.
        if (result < min || result > max) {
            throw invalidValue(value, name);
        }
        return result;
    }

    static MongoSodaException invalidValue(BsonValue number, String name) {
        // Shows the number as it was given, e.g. 2.5 or -1, rather than a rounded long.
        String text = number.isDouble() ? Double.toString(number.asDouble().getValue())
                : number.isDecimal128() ? number.asDecimal128().getValue().toString()
                : Long.toString(number.asNumber().longValue());
        return MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, text, name);
    }
}
