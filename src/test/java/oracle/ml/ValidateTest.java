/*
 * Calls the validation and encoding library directly, with no server. issues() runs
 * MongoCommandValidator on a document of the form {op, command}, and assertOne requires exactly
 * one issue, with the given severity and a message containing the given text. The other tests list
 * the supported features and convert JSON text and BSON trees with BsonEncoder.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.json.common.JsonFactoryProvider;
import oracle.ml.validate.MongoCommandValidator;
import oracle.ml.validate.MongoFeatures;
import oracle.ml.validate.ValidationIssue;
import oracle.ml.validate.ValidationResult;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonType;
import org.bson.RawBsonDocument;
import org.junit.jupiter.api.Test;

/**
 * The library calls: command validation, the feature list and BsonEncoder (no server).
 */
class ValidateTest {

    private static List<ValidationIssue> issues(String op) {
        // Every case passes the same fixed arguments 23, 4 and false; getIssues would fail on the
        // null that validate returns for an unknown op.
        ValidationResult r = new MongoCommandValidator().validate(BsonDocument.parse(op), 23, 4, false);
        return r.getIssues();
    }

    private static void assertOne(List<ValidationIssue> issues, ValidationIssue.Severity sev, String text) {
        // On failure, the whole list or the message is shown as the assertion text.
        assertEquals(1, issues.size(), issues.toString());
        assertEquals(sev, issues.get(0).getSeverity());
        assertTrue(issues.get(0).getMessage().contains(text), issues.get(0).getMessage());
    }

    @Test
    void aggregateSupportedStages() {
        // A pipeline made only of supported stages, including a $facet sub-pipeline, yields an
        // empty list.
        assertEquals(List.of(), issues("{op: 'command', command: {aggregate: 'c', pipeline: ["
                + "{$match: {a: {$gt: 1}}}, {$group: {_id: '$b', n: {$sum: 1}}},"
                + "{$facet: {f: [{$match: {b: 2}}]}}, {$sort: {n: -1}}]}}"));
        // a database-level aggregate
        assertEquals(List.of(), issues("{op: 'command', command: {aggregate: 1, pipeline: [{$match: {a: 1}}]}}"));
    }

    @Test
    void aggregateUnsupportedOperator() {
        // The unsupported operator sits inside a $project expression and is still reported as a
        // FAILURE.
        assertOne(issues("{op: 'command', command: {aggregate: 'c', pipeline: ["
                + "{$project: {s: {$substrBytes: ['$a', 0, 2]}}}]}}"), ValidationIssue.Severity.FAILURE, "$substrBytes");
        // $where is found even inside a $match nested in a $facet sub-pipeline.
        assertOne(issues("{op: 'command', command: {aggregate: 'c', pipeline: ["
                + "{$facet: {f: [{$match: {a: {$where: 'x'}}}]}}]}}"), ValidationIssue.Severity.FAILURE, "$where");
    }

    @Test
    void queryMaxTimeMS() {
        // maxTimeMS gives a WARNING, not a FAILURE.
        assertOne(issues("{op: 'query', command: {find: 'c', filter: {a: 1}, maxTimeMS: 100}}"),
                ValidationIssue.Severity.WARNING, "maxTimeMS");
    }

    @Test
    void queryFilterWithOtherBsonTypes() {
        // BsonDocument.parse turns the extended JSON forms $oid, $regularExpression and $minKey
        // into typed values, and none of them raises an issue.
        assertEquals(List.of(), issues("{op: 'query', command: {find: 'c', filter: {_id: {$oid: '65a1b2c3d4e5f60718293a4b'},"
                + " s: {$regex: '^x'}, t: {$in: [{$regularExpression: {pattern: 'y', options: ''}}]}, m: {$gt: {$minKey: 1}}}}}"));
    }

    @Test
    void createIndexesUnsupportedOption() {
        // Only the second index has a collation, so exactly one issue is expected.
        assertOne(issues("{op: 'command', command: {createIndexes: 'c', indexes: ["
                + "{key: {a: 1}, name: 'a_1'}, {key: {b: 1}, name: 'b_1', collation: {locale: 'fr'}}]}}"),
                ValidationIssue.Severity.FAILURE, "collation");
    }

    @Test
    void mapReduceAndUnknownOp() {
        assertOne(issues("{op: 'mapReduce', command: {}}"), ValidationIssue.Severity.FAILURE, "mapReduce");
        // An unknown op gives a null result rather than an empty one, so validate is called
        // directly instead of through issues().
        assertNull(new MongoCommandValidator().validate(BsonDocument.parse("{op: 'foo'}"), 23, 4, false));
    }

    @Test
    void listAllSupportedFeatures() {
        List<MongoFeatures.Feature> all = MongoFeatures.listAllSupportedFeatures();
        // Each feature becomes "TYPE name", such as "STAGE $match", so the check covers both the
        // type and the name.
        Set<String> names = all.stream().map(f -> f.getType() + " " + f.getName()).collect(Collectors.toSet());
        assertTrue(names.containsAll(Set.of("STAGE $match", "OPERATOR_EXPRESSIONS $trim", "COMMAND aggregate",
                "OPERATOR_ACCUMULATOR $sum")), names.toString());
    }

    @Test
    void bsonEncoderTypes() throws MongoSodaException {
        JsonFactoryProvider fp = new JsonFactoryProvider();
        RawBsonDocument d = BsonEncoder.toRawBsonDocument(
                "{\"i\": 5, \"l\": 3000000000, \"d\": 1.5, \"a\": [1, [2.5, \"x\"]], \"n\": null}", fp);
        assertEquals(BsonType.INT32, d.get("i").getBsonType());
        // 3000000000 does not fit in 32 bits, so it is encoded as INT64, while 5 stays INT32.
        assertEquals(BsonType.INT64, d.get("l").getBsonType());
        assertEquals(BsonType.DOUBLE, d.get("d").getBsonType());
        assertEquals(BsonDocument.parse("{a: [1, [2.5, 'x']]}").get("a"), d.get("a"));
        BsonDocument tree = new BsonDocument("raw", d).append("a", new BsonArray(List.of(new BsonInt64(7))));
        // A tree that already holds a raw document converts to an equal document.
        assertEquals(tree, BsonEncoder.toRawBsonDocument(tree));
        MongoSodaException e = assertThrows(MongoSodaException.class,
                () -> BsonEncoder.toRawBsonDocument("{\"big\": 99999999999999999999}", fp));
        assertTrue(e.getErrorMessage().contains("out of range"), e.getErrorMessage());
    }
}
