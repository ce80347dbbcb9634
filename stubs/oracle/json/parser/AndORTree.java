// Stand-in for the vendor's oracle.json.parser API: only the members this project calls, working on
// the in-memory stand-in database.
package oracle.json.parser;

import jakarta.json.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonRegularExpression;
import org.bson.BsonString;
import org.bson.BsonValue;

import standin.soda.SodaStore;

/**
 * A QBE filter parsed once into a tree of conditions. The tree renders the json_exists condition
 * that SQL text shows (generateJsonExists) and evaluates the same conditions on a document in
 * memory (evaluate), as the stand-in's find does.
 * <p>
 * The QBE: implicit equality {"a.b": v}; the field operators $eq $ne $gt $gte $lt $lte $in $nin
 * $exists $all $size $regex (with $options) $startsWith and $not (over an object of operators);
 * $and $or $nor over arrays of filters; an object value without operators is a nested path
 * ({"a": {"b": 1}} means a.b = 1), as in SODA. A path step goes into every element of an array it
 * meets (a numeric step picks one element); a condition holds when any value reached, or any
 * element of an array reached, satisfies it, and {"a": null} also matches a missing a. Numbers
 * compare across types; values of other different types never compare.
 */
public final class AndORTree {

    private interface Node {
        boolean test(BsonValue doc);

        String render(List<BsonValue> binds);
    }

    private static final Node TRUE = new Node() {
        @Override
        public boolean test(BsonValue doc) {
            return true;
        }

        @Override
        public String render(List<BsonValue> binds) {
            return "exists(@)";
        }
    };

    private final Node root;
    private final boolean binary;
    private final Comparator<BsonValue> orderBy;

    private AndORTree(Node root, boolean binary, Comparator<BsonValue> orderBy) {
        this.root = root;
        this.binary = binary;
        this.orderBy = orderBy;
    }

    /**
     * @param qbe the filter
     * @param binary whether the content column holds binary JSON; with false the rendering reads
     *               the column as JSON text ("DATA format json")
     * @param allowOrderBy whether the filter may carry "$orderby" (the order of getOrderBy()), alone
     *                     or beside "$query" (then the filter); with false both are unknown
     *                     operators
     */
    public static AndORTree createTree(JsonObject qbe, boolean binary, boolean allowOrderBy)
            throws QueryException {
        return createTree(SodaStore.fromJson(qbe).asDocument(), binary, allowOrderBy);
    }

    /**
     * As createTree(JsonObject, ...), for a filter the stand-in store decoded.
     */
    public static AndORTree createTree(BsonDocument qbe, boolean binary, boolean allowOrderBy)
            throws QueryException {
        BsonDocument filter = qbe;
        Comparator<BsonValue> order = null;
        if (allowOrderBy && (qbe.containsKey("$orderby") || qbe.containsKey("$query"))) {
            filter = new BsonDocument();
            filter.putAll(qbe);
            BsonValue spec = filter.remove("$orderby");
            if (spec != null) {
                order = orderBy(spec);
            }
            BsonValue query = filter.remove("$query");
            if (query != null) {
                if (!query.isDocument() || !filter.isEmpty()) {
                    throw new QueryException("$query must be an object, with only $orderby beside it");
                }
                filter = query.asDocument();
            }
        }
        return new AndORTree(filter.isEmpty() ? TRUE : parse(filter, null), binary, order);
    }

    /**
     * The filter as an SQL condition on the content column DATA, each value a placeholder passed
     * as the path variable $B0, $B1, ... (a $regex pattern stays in the path: like_regex takes a
     * literal).
     */
    public String generateJsonExists() throws QueryException {
        return generateJsonExists(v -> "?");
    }

