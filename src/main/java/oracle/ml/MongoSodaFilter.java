package oracle.ml;

import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * Rewrites a MongoDB query filter into a SODA QBE. The two read alike except where SODA differs:
 * an object without operators is a nested path in a QBE but a whole-value equality in MongoDB,
 * and a regular expression value is a match in MongoDB. Operators SODA lacks are left in place,
 * so that the QBE parser reports them.
 */
public final class MongoSodaFilter {

    private MongoSodaFilter() {
    }

    /**
     * The QBE of a filter; the filter itself is not changed. $comment is dropped.
     */
    public static BsonDocument rewrite(BsonDocument filter, FilterRewriteOptions options)
            throws MongoSodaException {
        BsonDocument qbe = new BsonDocument();
        for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
            String key = e.getKey();
            BsonValue value = e.getValue();
            if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
                qbe.put(key, value.isArray() ? rewriteAll(value.asArray(), options) : value);
            } else if (key.startsWith("$")) {
                if (!key.equals("$comment")) {
                    qbe.put(key, value);
                }
            } else {
                qbe.put(key, rewriteValue(value));
            }
        }
        return qbe;
    }

    private static BsonArray rewriteAll(BsonArray filters, FilterRewriteOptions options)
            throws MongoSodaException {
        BsonArray out = new BsonArray();
        for (BsonValue f : filters) {
            out.add(f.isDocument() ? rewrite(f.asDocument(), options) : f);
        }
        return out;
    }

    /**
     * The condition on one field: equality with an object or a regular expression becomes an
     * operator, also under $not.
     */
    private static BsonValue rewriteValue(BsonValue value) {
        if (value.isRegularExpression()) {
            return new BsonDocument("$regex", value);
        }
        if (!value.isDocument()) {
            return value;
        }
        BsonDocument d = value.asDocument();
        if (d.isEmpty() || !d.getFirstKey().startsWith("$")) {
            return new BsonDocument("$eq", value);
        }
        BsonValue not = d.get("$not");
        if (not != null && not.isRegularExpression()) {
            d = d.clone();
            d.put("$not", rewriteValue(not));
        }
        return d;
    }
}
