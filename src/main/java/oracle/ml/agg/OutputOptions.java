package oracle.ml.agg;

/**
 * Where a pipeline writes its result: the $out stage with the temporary collection that is
 * filled first, or the $merge stage.
 */
class OutputOptions {

    private final MongoStageOut out;
    private final MongoStageMerge merge;
    private final String temporaryOutputCollection;

    /**
     * Exactly one of out and merge is non-null. Only the $out form carries a temporary collection.
     */
    OutputOptions(MongoStageOut stage, String temporaryOutputCollection) {
        this.out = stage;
        this.merge = null;
        this.temporaryOutputCollection = temporaryOutputCollection;
    }

    OutputOptions(MongoStageMerge stage) {
        this.out = null;
        this.merge = stage;
        this.temporaryOutputCollection = null;
    }

    /**
     * Whichever of $out and $merge this was built with.
     */
    PipelineStage getOutputStage() {
        return out != null ? out : merge;
    }

    /**
     * The target collection of $merge, or null for $out.
     */
    String getMergeCollection() {
        return merge == null ? null : merge.getCollection();
    }

    /**
     * Only for a $merge output, since merge is null for $out.
     */
    MongoStageMerge.WhenMatchType getWhenMatchedMergeOption() {
        return merge.getWhenMatched();
    }

    /**
     * Only for a $merge output.
     */
    MongoStageMerge.WhenNotMatchType getWhenNotMatchedMergeOption() {
        return merge.getWhenNotMatched();
    }

    String getTemporaryOutputCollection() {
        return temporaryOutputCollection;
    }

    /**
     * The collection that $out replaces.
     */
    String getOutputCollection() {
        // Only for a $out output, since out is null for $merge.
        return out.getCollection();
    }
}