    /**
     * As generateJsonExists(), with the SQL text of each value (in order) given by bind.
     */
    public String generateJsonExists(Function<BsonValue, String> bind) throws QueryException {
        List<BsonValue> binds = new ArrayList<>();
        String path = "$?(" + root.render(binds) + ")";
        StringBuilder sb = new StringBuilder("json_exists(DATA" + (binary ? "" : " format json")
            + ", '" + path.replace("'", "''") + "'");
        for (int i = 0; i < binds.size(); i++) {
            sb.append(i == 0 ? " passing " : ", ").append(bind.apply(binds.get(i)))
                .append(" as \"B").append(i).append('"');
        }
        return sb.append(')').toString();
    }

    /**
     * Whether the document (its root value) satisfies the filter.
     */
    public boolean evaluate(BsonValue doc) {
        return root.test(doc);
    }

    /**
     * The order of the filter's $orderby, or null when it has none.
     */
    public Comparator<BsonValue> getOrderBy() {
        return orderBy;
    }

    /**
     * The conditions of an object of fields (and, at the top, $and $or $nor), all to hold.
     */
    private static Node parse(BsonDocument q, String prefix) throws QueryException {
        List<Node> parts = new ArrayList<>();
        for (Map.Entry<String, BsonValue> e : q.entrySet()) {
            String k = e.getKey();
            if (prefix == null && (k.equals("$and") || k.equals("$or") || k.equals("$nor"))) {
                parts.add(logic(k, e.getValue()));
            } else if (k.startsWith("$")) {
                throw new QueryException("unknown QBE operator " + k);
            } else {
                parts.add(field(prefix == null ? k : prefix + "." + k, e.getValue()));
            }
        }
        return parts.size() == 1 ? parts.get(0) : combine("&&", false, parts);
    }

    private static Node logic(String op, BsonValue v) throws QueryException {
        if (!v.isArray() || v.asArray().isEmpty()) {
            throw new QueryException(op + " needs a non-empty array of filters");
        }
        List<Node> parts = new ArrayList<>();
        for (BsonValue c : v.asArray()) {
            if (!c.isDocument()) {
                throw new QueryException(op + " needs a non-empty array of filters");
            }
            parts.add(c.asDocument().isEmpty() ? TRUE : parse(c.asDocument(), null));
        }
        return combine(op.equals("$and") ? "&&" : "||", op.equals("$nor"), parts);
    }

    /**
     * All (op "&&") or any (op "||") of the parts, negated or not.
     */
    private static Node combine(String op, boolean negate, List<Node> parts) {
        return new Node() {
            @Override
            public boolean test(BsonValue doc) {
                boolean all = op.equals("&&");
                return negate != (all ? parts.stream().allMatch(p -> p.test(doc))
                                      : parts.stream().anyMatch(p -> p.test(doc)));
            }

            @Override
            public String render(List<BsonValue> binds) {
                String s = parts.stream().map(p -> p.render(binds))
                    .collect(Collectors.joining(" " + op + " ", "(", ")"));
                return negate ? "!" + s : s;
            }
        };
    }

    /**
     * The conditions on one path: equality, an object of operators, or nested fields.
     */
    private static Node field(String path, BsonValue v) throws QueryException {
        if (!v.isDocument() || v.asDocument().isEmpty()) {
            return new Condition(path, "$eq", v);
        }
        BsonDocument d = v.asDocument();
        long ops = d.keySet().stream().filter(k -> k.startsWith("$")).count();
        if (ops == 0) {
            return parse(d, path);
        }
        if (ops < d.size()) {
            throw new QueryException("operators and fields are mixed at " + path);
        }
        List<Node> parts = new ArrayList<>();
        for (Map.Entry<String, BsonValue> e : d.entrySet()) {
            String op = e.getKey();
            BsonValue arg = e.getValue();
            if (op.equals("$not")) {
                if (!arg.isDocument() || arg.asDocument().isEmpty()) {
                    throw new QueryException("$not needs an object of operators at " + path);
                }
                parts.add(combine("&&", true, List.of(field(path, arg))));
            } else if (op.equals("$regex")) {
                BsonValue options = d.get("$options");
                if (arg.isString() && (options == null || options.isString())) {
                    arg = new BsonRegularExpression(arg.asString().getValue(),
                        options == null ? null : options.asString().getValue());
                }
                parts.add(new Condition(path, op, arg));
            } else if (!op.equals("$options")) {
                parts.add(new Condition(path, op, arg));
            } else if (!d.containsKey("$regex")) {
                throw new QueryException("$options without $regex at " + path);
            }
        }
        return parts.size() == 1 ? parts.get(0) : combine("&&", false, parts);
    }

