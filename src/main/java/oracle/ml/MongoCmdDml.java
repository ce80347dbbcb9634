/*
 * Checks and applies MongoDB-style update commands. getArrayFilters and checkReplaceUpdate
 * validate parts of a command. updateToMergePatch, filterToUpsertDoc and combineFilterSort turn
 * updates, filters and sorts into a merge patch, an upsert seed or a sort QBE. OperatorUpdate
 * validates an operator update once in its constructor, then runUpdate rewrites each document in
 * place, expanding $, $[] and $[id] steps per document. Path expansion and $pull use a small query
 * matcher (matches, opsMatch, eqMatch). That matcher shares compare and bracket, which order
 * values by type bracket first and then by value, and every failure is a MongoSodaException built
 * by err.
 */
package oracle.ml;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDecimal128;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonNumber;
import org.bson.BsonString;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;
import org.bson.types.Decimal128;

/**
 * DML helpers shared by the update command and the pipeline builder: array filters, replacement
 * checks, the merge-patch shortcut, the upsert seed, filter-plus-sort QBEs and the in-memory
 * application of update operators (OperatorUpdate).
 */
public final class MongoCmdDml {

    /**
     * Update operators the OperatorUpdate constructor accepts; any other top-level key of an
     * update is rejected as unsupported.
     */
    private static final List<String> OPERATORS = List.of("$set", "$unset", "$inc", "$mul",
            "$min", "$max", "$rename", "$setOnInsert", "$currentDate", "$push", "$addToSet",
            "$pop", "$pull", "$pullAll");

    /** Operators that leave a document alone when their path is missing. */
    private static final List<String> NO_CREATE = List.of("$unset", "$rename", "$pop", "$pull",
            "$pullAll");

    /**
     * Holds only static helpers and is never instantiated.
     */
    private MongoCmdDml() {
    }

    /**
     * Maps each array filter to its identifier: the top-level field name up to the first dot,
     * which must be the same for every field of one filter and unique across the filters.
     */
    static Map<String, BsonDocument> getArrayFilters(BsonArray filters, String cmdName)
            throws MongoSodaException {
        // LinkedHashMap keeps the filters in request order; put returning an earlier value is how
        // a repeated identifier is caught, e.g. two filters both keyed on x fail on the second.
        Map<String, BsonDocument> map = new LinkedHashMap<>();
        for (BsonValue v : filters) {
            if (!v.isDocument()) {
                throw typeError("arrayFilters", v);
            }
            // Null comes back only when the filter yields no field name at all, such as {} or
            // {$and: []}.
            String id = filterId(v.asDocument(), null);
            if (id == null) {
                throw err(MongoMessage.RR_INVALID_ARGUMENT, "arrayFilters", cmdName);
            }
            if (map.put(id, v.asDocument()) != null) {
                throw err(MongoMessage.RR_INVALID_VALUE, id, "arrayFilters");
            }
        }
        return map;
    }

