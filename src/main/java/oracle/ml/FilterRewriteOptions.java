/*
 * Carries the settings that steer a filter rewrite: whether ids are rewritten, whether the target
 * is a duality view, the database major version, a compatibility value and a request log writer.
 * Callers set these on the nested Builder and read them back through getters. The geo-logged flag
 * is the one exception: the Builder has no setter for it, and it stays mutable after construction.
 */
package oracle.ml;

/**
 * @hidden
 */
public final class FilterRewriteOptions {

    private boolean idRewrite;
    private boolean isDualityView;
    private int dbMajorVersion;
    private int compatible;
    private MongoAccessLog.RequestLog writer;
    /**
     * The Builder does not copy this flag, so it starts false and changes only through
     * setIsGeoLogged.
     */
    private boolean isGeoLogged;

    public static class Builder {

        private boolean idRewrite = false;
        private boolean isDualityView = false;

        /**
         * Both stay zero unless set, because build() copies whatever the Builder holds at that
         * moment.
         */
        private int dbMajorVersion = 0;
        private int compatible = 0;

        private MongoAccessLog.RequestLog writer = null;

        public Builder() {

        }

        public FilterRewriteOptions.Builder idRewrite(boolean v) {
            idRewrite = v;
            return this;
        }

        public FilterRewriteOptions.Builder isDualityView(boolean v) {
            isDualityView = v;
            return this;
        }

        public FilterRewriteOptions.Builder dbMajorVersion(int v) {
            dbMajorVersion = v;
            return this;
        }

        public FilterRewriteOptions.Builder compatible(int v) {
            compatible = v;
            return this;
        }

        public FilterRewriteOptions.Builder writer(MongoAccessLog.RequestLog v) {
            writer = v;
            return this;
        }

        public FilterRewriteOptions build() {
            return new FilterRewriteOptions(this);
        }
    }

    /**
     * Later Builder changes do not reach this object because the values are copied, though the
     * writer reference is shared with the Builder.
     */
    FilterRewriteOptions(Builder builder) {
        this.idRewrite = builder.idRewrite;
        this.isDualityView = builder.isDualityView;

        this.dbMajorVersion = builder.dbMajorVersion;
        this.compatible = builder.compatible;

        this.writer = builder.writer;
    }

    public boolean isIdRewrite() {
        return idRewrite;
    }

    public boolean isDualityView() {
        return isDualityView;
    }

    public int getDbMajorVersion() {
        return dbMajorVersion;
    }

    public int getCompatible() {
        return compatible;
    }

    public MongoAccessLog.RequestLog getWriter() {
        return writer;
    }

    public boolean isGeoLogged() {
        return this.isGeoLogged;
    }

    public void setIsGeoLogged(boolean isLogged) {
        this.isGeoLogged = isLogged;
    }
}