    /**
     * One operator on one path.
     */
    private static final class Condition implements Node {
        private final String[] steps;
        private final String op;
        private final BsonValue arg;
        private final Pattern pattern;

        Condition(String path, String op, BsonValue arg) throws QueryException {
            this.steps = path.split("\\.");
            this.op = op;
            this.arg = arg;
            String wrong = null;
            switch (op) {
                case "$eq": case "$ne": case "$gt": case "$gte": case "$lt": case "$lte":
                    break;
                case "$in": case "$nin": case "$all":
                    wrong = arg.isArray() ? null : "an array";
                    break;
                case "$exists":
                    wrong = arg.isBoolean() || arg.isNumber() ? null : "true or false";
                    break;
                case "$size":
                    wrong = arg.isInt32() || arg.isInt64() ? null : "an integer";
                    break;
                case "$startsWith":
                    wrong = arg.isString() ? null : "a string";
                    break;
                case "$regex":
                    wrong = arg.isRegularExpression() ? null : "a string (and $options a string)";
                    break;
                default:
                    throw new QueryException("unknown QBE operator " + op + " at " + path);
            }
            if (wrong != null) {
                throw new QueryException(op + " at " + path + " needs " + wrong);
            }
            this.pattern = op.equals("$regex") ? compile(arg.asRegularExpression()) : null;
        }

        private static Pattern compile(BsonRegularExpression regex) throws QueryException {
            int flags = 0;
            for (char c : regex.getOptions().toCharArray()) {
                flags |= c == 'i' ? Pattern.CASE_INSENSITIVE : c == 'm' ? Pattern.MULTILINE
                    : c == 's' ? Pattern.DOTALL : c == 'x' ? Pattern.COMMENTS : 0;
            }
            try {
                return Pattern.compile(regex.getPattern(), flags);
            } catch (PatternSyntaxException e) {
                throw new QueryException("invalid $regex " + regex.getPattern() + ": "
                                         + e.getDescription());
            }
        }

        @Override
        public boolean test(BsonValue doc) {
            List<BsonValue> found = new ArrayList<>();
            resolve(doc, steps, 0, found);
            switch (op) {
                case "$eq":
                    return equal(found, arg);
                case "$ne":
                    return !equal(found, arg);
                case "$in":
                    return arg.asArray().stream().anyMatch(a -> equal(found, a));
                case "$nin":
                    return arg.asArray().stream().noneMatch(a -> equal(found, a));
                case "$all":
                    return !arg.asArray().isEmpty()
                        && arg.asArray().stream().allMatch(a -> equal(found, a));
                case "$exists":
                    return found.isEmpty() != truthy(arg);
                case "$size":
                    return found.stream().anyMatch(
                        v -> v.isArray() && v.asArray().size() == arg.asNumber().longValue());
                case "$regex":
                    return candidates(found).anyMatch(
                        v -> v.isString() && pattern.matcher(v.asString().getValue()).find());
                case "$startsWith":
                    return candidates(found).anyMatch(v -> v.isString()
                        && v.asString().getValue().startsWith(arg.asString().getValue()));
                default:
                    return candidates(found).anyMatch(v -> rank(v) == rank(arg)
                        && holds(compare(v, arg)));
            }
        }

        private boolean holds(int c) {
            switch (op) {
                case "$gt":
                    return c > 0;
                case "$gte":
                    return c >= 0;
                case "$lt":
                    return c < 0;
                default:
                    return c <= 0;
            }
        }

