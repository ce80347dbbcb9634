/*
 * Holds the parameters of an aggregation-pipeline update in one object that has no setters; the
 * values are assembled through the nested Builder and read back through plain getters. Each
 * Builder method stores its argument and returns the same builder, so calls can be chained, and
 * build() passes the builder to the private constructor, which copies every field across. Values
 * never set keep Java defaults: null for the references and false for the four booleans. Arguments
 * are stored by reference, so the filter, pipeline, documents and upsertIds list are shared with
 * the caller, not duplicated.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

public class AggregationUpdateOptions {

    private BsonDocument filter;
    private BsonArray pipeline;
    private MongoSodaHandler sodaHandler;
    private String collName;
    private BsonDocument newDoc;
    private MongoContext ctx;
    private List<BsonValue> upsertIds;
    private boolean updateOne;
    private boolean returnDocOld;
    private boolean returnDocNew;
    private boolean insertWorkaround;
    private BsonValue hint;

    /**
     * Private, so instances come only from Builder.build(); it reads the builder's fields at that
     * moment, so changing the builder afterwards does not alter objects already built, though any
     * referenced BSON objects or list remain shared.
     */
    private AggregationUpdateOptions(Builder builder) {
        this.filter = builder.filter;
        this.pipeline = builder.pipeline;
        this.sodaHandler = builder.sodaHandler;
        this.collName = builder.collName;
        this.newDoc = builder.newDoc;
        this.ctx = builder.ctx;
        this.upsertIds = builder.upsertIds;
        this.updateOne = builder.updateOne;
        this.returnDocOld = builder.returnDocOld;
        this.returnDocNew = builder.returnDocNew;
        this.insertWorkaround = builder.insertWorkaround;
        this.hint = builder.hint;
    }

    public BsonDocument getFilter() {
        return filter;
    }

    public BsonArray getPipeline() {
        return pipeline;
    }

    public MongoSodaHandler getSodaHandler() {
        return sodaHandler;
    }

    public BsonDocument getNewDoc() {
        return newDoc;
    }

    public String getCollName() {
        return collName;
    }

    public MongoContext getCtx() {
        return ctx;
    }

    /**
     * Returns the same list instance that was given to the builder, or null if none was set.
     */
    public List<BsonValue> getUpsertIds() {
        return upsertIds;
    }

    public boolean isUpdateOne() {
        return updateOne;
    }

    public boolean isReturnDocOld() {
        return returnDocOld;
    }

    public boolean isReturnDocNew() {
        return returnDocNew;
    }

    public boolean isInsertWorkaround() {
        return insertWorkaround;
    }

    public BsonValue getHint() {
        return hint;
    }

    /**
     * Mutable and not synchronized; one builder can produce several option objects, each capturing
     * the values set up to its build() call.
     */
    public static class Builder {

        private BsonDocument filter;
        private BsonArray pipeline;
        private MongoSodaHandler sodaHandler;
        private String collName;
        private BsonDocument newDoc;
        private MongoContext ctx;
        private List<BsonValue> upsertIds;
        private boolean updateOne;
        private boolean returnDocOld;
        private boolean returnDocNew;
        private boolean insertWorkaround;
        private BsonValue hint;

        public Builder filter(BsonDocument filter) {
            this.filter = filter;
            return this;
        }

        public Builder pipeline(BsonArray pipeline) {
            this.pipeline = pipeline;
            return this;
        }

        public Builder sodaHandler(MongoSodaHandler sodaHandler) {
            this.sodaHandler = sodaHandler;
            return this;
        }

        public Builder newDoc(BsonDocument newDoc) {
            this.newDoc = newDoc;
            return this;
        }

        public Builder collName(String collName) {
            this.collName = collName;
            return this;
        }

        public Builder ctx(MongoContext ctx) {
            this.ctx = ctx;
            return this;
        }

        public Builder upsertIds(List<BsonValue> upsertIds) {
            this.upsertIds = upsertIds;
            return this;
        }

        public Builder updateOne(boolean updateOne) {
            this.updateOne = updateOne;
            return this;
        }

        public Builder returnDocOld(boolean returnDocOld) {
            this.returnDocOld = returnDocOld;
            return this;
        }

        public Builder returnDocNew(boolean returnDocNew) {
            this.returnDocNew = returnDocNew;
            return this;
        }

        public Builder insertWorkaround(boolean insertWorkaround) {
            this.insertWorkaround = insertWorkaround;
            return this;
        }

        public Builder hint(BsonValue hint) {
            this.hint = hint;
            return this;
        }

        /**
         * Performs no validation, so a missing filter, pipeline or collection name only shows up
         * when a consumer reads the null.
         */
        public AggregationUpdateOptions build() {
            return new AggregationUpdateOptions(this);
        }
    }
}
