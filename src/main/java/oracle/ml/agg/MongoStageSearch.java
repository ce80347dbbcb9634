package oracle.ml.agg;

import java.util.ArrayList;
import java.util.List;

import oracle.ml.MongoMessage;
import oracle.ml.MongoSodaException;
import oracle.ml.agg.expr.MongoExpression;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Class to represent the $search stage (a preview feature). Only the text operator is supported:
 * {index: name, text: {query, path, fuzzy, matchCriteria}}.
 */
public class MongoStageSearch extends PipelineStage {

    /**
     * A text search: the terms of the query, looked for in one path.
     */
    public static class SearchTextOp {
        private final String[] queryTerms;
        private final String[] paths;
        private final boolean fuzzy;
        private final String matchCriteria;

        /**
         * The arrays are kept as given, and the getters return the same instances.
         */
        SearchTextOp(String[] queryTerms, String[] paths, boolean fuzzy, String matchCriteria) {
            this.queryTerms = queryTerms;
            this.paths = paths;
            this.fuzzy = fuzzy;
            this.matchCriteria = matchCriteria;
        }

        public String[] getQueryTerms() {
            return queryTerms;
        }

        /**
         * The steps of the searched path.
         */
        public String[] getPaths() {
            return paths;
        }

        public boolean isFuzzy() {
            return fuzzy;
        }

        /**
         * "any" or "all" of the terms must match.
         */
        public String getMatchCriteria() {
            return matchCriteria;
        }
    }

    private SearchTextOp searchTextOp;

    @Override
    void init(BsonValue stageVal) throws MongoSodaException {
        // Keys may come in any order. A stage with no text key leaves searchTextOp null.
        BsonDocument doc = assertDocument(stageVal);
        for (String key : doc.keySet()) {
            switch (key) {
            case "index":
                // the collection's text index is searched, whatever its name
                getString(doc, key);
                break;
            case "text":
                // The key is present here, so this is never null. A value that is not a document
                // is rejected as a type error.
                searchTextOp = parseText(getDocumentIfExists(doc, key));
                break;
            default:
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        getStageType().getName());
            }
        }
    }

    private SearchTextOp parseText(BsonDocument text) throws MongoSodaException {
        List<String> terms = new ArrayList<>();
        String[] path = null;
        boolean fuzzy = false;
        String matchCriteria = "any";
        // Defaults when a key is absent: not fuzzy, and any term may match.
        for (String key : text.keySet()) {
            BsonValue val = text.get(key);
            switch (key) {
            case "query":
                // a string or an array of strings; each string is split into its words
                for (BsonValue query : val.isArray() ? val.asArray() : List.of(val)) {
                    // A string with leading blanks splits into an empty first word, e.g. "  a b"
                    // gives ["", "a", "b"]. The empty words are dropped below.
                    for (String term : assertType(query, query.isString(), key).asString().getValue().split("\\s+")) {
                        if (!term.isEmpty()) {
                            terms.add(term);
                        }
                    }
                }
                // Catches a query of only blanks or an empty array. It fails here as an empty
                // argument, not later as a missing field.
                if (terms.isEmpty()) {
                    throw MongoSodaException.buildException(MongoMessage.RR_EMPTY_ARGUMENT, key,
                            getStageType().getName());
                }
                break;
            case "path":
                path = MongoExpression.parsePath(getString(text, key));
                break;
            case "fuzzy":
                // the fuzzy options are not used
                getDocumentIfExists(text, key);
                // Any fuzzy document, even {}, turns fuzzy matching on. A value that is not a
                // document fails the type check first.
                fuzzy = true;
                break;
            case "matchCriteria":
                matchCriteria = getString(text, key);
                if (!"any".equals(matchCriteria) && !"all".equals(matchCriteria)) {
                    throw MongoSodaException.buildException(MongoMessage.RR_INVALID_FIELD_VALUE, key,
                            matchCriteria);
                }
                break;
            default:
                throw MongoSodaException.buildException(MongoMessage.PSH_STAGE_FIELD_NOT_SUPPORT, key,
                        "text");
            }
        }
        // Both query and path are required. When both are missing, the error names query.
        if (terms.isEmpty() || path == null) {
            throw MongoSodaException.buildException(MongoMessage.RR_MISSING_FIELD_STAGE,
                    getStageType().getName(), terms.isEmpty() ? "query" : "path");
        }
        return new SearchTextOp(terms.toArray(new String[0]), path, fuzzy, matchCriteria);
    }

    @Override
    public StageType getStageType() {
        return StageType.SEARCH;
    }

    /**
     * The text operator, or null when the stage has none.
     */
    public SearchTextOp getSearchTextOp() {
        return searchTextOp;
    }
}