    /**
     * Returns the one identifier the filter's field names start with, passing id down through
     * $and, $or and $nor so nested clauses must agree with outer ones. Example: {"x.a": 1, $or:
     * [{"x.b": 2}]} gives x, while {"x.a": 1, "y": 2} fails on y.
     */
    private static String filterId(BsonDocument filter, String id) throws MongoSodaException {
        for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
            String key = e.getKey();
            if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
                for (BsonValue v : e.getValue().asArray()) {
                    id = filterId(v.asDocument(), id);
                }
                continue;
            }
            // Only the part before the first dot names the identifier, so "x" and "x.a.b" both
            // give x.
            String fid = key.split("\\.", 2)[0];
            // An identifier must start with a lowercase letter followed by letters or digits, so
            // "X" or "1a" is rejected, as is a key naming a different identifier from one already
            // seen.
            if (!fid.matches("[a-z][a-zA-Z0-9]*") || (id != null && !id.equals(fid))) {
                throw err(MongoMessage.RR_INVALID_VALUE, fid, "arrayFilters");
            }
            id = fid;
        }
        return id;
    }

    /** A replacement document may not carry update operators ($-prefixed top-level fields). */
    static void checkReplaceUpdate(BsonDocument update) throws MongoSodaException {
        // Only top-level keys are checked; $-prefixed names nested deeper in the replacement are
        // not examined here.
        for (String key : update.keySet()) {
            if (key.startsWith("$")) {
                throw err(MongoMessage.RR_INVALID_FIELD_NAME_START);
            }
        }
    }

    /**
     * Returns the update as an RFC 7396 merge patch, or null when the patch would not do exactly
     * what the operators do. Only $set and $unset of top-level fields other than _id qualify, and a
     * $set value may be neither null (a patch deletes with null) nor a document (a patch merges
     * documents instead of replacing them). An update that sets nothing also gives null.
     */
    static BsonDocument updateToMergePatch(MongoContext ctx, BsonDocument update,
                                           boolean dualvOrNative) {
        // Each $set field maps to its value and each $unset field to null, which is how a merge
        // patch deletes. Example: {$set: {a: 1}, $unset: {b: ""}} gives {a: 1, b: null}.
        BsonDocument patch = new BsonDocument();
        for (Map.Entry<String, BsonValue> op : update.entrySet()) {
            boolean set = op.getKey().equals("$set");
            // Any operator other than $set or $unset, or one whose argument is not a document,
            // makes the whole update unfit for a patch.
            if (!(set || op.getKey().equals("$unset")) || !op.getValue().isDocument()) {
                return null;
            }
            for (Map.Entry<String, BsonValue> f : op.getValue().asDocument().entrySet()) {
                String key = f.getKey();
                BsonValue v = f.getValue();
                // containsKey rejects a field named by both operators, such as $set a with $unset
                // a, because one patch key cannot express both. A patch reads dotted and
                // $-prefixed names as literal keys, not paths.
                if (key.isEmpty() || key.contains(".") || key.startsWith("$") || key.equals("_id")
                        || patch.containsKey(key) || (set && (v.isNull() || v.isDocument()))) {
                    return null;
                }
                patch.put(key, set ? v : BsonNull.VALUE);
            }
        }
        return patch.isEmpty() ? null : patch;
    }

    /**
     * The document an upsert starts from: the equality terms of the filter (field: value,
     * field: {$eq: value}, also inside $and or a one-clause $or), dotted paths becoming nested
     * documents. Never null.
     */
    static BsonDocument filterToUpsertDoc(BsonDocument filter) throws MongoSodaException {
        BsonDocument doc = new BsonDocument();
        if (filter != null) {
            addEqualities(doc, filter);
        }
        return doc;
    }

    /**
     * Adds each equality term of filter into doc, recursing through $and and through a $or of
     * exactly one clause. A $or with more clauses, $nor and other top-level operators add nothing.
     * Example: {"a.b": 1, c: {$eq: 2}, d: {$gt: 3}} adds {a: {b: 1}, c: 2}.
     */
    private static void addEqualities(BsonDocument doc, BsonDocument filter)
            throws MongoSodaException {
        for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
            String key = e.getKey();
            BsonValue v = e.getValue();
            // && binds tighter than ||, so the one-clause limit applies only to $or, and every
            // $and is descended.
            if ((key.equals("$and") || key.equals("$or") && v.asArray().size() == 1)) {
                for (BsonValue c : v.asArray()) {
                    addEqualities(doc, c.asDocument());
                }
                continue;
            }
            // For an operator document only its $eq term counts; {$gt: 3} has none, so get returns
            // null and the term is skipped below.
            if (isOperatorDoc(v)) {
                v = v.asDocument().get("$eq");
            }
            // A regular expression is a match condition, not a value to store, so it seeds
            // nothing.
            if (key.startsWith("$") || v == null || v.isRegularExpression()) {
                continue;
            }
            BsonDocument cur = doc;
            String[] steps = key.split("\\.");
            for (int i = 0; i < steps.length; i++) {
                BsonValue next = cur.get(steps[i]);
                // A path may meet an earlier one only on its way through a shared document.
                // {"a.b": 1, "a.c": 2} merges into {a: {b: 1, c: 2}}, but {a: 1, "a.b": 2} or the
                // same path twice fails.
                if (next != null && (i == steps.length - 1 || !next.isDocument())) {
                    throw err(MongoMessage.RR_INVALID_UPDATE,
                            "cannot infer query fields to set, path '" + key + "' is matched twice");
                }
                if (i == steps.length - 1) {
                    // The value is copied so the seed does not share a document or array with the
                    // filter.
                    cur.put(steps[i], copy(v));
                } else {
                    // A missing step is created as an empty document and becomes the next level of
                    // the walk.
                    cur.put(steps[i], next == null ? next = new BsonDocument() : next);
                    cur = next.asDocument();
                }
            }
        }
    }

    /**
     * Combines a filter and a Mongo sort specification into one QBE:
     * {$query: filter, $orderby: {$fields: [{path, order: asc|desc}...], $lax: lax}}.
     * The third argument is null at every call site and is not read.
     */
    public static BsonDocument combineFilterSort(BsonDocument filter, BsonDocument sort,
                                                 Object unused, boolean lax)
            throws MongoSodaException {
        // Each sort key becomes one {path, order} entry in the sort's own key order, which keeps
        // the precedence of the sort keys.
        BsonArray fields = new BsonArray();
        for (Map.Entry<String, BsonValue> e : sort.entrySet()) {
            // Only 1 or -1 (or an integral double such as 1.0) are accepted; 0, 2 or "asc" give 0
            // and fail.
            int dir = direction(e.getValue());
            if (dir == 0) {
                throw err(MongoMessage.RR_INVALID_SORT_DIR, e.getKey());
            }
            fields.add(new BsonDocument("path", new BsonString(e.getKey()))
                    .append("order", new BsonString(dir > 0 ? "asc" : "desc")));
        }
        // A null filter is replaced by an empty document, so $query is always present.
        return new BsonDocument("$query", filter == null ? new BsonDocument() : filter)
                .append("$orderby", new BsonDocument("$fields", fields)
                        .append("$lax", BsonBoolean.valueOf(lax)));
    }

    /**
     * An operator update (u: {$set: ..., $inc: ...}) applied to documents in memory. The
     * constructor checks the operators, their arguments, the paths and path conflicts once;
     * runUpdate applies them to one document.
     */
    static class OperatorUpdate {

        /** One operator applied to one path; "to" is the target of a $rename. */
        private static final class Entry {
            String op;
            String path;
            /**
             * The dotted path split into steps, with array operators such as $ or $[id] left in
             * place until expand resolves them for each document.
             */
            List<String> steps;
            List<String> to;
            /**
             * The operator's value as given; checkArg has checked its shape once in the
             * constructor.
             */
            BsonValue arg;
        }

        /**
         * Sorted by path at the end of the constructor, so runUpdate applies them in path order.
         */
        private final List<Entry> entries = new ArrayList<>();
        /**
         * Array filters by identifier; the constructor requires each one to be named by some $[id]
         * step.
         */
        private final Map<String, BsonDocument> arrayFilters;
        /**
         * The query of the update, read only by position to resolve the $ operator; it may be
         * null.
         */
        private final BsonDocument filter;

        OperatorUpdate(BsonDocument update, Map<String, BsonDocument> arrayFilters,
                       BsonDocument filter, boolean upsert, MongoContext ctx)
                throws MongoSodaException {
            this.arrayFilters = arrayFilters == null ? Collections.emptyMap() : arrayFilters;
            this.filter = filter;
            // Collects every $[id] identifier the paths name, so unused array filters can be
            // reported after the loop.
            Set<String> used = new HashSet<>();
            // Holds every source path and every $rename target, all checked against each other for
            // overlap below.
            List<List<String>> paths = new ArrayList<>();
            for (Map.Entry<String, BsonValue> op : update.entrySet()) {
                if (!OPERATORS.contains(op.getKey())) {
                    throw err(MongoMessage.RR_UNSUPPORTED_OPER, op.getKey());
                }
                if (!op.getValue().isDocument()) {
                    throw typeError(op.getKey(), op.getValue());
                }
                for (Map.Entry<String, BsonValue> f : op.getValue().asDocument().entrySet()) {
                    Entry e = new Entry();
                    e.op = op.getKey();
                    e.path = f.getKey();
                    e.arg = f.getValue();
                    // parse validates the path and records its identifiers before checkArg runs,
                    // so a bad path is reported ahead of a bad argument.
                    e.steps = parse(e.path, used);
                    checkArg(e);
                    paths.add(e.steps);
                    if (e.op.equals("$rename")) {
                        // checkArg has already required a string argument for $rename, so asString
                        // cannot fail here.
                        e.to = parse(e.arg.asString().getValue(), used);
                        paths.add(e.to);
                        // Neither end of a $rename may hold an array operator; the move needs one
                        // concrete source and one concrete target.
                        if (Stream.concat(e.steps.stream(), e.to.stream())
                                .anyMatch(s -> s.startsWith("$"))) {
                            throw err(MongoMessage.RR_INVALID_ARR_OPERATOR, e.path);
                        }
                    }
                    entries.add(e);
                }
            }
            // Runs after all paths are parsed, so an array filter that no path mentions is an
            // error.
            for (String id : this.arrayFilters.keySet()) {
                if (!used.contains(id)) {
                    throw err(MongoMessage.RR_INVALID_UPDATE,
                            "The array filter for identifier '" + id + "' was not used in the update");
                }
            }
            // Sorted paths put a prefix right before the paths under it, so neighbours suffice.
            paths.sort(MongoCmdDml::comparePaths);
            // Paths that are equal, or where one is a prefix of the other, conflict. $set a with
            // $inc a gives [a],[a], and $set a with $unset a.b gives [a],[a,b]; both fail. Paths a
            // and ab do not clash, because steps are compared whole.
            for (int i = 1; i < paths.size(); i++) {
                List<String> a = paths.get(i - 1);
                List<String> b = paths.get(i);
                if (b.size() >= a.size() && b.subList(0, a.size()).equals(a)) {
                    throw err(MongoMessage.RR_INVALID_UPDATE, "Updating the path '"
                            + String.join(".", b) + "' would create a conflict at '"
                            + String.join(".", a) + "'");
                }
            }
            // As in MongoDB, fields are updated in the order of their paths.
            entries.sort((x, y) -> comparePaths(x.steps, y.steps));
        }

        /**
         * Applies the operators to doc in place and returns whether it changed. $setOnInsert acts
         * only when upsert is set. Changing an _id that the document had is an error.
         */
        boolean runUpdate(BsonDocument doc, boolean upsert, boolean dualvOrNative)
                throws MongoSodaException {
            // The snapshot is used twice: by the _id check and by the change test at the end.
            BsonDocument before = doc.clone();
            for (Entry e : entries) {
                if (e.op.equals("$setOnInsert") && !upsert) {
                    continue;
                }
                // All concrete targets are found before any is written, so applying to one target
                // cannot alter the expansion of the same entry.
                List<List<String>> targets = new ArrayList<>();
                expand(doc, e, 0, new ArrayList<>(), targets);
                for (List<String> steps : targets) {
                    apply(doc, e, steps);
                }
            }
            // The check runs after every entry has been applied, so when it throws doc already
            // holds the changes. A document that had no _id may gain one.
            BsonValue id = before.get("_id");
            if (id != null && !id.equals(doc.get("_id"))) {
                throw err(MongoMessage.RR_MODIFY_ID);
            }
            // Reports whether anything differs from the snapshot; for example $max with a smaller
            // value leaves doc equal and gives false.
            return !before.equals(doc);
        }

        /**
         * Splits a path on dots and checks its steps: at most one $, each $[id] naming a known
         * filter ($[] names none), no other $-prefixed step and no array operator first. Example:
         * "a.$[x].b" gives [a, $[x], b] and marks x as used.
         */
        private List<String> parse(String path, Set<String> used) throws MongoSodaException {
            // Empty steps are rejected up front, because split would turn "a..b" into an empty
            // step and silently drop the trailing one of "a.".
            if (path.isEmpty() || path.startsWith(".") || path.endsWith(".")
                    || path.contains("..")) {
                throw err(MongoMessage.RR_INVALID_PATH, path);
            }
            List<String> steps = Arrays.asList(path.split("\\."));
            int positional = 0;
            for (String s : steps) {
                if (s.equals("$")) {
                    if (++positional > 1) {
                        throw err(MongoMessage.RR_NESTED_DOLLAR_ARR_OP, path);
                    }
                } else if (s.startsWith("$[") && s.endsWith("]")) {
                    // For "$[]" the id is empty and is not looked up; adding it to used is
                    // harmless, since no array filter identifier can be empty.
                    String id = s.substring(2, s.length() - 1);
                    if (!id.isEmpty() && !arrayFilters.containsKey(id)) {
                        throw err(MongoMessage.RR_MISSING_ARR_FILT_IN_PATH, id, path);
                    }
                    used.add(id);
                } else if (s.startsWith("$")) {
                    throw err(MongoMessage.RR_INVALID_FIELD_NAME_START);
                }
            }
            // A path cannot start with an array operator because the top level is a document, not
            // an array.
            if (steps.get(0).startsWith("$")) {
                throw err(MongoMessage.RR_INVALID_ARR_OPERATOR, path);
            }
            return steps;
        }

        /** Checks an operator's argument, so that a bad one fails even when nothing matches. */
        private static void checkArg(Entry e) throws MongoSodaException {
            BsonValue arg = e.arg;
            switch (e.op) {
                case "$inc":
                case "$mul":
                    if (!isNum(arg)) {
                        throw typeError(e.op, arg);
                    }
                    break;
                case "$rename":
                    if (!arg.isString()) {
                        throw typeError(e.op, arg);
                    }
                    break;
                case "$pullAll":
                    if (!arg.isArray()) {
                        throw typeError(e.op, arg);
                    }
                    break;
                case "$pop":
                    // $pop takes only 1 (last element) or -1 (first element); 0 or 2 fail here.
                    if (direction(arg) == 0) {
                        throw err(MongoMessage.RR_INVALID_VALUE, text(arg), e.op);
                    }
                    break;
                case "$currentDate":
                    // $currentDate takes a boolean or a document whose $type is "date" or
                    // "timestamp"; any other document fails.
                    BsonValue type = arg.isDocument() ? arg.asDocument().get("$type") : null;
                    if (!arg.isBoolean() && !(new BsonString("date").equals(type)
                            || new BsonString("timestamp").equals(type))) {
                        throw err(MongoMessage.RR_INVALID_VALUE, text(arg), e.op);
                    }
                    break;
                case "$push":
                case "$addToSet":
                    // Without $each the argument is one plain value to add, so it needs no further
                    // checks.
                    BsonDocument mods = modifiers(arg);
                    if (mods == null) {
                        break;
                    }
                    for (Map.Entry<String, BsonValue> m : mods.entrySet()) {
                        String key = m.getKey();
                        BsonValue v = m.getValue();
                        boolean push = e.op.equals("$push");
                        // $each must be an array for both operators. Only $push also takes $slice
                        // and $position, which must be integral, and $sort, which must be 1, -1 or
                        // a non-empty document of 1/-1 values. Any other key, or those keys under
                        // $addToSet, sets ok to false. Example: {$each: [1], $slice: 2.5} fails on
                        // $slice.
                        boolean ok = key.equals("$each") ? v.isArray()
                                : push && (key.equals("$slice") || key.equals("$position"))
                                        ? intArg(v) != null
                                : push && key.equals("$sort") && (direction(v) != 0
                                        || v.isDocument() && !v.asDocument().isEmpty()
                                        && v.asDocument().values().stream()
                                                .allMatch(d -> direction(d) != 0));
                        if (!ok) {
                            throw err(MongoMessage.RR_INVALID_VALUE, text(v), key);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Resolves the array operators of e's path against doc: "$" becomes the index of the first
         * element the query matches, "$[]" every index and "$[id]" the indexes whose element
         * matches array filter id. Adds each concrete path to out.
         */
        private void expand(BsonValue cur, Entry e, int i, List<String> done,
                            List<List<String>> out) throws MongoSodaException {
            // Plain steps are added to done one by one. At an array operator the walk branches for
            // each matching index and recurses, then returns, so only a path with no operators
            // left reaches out.add.
            for (; i < e.steps.size(); i++) {
                String s = e.steps.get(i);
                if (!s.startsWith("$")) {
                    done.add(s);
                    // A missing field leaves cur null and the walk goes on, so a plain path always
                    // yields exactly one target; a later array operator then fails.
                    cur = cur == null ? null : child(cur, s);
                    continue;
                }
                // An array operator needs an existing array at that point; a missing field or a
                // scalar is an error.
                if (cur == null || !cur.isArray()) {
                    throw err(MongoMessage.RR_INVALID_ARR_OPERATOR, e.path);
                }
                BsonArray arr = cur.asArray();
                // Only "$[id]" is longer than three characters; "$" and "$[]" give a null id.
                String id = s.length() > 3 ? s.substring(2, s.length() - 1) : null;
                // Only "$" needs the query, and it resolves to a single index or position throws.
                int pos = s.equals("$") ? position(arr, String.join(".", done), e.path) : -1;
                for (int k = 0; k < arr.size(); k++) {
                    // For $[id] the element is wrapped as {id: element}, so filter keys written as
                    // id or id.field apply to it. For example {"e.grade": {$gte: 85}} matches
                    // element {grade: 90}.
                    if (s.equals("$") ? k == pos : id == null
                            || matches(new BsonDocument(id, arr.get(k)), arrayFilters.get(id))) {
                        List<String> next = new ArrayList<>(done);
                        next.add(Integer.toString(k));
                        // Each chosen index continues on its own copy of done, so the branches do
                        // not share steps.
                        expand(arr.get(k), e, i + 1, next, out);
                    }
                }
                return;
            }
            out.add(done);
        }

        /** The index of the first element of arr that the query's conditions on prefix match. */
        private int position(BsonArray arr, String prefix, String path) throws MongoSodaException {
            // Collects the query terms on prefix, renamed under "_": with prefix grades, key
            // grades becomes _ and grades.score becomes _.score.
            List<BsonDocument> conds = new ArrayList<>();
            if (filter != null) {
                conditions(filter, prefix, conds);
            }
            // With no term on prefix the loop does not run and the method throws, so $ needs the
            // query to mention the array.
            for (int k = 0; !conds.isEmpty() && k < arr.size(); k++) {
                // The element is tested as a one-element array, so array semantics still hold.
                BsonDocument one = new BsonDocument("_", new BsonArray(List.of(arr.get(k))));
                boolean ok = true;
                for (BsonDocument c : conds) {
                    // Every collected term must match the same element for it to be chosen.
                    ok = ok && matches(one, c);
                }
                if (ok) {
                    return k;
                }
            }
            throw err(MongoMessage.RR_INVALID_ARR_OPERATOR, path);
        }

        /**
         * Walks top-level terms and $and clauses only; terms inside $or or $nor are not used to
         * place $.
         */
        private static void conditions(BsonDocument f, String prefix, List<BsonDocument> out) {
            for (Map.Entry<String, BsonValue> c : f.entrySet()) {
                String key = c.getKey();
                if (key.equals("$and") && c.getValue().isArray()) {
                    for (BsonValue v : c.getValue().asArray()) {
                        if (v.isDocument()) {
                            conditions(v.asDocument(), prefix, out);
                        }
                    }
                } else if (key.equals(prefix) || key.startsWith(prefix + ".")) {
                    // Matching on prefix + "." keeps a sibling such as gradesX from being taken
                    // for grades.
                    out.add(new BsonDocument("_" + key.substring(prefix.length()), c.getValue()));
                }
            }
        }

        /** Applies e at one concrete path of doc. */
        private static void apply(BsonDocument doc, Entry e, List<String> steps)
                throws MongoSodaException {
            // For $unset, $rename, $pop, $pull and $pullAll a missing intermediate step means
            // there is nothing to do; the other operators create it.
            BsonValue parent = parent(doc, steps, !NO_CREATE.contains(e.op), e.path);
            if (parent == null) {
                return;
            }
            String last = steps.get(steps.size() - 1);
            BsonValue cur = child(parent, last);
            BsonValue arg = e.arg;
            switch (e.op) {
                case "$set":
                case "$setOnInsert":
                    // Copying keeps the stored value apart from the update argument, which every
                    // document of the update reuses.
                    put(parent, last, copy(arg), e.path);
                    break;
                case "$unset":
                    if (cur != null) {
                        remove(parent, last);
                    }
                    break;
                case "$inc":
                case "$mul":
                    // A missing field counts as absent, but an existing non-number is a type
                    // error.
                    if (cur != null && !isNum(cur)) {
                        throw typeError(e.path, cur);
                    }
                    // $inc on a missing field stores the increment itself. $mul on a missing field
                    // multiplies int32 0 by the argument, giving a zero of the wider type: an
                    // int64 argument gives int64 0, a double gives 0.0.
                    put(parent, last, e.op.equals("$inc")
                            ? (cur == null ? arg : arith(cur, arg, false))
                            : arith(cur == null ? new BsonInt32(0) : cur, arg, true), e.path);
                    break;
                case "$min":
                case "$max":
                    // compare returns only -1, 0 or 1, so $min replaces when arg sorts lower and
                    // $max when it sorts higher. Equal values, such as 1 and 1.0, leave the field
                    // as it is.
                    if (cur == null || compare(arg, cur) == (e.op.equals("$min") ? -1 : 1)) {
                        put(parent, last, copy(arg), e.path);
                    }
                    break;
                case "$currentDate":
                    long now = System.currentTimeMillis();
                    // A timestamp gets the current seconds with increment 1; true, false and
                    // {$type: "date"} all get a date with the current milliseconds.
                    put(parent, last, arg.isDocument()
                            && arg.asDocument().getString("$type").getValue().equals("timestamp")
                            ? new BsonTimestamp((int) (now / 1000), 1) : new BsonDateTime(now),
                            e.path);
                    break;
                case "$rename":
                    if (cur == null) {
                        break;
                    }
                    // An array parent means the source is an array element. The target's parent is
                    // created as for $set, and an array there is refused too.
                    BsonValue to = parent.isArray() ? null : parent(doc, e.to, true, e.path);
                    if (to == null || to.isArray()) {
                        throw err(MongoMessage.RR_INVALID_UPDATE,
                                "$rename source or target field cannot be an array element");
                    }
                    // The source is removed before the target is written, and the same value
                    // object moves across.
                    remove(parent, last);
                    put(to, e.to.get(e.to.size() - 1), cur, e.path);
                    break;
                case "$push":
                case "$addToSet":
                    // array creates an empty array when the field is missing, so $push and
                    // $addToSet on a missing field start a new array.
                    pushOrAdd(array(parent, last, cur, e.path), e.op, arg);
                    break;
                default: // $pop, $pull, $pullAll
                    // Removing from a missing field changes nothing and creates nothing.
                    if (cur == null) {
                        break;
                    }
                    BsonArray arr = array(parent, last, cur, e.path);
                    if (e.op.equals("$pop")) {
                        if (!arr.isEmpty()) {
                            // 1 removes the last element, -1 the first; an empty array stays
                            // empty.
                            arr.remove(direction(arg) > 0 ? arr.size() - 1 : 0);
                        }
                        break;
                    }
                    // The iterator removes matches in place. $pull tests each element with
                    // pullMatch, and $pullAll removes elements equal to any listed value.
                    for (Iterator<BsonValue> it = arr.iterator(); it.hasNext(); ) {
                        BsonValue x = it.next();
                        if (e.op.equals("$pull") ? pullMatch(x, arg)
                                : arg.asArray().stream().anyMatch(y -> compare(x, y) == 0)) {
                            it.remove();
                        }
                    }
                    break;
            }
        }

        /** $push with $each, $position, $sort and $slice (applied in that order), or $addToSet. */
        private static void pushOrAdd(BsonArray arr, String op, BsonValue arg) {
            // Without $each the whole argument, even a document, is the single value to add.
            BsonDocument mods = modifiers(arg);
            List<BsonValue> each = mods == null ? List.of(arg) : mods.getArray("$each").getValues();
            if (op.equals("$addToSet")) {
                for (BsonValue v : each) {
                    // Each value is checked against the array as it grows, so duplicates within
                    // $each are added only once: [1] with $each [1, 2, 2] gives [1, 2].
                    if (arr.stream().noneMatch(x -> compare(x, v) == 0)) {
                        arr.add(copy(v));
                    }
                }
                return;
            }
            int pos = arr.size();
            if (mods != null && mods.containsKey("$position")) {
                int p = intArg(mods.get("$position"));
                // A negative $position counts from the end: with size 5, -2 inserts at 3 and -9 at
                // 0. A position past the end, such as 7, appends.
                pos = p < 0 ? Math.max(0, pos + p) : Math.min(p, pos);
            }
            List<BsonValue> copies = new ArrayList<>();
            for (BsonValue v : each) {
                copies.add(copy(v));
            }
            arr.addAll(pos, copies);
            if (mods != null && mods.containsKey("$sort")) {
                // The sort covers the whole array after the insert, so $position leaves no lasting
                // trace when $sort is also given.
                arr.sort(sorter(mods.get("$sort")));
            }
            if (mods != null && mods.containsKey("$slice")) {
                int n = intArg(mods.get("$slice"));
                // A $slice of n >= 0 keeps the first n elements (0 empties the array); n < 0 keeps
                // the last -n. With size 5, -2 clears indexes 0 to 2 and -9 clears nothing.
                if (n >= 0 && n < arr.size()) {
                    arr.subList(n, arr.size()).clear();
                } else if (n < 0) {
                    arr.subList(0, Math.max(0, arr.size() + n)).clear();
                }
            }
        }

        /**
         * A number spec sorts the elements themselves; a document spec sorts by each named field
         * in turn, and the first field that differs decides.
         */
        private static Comparator<BsonValue> sorter(BsonValue spec) {
            if (!spec.isDocument()) {
                int dir = direction(spec);
                return (x, y) -> dir * compare(x, y);
            }
            return (x, y) -> {
                for (Map.Entry<String, BsonValue> s : spec.asDocument().entrySet()) {
                    int c = compare(field(x, s.getKey()), field(y, s.getKey()));
                    if (c != 0) {
                        // checkArg has limited each direction to 1 or -1.
                        return c * direction(s.getValue());
                    }
                }
                return 0;
            };
        }

        private static BsonValue field(BsonValue v, String path) {
            for (String s : path.split("\\.")) {
                // Only documents are descended; a missing field or a step through a non-document
                // gives null, so such elements sort together with nulls.
                v = v != null && v.isDocument() ? v.asDocument().get(s) : null;
            }
            return v == null ? BsonNull.VALUE : v;
        }

        /** $pull: an operator condition tests the element, a document is a query on it. */
        private static boolean pullMatch(BsonValue elem, BsonValue cond) throws MongoSodaException {
            // An operator document such as {$gte: 5} tests the element, and any() in opsMatch also
            // reaches into the element when it is itself an array.
            if (isOperatorDoc(cond)) {
                return opsMatch(List.of(elem), cond.asDocument());
            }
            if (cond.isDocument()) {
                // A plain document is a query on a document element; scalar elements never match
                // it.
                return elem.isDocument() && matches(elem.asDocument(), cond.asDocument());
            }
            // Any other value removes elements that compare equal to it, so 1, 1.0 and int64 1 are
            // all removed by 1.
            return compare(elem, cond) == 0;
        }

        private static BsonArray array(BsonValue parent, String last, BsonValue cur, String path)
                throws MongoSodaException {
            if (cur == null) {
                BsonArray arr = new BsonArray();
                put(parent, last, arr, path);
                return arr;
            }
            // A field that exists but is not an array is a type error.
            if (!cur.isArray()) {
                throw typeError(path, cur);
            }
            return cur.asArray();
        }

        /**
         * The document or array holding the last step of steps. Missing steps are created as
         * documents when create is set; otherwise a missing or scalar step gives null.
         */
        private static BsonValue parent(BsonDocument doc, List<String> steps, boolean create,
                                        String path) throws MongoSodaException {
            // Walks every step but the last; arrays are entered by a numeric step through child,
            // so a.0.b reaches b of the first element.
            BsonValue cur = doc;
            for (String s : steps.subList(0, steps.size() - 1)) {
                BsonValue next = child(cur, s);
                // A scalar in the middle can never be built over: with create set it is an error,
                // and without it the update does nothing.
                if (next == null || !(next.isDocument() || next.isArray())) {
                    if (!create) {
                        return null;
                    }
                    if (next != null) {
                        throw cannotCreate(path);
                    }
                    // put also handles an array parent: a numeric step pads the array with nulls
                    // before the new document is stored, and a non-numeric step fails.
                    put(cur, s, next = new BsonDocument(), path);
                }
                cur = next;
            }
            return cur;
        }

        private static BsonValue child(BsonValue parent, String key) {
            if (parent.isDocument()) {
                return parent.asDocument().get(key);
            }
            // A non-numeric key on an array, or any key on a scalar, finds nothing.
            if (!parent.isArray() || !isIndex(key)) {
                return null;
            }
            int i = Integer.parseInt(key);
            // An index at or beyond the end gives null, just as a missing field does.
            return i < parent.asArray().size() ? parent.asArray().get(i) : null;
        }

        /** Sets a field, or an array element after padding the array with nulls. */
        private static void put(BsonValue parent, String key, BsonValue v, String path)
                throws MongoSodaException {
            if (parent.isDocument()) {
                parent.asDocument().put(key, v);
                return;
            }
            if (!isIndex(key)) {
                throw cannotCreate(path);
            }
            BsonArray arr = parent.asArray();
            int i = Integer.parseInt(key);
            // Padding example: an array of size 2 written at "4" gets nulls at 2 and 3 before
            // index 4 is set.
            while (arr.size() <= i) {
                arr.add(BsonNull.VALUE);
            }
            arr.set(i, v);
        }

        /** Removes a field; an array element becomes null, as $unset does in MongoDB. */
        private static void remove(BsonValue parent, String key) {
            if (parent.isDocument()) {
                parent.asDocument().remove(key);
            } else {
                // The array keeps its length, so the indexes of later elements stay the same.
                parent.asArray().set(Integer.parseInt(key), BsonNull.VALUE);
            }
        }

        /**
         * Returned rather than thrown, so callers write throw cannotCreate(path).
         */
        private static MongoSodaException cannotCreate(String path) {
            return err(MongoMessage.RR_INVALID_UPDATE,
                    "Cannot create field along the path '" + path + "'");
        }
    }

    // In-memory query matching for the positional operator, array filters and $pull. It knows
    // field equality, $and $or $nor, $eq $ne $gt $gte $lt $lte $in $nin $exists $not $elemMatch
    // and $size.

    private static boolean matches(BsonDocument doc, BsonDocument filter)
            throws MongoSodaException {
        // Every top-level term must match, so an empty filter matches any document.
        for (Map.Entry<String, BsonValue> e : filter.entrySet()) {
            String key = e.getKey();
            BsonValue v = e.getValue();
            if (key.equals("$and") || key.equals("$or") || key.equals("$nor")) {
                int n = 0;
                for (BsonValue c : v.asArray()) {
                    n += matches(doc, c.asDocument()) ? 1 : 0;
                }
                // n counts matching clauses: $and fails unless all match, $or unless at least one
                // does, and $nor fails if any does.
                if (key.equals("$and") ? n < v.asArray().size()
                        : key.equals("$or") ? n == 0 : n > 0) {
                    return false;
                }
                continue;
            }
            // Any other top-level operator is reported as unsupported instead of being ignored.
            if (key.startsWith("$")) {
                throw err(MongoMessage.RR_UNSUPPORTED_OPER, key);
            }
            List<BsonValue> vals = new ArrayList<>();
            // An empty vals means the path is missing, which eqMatch and $exists read as absence.
            collect(doc, key.split("\\."), 0, vals);
            // Whether v is an operator document is decided by its first key alone.
            if (isOperatorDoc(v) ? !opsMatch(vals, v.asDocument()) : !eqMatch(vals, v)) {
                return false;
            }
        }
        return true;
    }

    /** Collects the values a dotted path reaches, descending into array elements. */
    private static void collect(BsonValue cur, String[] steps, int i, List<BsonValue> out) {
        // Reaching the end of the steps records the value, arrays included, so operators can test
        // an array itself as well as its elements.
        if (i == steps.length) {
            out.add(cur);
        } else if (cur.isDocument()) {
            BsonValue next = cur.asDocument().get(steps[i]);
            if (next != null) {
                collect(next, steps, i + 1, out);
            }
        } else if (cur.isArray()) {
            BsonArray arr = cur.asArray();
            // A numeric step on an array both picks that element and, in the loop below, is tried
            // as a field name of each document element. "a.0" on {a: [{"0": 5}]} yields the
            // element itself and 5.
            if (isIndex(steps[i]) && Integer.parseInt(steps[i]) < arr.size()) {
                collect(arr.get(Integer.parseInt(steps[i])), steps, i + 1, out);
            }
            // Non-document elements are skipped, so a path through an array of scalars reaches
            // nothing further.
            for (BsonValue x : arr) {
                if (x.isDocument()) {
                    collect(x, steps, i, out);
                }
            }
        }
    }

    private static boolean opsMatch(List<BsonValue> vals, BsonDocument ops)
            throws MongoSodaException {
        // All operators in the document must hold; each starts with ok false and must prove a
        // match.
        for (Map.Entry<String, BsonValue> e : ops.entrySet()) {
            String op = e.getKey();
            BsonValue v = e.getValue();
            boolean ok = false;
            switch (op) {
                case "$eq":
                case "$ne":
                    // $ne is the exact negation of $eq, so {$ne: null} requires the field to exist
                    // and not be null.
                    ok = eqMatch(vals, v) == op.equals("$eq");
                    break;
                case "$in":
                case "$nin":
                    // $in passes when any listed value matches and $nin is its negation, so an
                    // empty $nin list always passes.
                    for (BsonValue x : v.asArray()) {
                        ok = ok || eqMatch(vals, x);
                    }
                    ok = ok == op.equals("$in");
                    break;
                case "$gt":
                case "$gte":
                case "$lt":
                case "$lte":
                    for (BsonValue c : vals) {
                        // Ordering comparisons hold only within one type bracket, so {$gt: 5}
                        // never matches a string. Each value is tried, and through any each
                        // element of an array value.
                        ok = ok || any(c, x -> bracket(x) == bracket(v) && switch (op) {
                            case "$gt" -> compare(x, v) > 0;
                            case "$gte" -> compare(x, v) >= 0;
                            case "$lt" -> compare(x, v) < 0;
                            default -> compare(x, v) <= 0;
                        });
                    }
                    break;
                case "$exists":
                    // A boolean true or a non-zero number requires the path to exist; false, 0 or
                    // any other type requires it to be missing.
                    ok = vals.isEmpty() != (v.isBoolean() ? v.asBoolean().getValue()
                            : isNum(v) && ((BsonNumber) v).doubleValue() != 0);
                    break;
                case "$not":
                    // $not takes an operator document and negates its whole result.
                    ok = !opsMatch(vals, v.asDocument());
                    break;
                case "$elemMatch":
                    for (BsonValue c : vals) {
                        // Only array values are searched: an operator document tests each element
                        // directly, and a query document tests the document elements.
                        for (BsonValue x : c.isArray() ? c.asArray() : new BsonArray()) {
                            ok = ok || (isOperatorDoc(v) ? opsMatch(List.of(x), v.asDocument())
                                    : x.isDocument() && matches(x.asDocument(), v.asDocument()));
                        }
                    }
                    break;
                case "$size":
                    for (BsonValue c : vals) {
                        // The length is compared as a double, so a fractional size such as 2.5
                        // matches no array.
                        ok = ok || c.isArray() && isNum(v)
                                && c.asArray().size() == ((BsonNumber) v).doubleValue();
                    }
                    break;
                default:
                    // An unknown operator fails the whole match with an error rather than being
                    // skipped.
                    throw err(MongoMessage.RR_UNSUPPORTED_OPER, op);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** Equality as in a query: a value or an element of an array value equals v; null = missing. */
    private static boolean eqMatch(List<BsonValue> vals, BsonValue v) {
        // A null value also matches a missing path, which shows up as an empty vals; an explicit
        // null matches through compare below.
        if (v.isNull() && vals.isEmpty()) {
            return true;
        }
        for (BsonValue c : vals) {
            if (any(c, x -> compare(x, v) == 0)) {
                return true;
            }
        }
        return false;
    }

    private static boolean any(BsonValue c, Predicate<BsonValue> p) {
        // Tests the value itself first and then each element of an array value, one level deep.
        return p.test(c) || c.isArray() && c.asArray().stream().anyMatch(p);
    }

    private static boolean isOperatorDoc(BsonValue v) {
        // Only the first key is inspected, so {$gt: 1, a: 2} counts as operators and {a: 2, $gt:
        // 1} as a plain document.
        return v.isDocument() && !v.asDocument().isEmpty()
                && v.asDocument().getFirstKey().startsWith("$");
    }

    /** The canonical type order of MongoDB's comparisons; numbers share one bracket. */
    private static int bracket(BsonValue v) {
        // Values of different types are ordered by bracket alone; types not listed share one
        // bracket placed between regular expressions and max key.
        switch (v.getBsonType()) {
            case MIN_KEY: return 0;
            case NULL: case UNDEFINED: return 1;
            case INT32: case INT64: case DOUBLE: case DECIMAL128: return 2;
            case SYMBOL: case STRING: return 3;
            case DOCUMENT: return 4;
            case ARRAY: return 5;
            case BINARY: return 6;
            case OBJECT_ID: return 7;
            case BOOLEAN: return 8;
            case DATE_TIME: return 9;
            case TIMESTAMP: return 10;
            case REGULAR_EXPRESSION: return 11;
            case MAX_KEY: return 13;
            default: return 12;
        }
    }

    /** Compares two values in MongoDB's order: -1, 0 or 1. */
    private static int compare(BsonValue a, BsonValue b) {
        int c = Integer.compare(bracket(a), bracket(b));
        if (c != 0) {
            return c;
        }
        switch (bracket(a)) {
            case 1:
                // Null and undefined are equal to each other.
                c = 0;
                break;
            case 2:
                // Numbers are compared in the widest type either side uses: decimal128 if one is,
                // else double if one is, else long. So int32 3 equals int64 3 and 2 is less than
                // 2.5.
                if (a.isDecimal128() || b.isDecimal128()) {
                    c = dec(a).compareTo(dec(b));
                } else if (a.isDouble() || b.isDouble()) {
                    double x = ((BsonNumber) a).doubleValue();
                    double y = ((BsonNumber) b).doubleValue();
                    // Testing x == y first makes 0.0 and -0.0 equal, which Double.compare alone
                    // would order.
                    c = x == y ? 0 : Double.compare(x, y);
                } else {
                    c = Long.compare(((BsonNumber) a).longValue(), ((BsonNumber) b).longValue());
                }
                break;
            case 3:
                // Strings and symbols compare by Java's String order, one UTF-16 code unit at a
                // time.
                c = str(a).compareTo(str(b));
                break;
            case 4:
                // Documents compare as their flattened name/value lists: {a: 1} < {a: 2}, {a: 9} <
                // {b: 0}, and a document that is a prefix of another sorts first.
                c = compareLists(flatten(a.asDocument()), flatten(b.asDocument()));
                break;
            case 5:
                c = compareLists(a.asArray().getValues(), b.asArray().getValues());
                break;
            case 6:
                c = Arrays.compare(a.asBinary().getData(), b.asBinary().getData());
                break;
            case 7:
                c = a.asObjectId().getValue().compareTo(b.asObjectId().getValue());
                break;
            case 8:
                c = Boolean.compare(a.asBoolean().getValue(), b.asBoolean().getValue());
                break;
            case 9:
                c = Long.compare(a.asDateTime().getValue(), b.asDateTime().getValue());
                break;
            case 10:
                c = a.asTimestamp().compareTo(b.asTimestamp());
                break;
            default:
                // Other values in one bracket are equal only when equals says so; otherwise their
                // toString text decides.
                c = a.equals(b) ? 0 : a.toString().compareTo(b.toString());
                break;
        }
        // signum keeps results to -1, 0 or 1, the exact values that $min and $max test for.
        return Integer.signum(c);
    }

    /** A document as alternating field names and values, to compare it like an array. */
    private static List<BsonValue> flatten(BsonDocument doc) {
        List<BsonValue> out = new ArrayList<>();
        for (Map.Entry<String, BsonValue> e : doc.entrySet()) {
            out.add(new BsonString(e.getKey()));
            out.add(e.getValue());
        }
        return out;
    }

    /**
     * Compares element by element; when one list is a prefix of the other the shorter sorts first,
     * so [1] < [1, 0].
     */
    private static int compareLists(List<BsonValue> a, List<BsonValue> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = compare(a.get(i), b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    /**
     * Compares paths step by step as strings, a prefix first: [a] < [a, b] < [ab]. The
     * neighbour-only conflict check in the constructor depends on this order.
     */
    private static int comparePaths(List<String> a, List<String> b) {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int c = a.get(i).compareTo(b.get(i));
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    private static String str(BsonValue v) {
        // Called only within the string bracket, where a value is either a string or a symbol.
        return v.isString() ? v.asString().getValue() : v.asSymbol().getSymbol();
    }

    /** $inc or $mul with MongoDB's type promotion; int64 overflow is an error. */
    private static BsonValue arith(BsonValue a, BsonValue b, boolean mul)
            throws MongoSodaException {
        // Decimal128 takes precedence over every other type, and the result is rounded to 34
        // digits by MathContext.DECIMAL128.
        if (a.isDecimal128() || b.isDecimal128()) {
            BigDecimal r = mul ? dec(a).multiply(dec(b), MathContext.DECIMAL128)
                    : dec(a).add(dec(b), MathContext.DECIMAL128);
            return new BsonDecimal128(new Decimal128(r));
        }
        BsonNumber x = (BsonNumber) a;
        BsonNumber y = (BsonNumber) b;
        // Any double makes the result a double, which can lose precision for large int64 values.
        if (a.isDouble() || b.isDouble()) {
            return new BsonDouble(mul ? x.doubleValue() * y.doubleValue()
                    : x.doubleValue() + y.doubleValue());
        }
        try {
            long r = mul ? Math.multiplyExact(x.longValue(), y.longValue())
                    : Math.addExact(x.longValue(), y.longValue());
            // The int32 type is kept only when both sides are int32 and the result fits: int32
            // 2147483647 + 1 becomes int64 2147483648.
            return a.isInt32() && b.isInt32() && r == (int) r ? new BsonInt32((int) r)
                    : new BsonInt64(r);
        } catch (ArithmeticException e) {
            // Long overflow from addExact or multiplyExact becomes an update error, e.g. the
            // largest int64 plus 1.
            throw err(MongoMessage.RR_INVALID_UPDATE, "integer overflow");
        }
    }

    private static BigDecimal dec(BsonValue v) {
        return ((BsonNumber) v).decimal128Value().bigDecimalValue();
    }

    private static boolean isNum(BsonValue v) {
        return v instanceof BsonNumber;
    }

    /** An integral number as an int, else null. */
    private static Integer intArg(BsonValue v) {
        // A value must be integral and within int range: 2 and 2.0 give 2, 2.5 gives null, and an
        // int64 2^40 gives null because intValue truncates it to 0.
        return isNum(v) && ((BsonNumber) v).doubleValue() == ((BsonNumber) v).intValue()
                ? ((BsonNumber) v).intValue() : null;
    }

    /** 1 or -1 for a sort or $pop direction, 0 for anything else. */
    private static int direction(BsonValue v) {
        Integer i = intArg(v);
        // 1.0 and int64 -1 count as directions; 0, 2 and strings give 0.
        return i != null && Math.abs(i) == 1 ? i : 0;
    }

    private static boolean isIndex(String s) {
        // At most eight digits, so parseInt never overflows; a sign or an empty string is not an
        // index.
        return !s.isEmpty() && s.length() < 9 && s.chars().allMatch(c -> c >= '0' && c <= '9');
    }

    /** The $each form of a $push or $addToSet argument, else null. */
    private static BsonDocument modifiers(BsonValue arg) {
        // An argument document without $each is a value in its own right and is pushed whole.
        return arg.isDocument() && arg.asDocument().containsKey("$each") ? arg.asDocument() : null;
    }

    private static BsonValue copy(BsonValue v) {
        // Documents and arrays are cloned so the stored value is a different object from its
        // source; other BSON values are used as they are.
        return v.isDocument() ? v.asDocument().clone() : v.isArray() ? v.asArray().clone() : v;
    }

    /** A value as JSON text, for messages. */
    private static String text(BsonValue v) {
        // Wrapping v in a one-field document lets any value, scalars included, go through toJson;
        // the substring then strips the leading {"v": part and the closing brace.
        String json = new BsonDocument("v", v).toJson();
        return json.substring(6, json.length() - 1);
    }

    private static MongoSodaException typeError(String name, BsonValue v) {
        // The message names the operator or path together with the BSON type that was found.
        return err(MongoMessage.RR_INVALID_TYPE, name, v.getBsonType().toString());
    }

    private static MongoSodaException err(MongoMessage msg, Object... params) {
        // Builds the exception without throwing it; each caller decides whether to throw.
        return MongoSodaException.buildException(msg, params);
    }
}