        @Override
        public String render(List<BsonValue> binds) {
            StringBuilder sb = new StringBuilder("@");
            for (String s : steps) {
                if (s.matches("\\d+")) {
                    sb.append('[').append(s).append(']');
                } else {
                    sb.append('.').append(s.matches("[A-Za-z_][A-Za-z0-9_]*") ? s
                        : SodaStore.toJson(new BsonString(s)));
                }
            }
            String p = sb.toString();
            switch (op) {
                case "$eq":
                    return p + " == " + variable(binds, arg);
                case "$ne":
                    return "!(" + p + " == " + variable(binds, arg) + ")";
                case "$gt":
                    return p + " > " + variable(binds, arg);
                case "$gte":
                    return p + " >= " + variable(binds, arg);
                case "$lt":
                    return p + " < " + variable(binds, arg);
                case "$lte":
                    return p + " <= " + variable(binds, arg);
                case "$in": case "$nin": case "$all":
                    String list = arg.asArray().isEmpty() ? "!exists(@)" : arg.asArray().stream()
                        .map(a -> p + " == " + variable(binds, a))
                        .collect(Collectors.joining(op.equals("$all") ? " && " : " || ", "(", ")"));
                    return op.equals("$nin") ? "!(" + list + ")" : list;
                case "$exists":
                    return (truthy(arg) ? "" : "!") + "exists(" + p + ")";
                case "$size":
                    return p + ".size() == " + variable(binds, arg);
                case "$regex":
                    String flags = arg.asRegularExpression().getOptions();
                    return p + " like_regex " + SodaStore.toJson(new BsonString(pattern.pattern()))
                        + (flags.isEmpty() ? "" : " flag " + SodaStore.toJson(new BsonString(flags)));
                default:
                    return p + " starts with " + variable(binds, arg);
            }
        }
    }

    /**
     * Adds the value to the binds and names its path variable.
     */
    private static String variable(List<BsonValue> binds, BsonValue v) {
        binds.add(v);
        return "$B" + (binds.size() - 1);
    }

    private static boolean truthy(BsonValue v) {
        return v.isBoolean() ? v.asBoolean().getValue() : v.asNumber().doubleValue() != 0;
    }

    /**
     * Collects the values the path reaches from v, stepping into arrays.
     */
    private static void resolve(BsonValue v, String[] steps, int i, List<BsonValue> found) {
        if (i == steps.length) {
            found.add(v);
        } else if (v.isDocument()) {
            BsonValue child = v.asDocument().get(steps[i]);
            if (child != null) {
                resolve(child, steps, i + 1, found);
            }
        } else if (v.isArray()) {
            List<BsonValue> array = v.asArray();
            if (steps[i].matches("\\d+")) {
                int index = Integer.parseInt(steps[i]);
                if (index < array.size()) {
                    resolve(array.get(index), steps, i + 1, found);
                }
            } else {
                array.forEach(e -> resolve(e, steps, i, found));
            }
        }
    }

    /**
     * The values found and the elements of the arrays among them.
     */
    private static Stream<BsonValue> candidates(List<BsonValue> found) {
        return found.stream().flatMap(v -> v.isArray()
            ? Stream.concat(Stream.of(v), v.asArray().stream()) : Stream.of(v));
    }

    private static boolean equal(List<BsonValue> found, BsonValue a) {
        return (a.isNull() && found.isEmpty())
            || candidates(found).anyMatch(v -> rank(v) == rank(a) && compare(v, a) == 0);
    }

