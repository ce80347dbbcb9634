package oracle.ml;

import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonRegularExpression;
import org.bson.BsonValue;

/**
 * Rewrites a MongoDB query filter into a SODA QBE. The two read alike except where SODA differs:
 * an object without operators is a nested path in a QBE but a whole-value equality in MongoDB,
 * a regular expression value is a match in MongoDB, and a regular expression in $in or $nin is
 * a match too. Operators SODA lacks are left in place, so that the QBE parser reports them.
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
        BsonArray regexTerms = new BsonArray();
        for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
            String key = e.getKey();
            BsonValue value = e.getValue();
            // Logical operators hold a list of whole filters, each rewritten in turn; a value that
            // is not an array is passed on as it is, for the QBE parser to report.
            if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
                qbe.put(key, value.isArray() ? rewriteAll(value.asArray(), options) : value);
            } else if (key.startsWith("$")) {
                if (!key.equals("$comment")) {
                    qbe.put(key, value);
                }
            } else {
                BsonValue v = rewriteValue(value);
                // Only a field condition that is a document can hold $in or $nin. A null result
                // means every operator of the field moved into regexTerms, so the field is left
                // out of qbe.
                v = v.isDocument() ? splitRegexLists(key, v.asDocument(), regexTerms) : v;
                if (v != null) {
                    qbe.put(key, v);
                }
            }
        }
        if (regexTerms.isEmpty()) {
            return qbe;
        }
        // The plain conditions go first in the $and. When every condition moved into regexTerms,
        // the $and holds only those: {a: {$in: [/x/, 1]}} gives {$and: [{$or: [{a: {$regex: /x/}},
        // {a: {$in: [1]}}]}]}.
        if (!qbe.isEmpty()) {
            regexTerms.add(0, qbe);
        }
        return new BsonDocument("$and", regexTerms);
    }

    /**
     * $in and $nin lists holding regular expressions become an $or (a $nor) of a $regex condition
     * per expression and an $in of the other values, added to terms. Returns the field's other
     * operators, or null when none is left.
     */
    private static BsonDocument splitRegexLists(String key, BsonDocument d, BsonArray terms) {
        for (String op : new String[] {"$in", "$nin"}) {
            BsonValue list = d.get(op);
            if (list == null || !list.isArray() || list.asArray().stream().noneMatch(BsonValue::isRegularExpression)) {
                continue;
            }
            BsonArray any = new BsonArray();
            BsonArray values = new BsonArray();
            for (BsonValue v : list.asArray()) {
                if (v.isRegularExpression()) {
                    any.add(new BsonDocument(key, new BsonDocument("$regex", v)));
                } else {
                    values.add(v);
                }
            }
            if (!values.isEmpty()) {
                any.add(new BsonDocument(key, new BsonDocument("$in", values)));
            }
            terms.add(new BsonDocument(op.equals("$in") ? "$or" : "$nor", any));
            // d may be the caller's own document, returned unchanged by rewriteValue, so it is
            // cloned before the removal.
            d = d.clone();
            d.remove(op);
        }
        return d.isEmpty() ? null : d;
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
        // An empty object, or one whose first key is a field name, means whole-value equality in
        // MongoDB. Only the first key decides, so an object whose first key is an operator is kept
        // as operators.
        if (d.isEmpty() || !d.getFirstKey().startsWith("$")) {
            return new BsonDocument("$eq", value);
        }
        BsonValue not = d.get("$not");
        if (not != null && not.isRegularExpression()) {
            // Cloned so the caller's filter is not changed.
            d = d.clone();
            d.put("$not", rewriteValue(not));
        }
        // $options beside a regular expression adds its flags to the expression's
        BsonValue regex = d.get("$regex");
        BsonValue options = d.get("$options");
        // Only a regular expression value takes the flags: {$regex: /ab/i, $options: "m"} gives
        // {$regex: /ab/im}. A $regex given as a string keeps its $options beside it.
        if (regex != null && regex.isRegularExpression() && options != null && options.isString()) {
            d = d.clone();
            d.put("$regex", new BsonRegularExpression(regex.asRegularExpression().getPattern(),
                    regex.asRegularExpression().getOptions() + options.asString().getValue()));
            d.remove("$options");
        }
        return d;
    }
}