    /**
     * The $orderby forms {"path": 1 or -1, ...} and {"$fields": [{"path": p, "order": "asc" or
     * "desc"}, ...]}. A missing value sorts as null; values of different types sort in the order
     * of rank().
     */
    private static Comparator<BsonValue> orderBy(BsonValue spec) throws QueryException {
        if (!spec.isDocument()) {
            throw new QueryException("$orderby must be an object");
        }
        BsonDocument d = spec.asDocument();
        Comparator<BsonValue> order = (a, b) -> 0;
        BsonValue fields = d.get("$fields");
        if (fields != null) {
            if (!fields.isArray()) {
                throw new QueryException("$orderby $fields must be an array");
            }
            for (BsonValue f : fields.asArray()) {
                BsonValue path = f.isDocument() ? f.asDocument().get("path") : null;
                if (path == null || !path.isString()) {
                    throw new QueryException("each $orderby $fields entry needs a path");
                }
                BsonValue dir = f.asDocument().get("order");
                order = order.thenComparing(sortKey(path.asString().getValue(), dir != null
                    && dir.isString() && dir.asString().getValue().equalsIgnoreCase("desc")));
            }
        } else {
            for (Map.Entry<String, BsonValue> e : d.entrySet()) {
                if (!e.getValue().isNumber()) {
                    throw new QueryException("$orderby " + e.getKey() + " needs 1 or -1");
                }
                order = order.thenComparing(sortKey(e.getKey(),
                                                    e.getValue().asNumber().intValue() < 0));
            }
        }
        return order;
    }

    private static Comparator<BsonValue> sortKey(String path, boolean descending) {
        String[] steps = path.split("\\.");
        Comparator<BsonValue> c = Comparator.comparing(doc -> {
            List<BsonValue> found = new ArrayList<>();
            resolve(doc, steps, 0, found);
            return found.isEmpty() ? BsonNull.VALUE : found.get(0);
        }, (a, b) -> rank(a) != rank(b) ? Integer.compare(rank(a), rank(b)) : compare(a, b));
        return descending ? c.reversed() : c;
    }

    /**
     * The type order of MongoDB: null, numbers, strings, objects, arrays, binary, ObjectId,
     * booleans, dates, timestamps, regular expressions, other.
     */
    private static int rank(BsonValue v) {
        switch (v.getBsonType()) {
            case NULL: case UNDEFINED:
                return 1;
            case INT32: case INT64: case DOUBLE: case DECIMAL128:
                return 2;
            case STRING:
                return 3;
            case DOCUMENT:
                return 4;
            case ARRAY:
                return 5;
            case BINARY:
                return 6;
            case OBJECT_ID:
                return 7;
            case BOOLEAN:
                return 8;
            case DATE_TIME:
                return 9;
            case TIMESTAMP:
                return 10;
            case REGULAR_EXPRESSION:
                return 11;
            default:
                return 12;
        }
    }

    /**
     * Compares two values of the same rank.
     */
    private static int compare(BsonValue a, BsonValue b) {
        switch (rank(a)) {
            case 2:
                if (a.isDecimal128() || b.isDecimal128()) {
                    try {
                        return decimal(a).compareTo(decimal(b));
                    } catch (ArithmeticException | NumberFormatException e) {
                        return Double.compare(a.asNumber().doubleValue(), b.asNumber().doubleValue());
                    }
                }
                return a.isDouble() || b.isDouble()
                    ? Double.compare(a.asNumber().doubleValue(), b.asNumber().doubleValue())
                    : Long.compare(a.asNumber().longValue(), b.asNumber().longValue());
            case 3:
                return a.asString().getValue().compareTo(b.asString().getValue());
            case 7:
                return a.asObjectId().getValue().compareTo(b.asObjectId().getValue());
            case 8:
                return Boolean.compare(a.asBoolean().getValue(), b.asBoolean().getValue());
            case 9:
                return Long.compare(a.asDateTime().getValue(), b.asDateTime().getValue());
            case 10:
                return a.asTimestamp().compareTo(b.asTimestamp());
            case 1:
                return 0;
            default:
                return a.equals(b) ? 0 : SodaStore.toJson(a).compareTo(SodaStore.toJson(b));
        }
    }

    private static BigDecimal decimal(BsonValue v) {
        return v.isDecimal128() ? v.asDecimal128().getValue().bigDecimalValue()
            : v.isDouble() ? new BigDecimal(v.asDouble().getValue())
            : BigDecimal.valueOf(v.asNumber().longValue());
    }
}
