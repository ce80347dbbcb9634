/*
 * Tests here drive a client from TestServer.scott() against the scott database and check the SQL
 * the server produced, read back from StandInDriver.lastStatements(). A parameterized table pairs
 * each pipeline with text fragments that must appear among the most recent statements. Other tests
 * check error replies for bad stages, explain output, paging of a $sql cursor, getCmdLineOpts and
 * view creation. Every test opens and closes its own client. All tests share one statement log, so
 * checks look only at the last few statements sent.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;

import standin.jdbc.StandInDriver;

/**
 * aggregate, explain, getCmdLineOpts and views: the stand-in runs no SQL, so each job is checked
 * through the statement it sent.
 */
class AggregateTest {

    /**
     * Runs once before any test in the class: aemp is the collection most pipelines aggregate, and
     * adept is the second collection named by the $lookup and $unionWith cases.
     */
    @BeforeAll
    static void collections() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            client.getDatabase("scott").createCollection("aemp");
            client.getDatabase("scott").createCollection("adept");
        }
    }

    /**
     * Parses the relaxed JSON text of an array, with unquoted keys and extended forms such as
     * $oid, into stage documents; asDocument throws BsonInvalidOperationException if an element is
     * not a document.
     */
    private static List<BsonDocument> pipeline(String json) {
        List<BsonDocument> stages = new ArrayList<>();
        for (BsonValue v : BsonArray.parse(json)) {
            stages.add(v.asDocument());
        }
        return stages;
    }

    /** Whether one of the last statements sent holds each fragment. */
    private static void assertSent(String... fragments) {
        List<String> sent = StandInDriver.lastStatements();
        // Only the last five statements are searched, so text sent by an earlier test or step does
        // not count; Math.max keeps the start at 0 when fewer were sent, and with 12 sent the
        // window is indexes 7 to 11.
        List<String> recent = sent.subList(Math.max(0, sent.size() - 5), sent.size());
        for (String f : fragments) {
            // Each fragment may be found in a different statement of the window; the failure
            // message prints the whole window.
            assertTrue(recent.stream().anyMatch(s -> s.contains(f)), f + " not in " + recent);
        }
    }

    /**
     * Keeps the stages() table short: the varargs fragments arrive as a String[], matching the
     * second parameter of stageBuildsAndRunsItsStatement.
     */
    private static Arguments a(String stages, String... fragments) {
        return Arguments.of(stages, fragments);
    }

    /**
     * One case per stage kind; each fragment must match verbatim, including spaces, quotes and
     * newlines, so any change to the SQL layout means updating these strings.
     */
    static Stream<Arguments> stages() {
        // Two consecutive $match stages are joined into one path filter with &&, and their values
        // are bound as B0 and B1 in stage order.
        return Stream.of(
            a("[{$match: {m1: 1}}, {$match: {m2: {$gt: 2}}}]", "'$?((@.m1 == $B0 && @.m2 > $B1))' passing ? as \"B0\", ? as \"B1\")"),
            // values of every BSON type are bound; a regular expression stays in the path
            a("[{$match: {_id: {$oid: '6b1d6b5594b6cb0744f023f5'}, d: {$date: 0}, u: {$binary: {base64: 'AA==', subType: '04'}},"
                    + " m: {$numberDecimal: '5'}, b: /x/}}]",
                    "'$?((@._id == $B0 && @.d == $B1 && @.u == $B2 && @.m == $B3 && @.b like_regex \"x\"))' passing ? as \"B0\""),
            a("[{$project: {x: {$eq: ['$_id', {$oid: '6b1d6b5594b6cb0744f023f5'}]}}}]", "= json_value(coalesce(?, json('null'))"),
            a("[{$project: {p1: 1, p2: {$add: ['$p3', 1]}}}]", "keep '$.\"_id\"', '$.\"p1\"', set '$.\"p2\"'"),
            a("[{$group: {_id: '$g1', n: {$sum: 1}, a: {$avg: '$g2'}, m: {$max: '$g2'}, p: {$push: '$g3'}}}]",
                    "json_arrayagg(\"ACC3\" returning json)\n  from \"Q3\" q group by \"KEY0\"",
                    // an average over decimals (type code 2) stays decimal
                    "when \"TYPD1\" = 2 then\n        json_scalar(\"ACC1\" as decimal)"),
            a("[{$sort: {s1: -1}}]", "order by json_value(\"DATA\", '$.\"s1\"' returning any ora_rawcompare) desc"),
            a("[{$limit: 9}]", "fetch first 9 rows only"),
            a("[{$skip: 7}]", "offset 7 rows"),
            a("[{$count: 'c'}]", "json { ? value count(*) }"),
            a("[{$unwind: '$u1'}]", "json_expand_array(q.\"DATA\", '$.\"u1\"[*]'"),
            a("[{$lookup: {from: 'adept', localField: 'l1', foreignField: 'l2', as: 'l3'}}]",
                    "assign '$.\"l3\"' = json [\n      select f.\"DATA\"\n      from \"Q2\" f"),
            a("[{$lookup: {from: 'adept', pipeline: [{$project: {l4: 1}}], as: 'l5'}}]", "assign '$.\"l5\"'"),
            a("[{$facet: {f1: [{$limit: 11}], f2: [{$skip: 12}]}}]",
                    "select json_arrayagg(DATA order by rownum returning json) from Q3"),
            a("[{$bucket: {groupBy: '$b1', boundaries: [0, 100, 200], default: 'other'}}]",
                    "json_query(\"DATA\", '$.\"b1\"')"),
            a("[{$addFields: {a1: 1}}]", "json_transform(\"DATA\", set '$.\"a1\"' = ?"),
            a("[{$project: {x: '$a#b'}}]", "set '$.\"x\"' = json_query(\"DATA\", '$.\"a#b\"')"),
            a("[{$replaceRoot: {newRoot: '$r1'}}]", "treat(json_query(\"DATA\", '$.\"r1\"') as json(object))"),
            a("[{$sample: {size: 3}}]", "order by dbms_random.value"),
            a("[{$unionWith: {coll: 'adept', pipeline: [{$match: {w1: 1}}]}}]",
                    "select \"DATA\" from \"ADEPT\"", "union all"),
            a("[{$collStats: {storageStats: {}}}]", "dbms_soda_admin.get_collection_statistics"),
            a("[{$indexStats: {}}]", "json_table(json(getIndexStats("),
            // the hooks create the temporary collection, then rename it into place
            a("[{$match: {o1: 1}}, {$out: 'aout'}]", "insert into \"TMP_", "to \"AOUT\""),
            a("[{$merge: {into: 'amerge', whenMatched: 'replace'}}]",
                    "merge into \"amerge\" target using (", "then\n  update\n    set \n    target.\"DATA\" = source.\"DATA\""));
    }

    @ParameterizedTest
    @MethodSource("stages")
    void stageBuildsAndRunsItsStatement(String stages, String[] fragments) throws Exception {
        try (MongoClient client = TestServer.scott()) {
            var result = client.getDatabase("scott").getCollection("aemp").aggregate(pipeline(stages));
            // $out and $merge write into a collection, so toCollection is what runs them; every
            // other pipeline is read to the end and must yield zero documents.
            if (stages.contains("$out") || stages.contains("$merge")) {
                result.toCollection();
            } else {
                assertEquals(0, result.into(new ArrayList<>()).size());
            }
            assertSent(fragments);
        }
    }

    @Test
    void documentsAndSqlCursor() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // $documents needs a database-level aggregate that names no collection;
            // invalidStagesAnswerTheirErrors checks the refusal when one is named.
            db.aggregate(pipeline("[{$documents: [{d1: 1}]}]")).into(new ArrayList<>());
            assertSent("treat(json_array(json_object(key ? value ? absent on null returning json)");

            // A lone $sql statement runs as it is; batch size 0 leaves its result to getMore.
            Document cursor = db.runCommand(new Document("aggregate", 1)
                    .append("pipeline", pipeline("[{$sql: 'update T set X = 1'}]"))
                    .append("cursor", new Document("batchSize", 0))).get("cursor", Document.class);
            // An empty first batch together with a nonzero cursor id shows that the result is
            // still pending.
            assertEquals(0, cursor.getList("firstBatch", Document.class).size());
            assertNotEquals(0L, cursor.getLong("id"));
            // getMore uses the namespace $cmd.aggregate, which belongs to a database-level
            // aggregate; the one document {result: 0} arrives and id 0 marks the cursor as
            // exhausted.
            Document next = db.runCommand(new Document("getMore", cursor.getLong("id"))
                    .append("collection", "$cmd.aggregate")).get("cursor", Document.class);
            assertEquals(List.of(new Document("result", 0)), next.getList("nextBatch", Document.class));
            assertEquals(0L, next.getLong("id"));
            assertSent("update T set X = 1");
        }
    }

    @Test
    void invalidStagesAnswerTheirErrors() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // Each row holds the collection, the pipeline and the expected start of the error
            // message; startsWith lets the real message run on past that prefix.
            String[][] cases = {
                {"aemp", "[{$bogus: 1}]", "Unrecognized pipeline stage name: '$bogus'"},
                {"aemp", "[{$project: {x: {$foo: 1}}}]", "Operator $foo is not supported"},
                {"aemp", "[{$match: {x: 1}}, {$indexStats: {}}]", "$indexStats must be the first stage"},
                {"aemp", "[{$documents: [{x: 1}]}]", "$documents can only be used in an aggregate that names no"},
                {"aemp", "[{$out: 'x'}, {$match: {x: 1}}]", "Stage $out is not supported"},
            };
            for (String[] c : cases) {
                MongoCommandException e = assertThrows(MongoCommandException.class, () -> db.runCommand(
                        new Document("aggregate", c[0]).append("pipeline", pipeline(c[1])).append("cursor", new Document())));
                assertTrue(e.getErrorMessage().startsWith(c[2]), e.getErrorMessage());
            }
        }
    }

    @Test
    void explainShowsTheStatement() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            var coll = client.getDatabase("scott").getCollection("aemp");
            // The aggregate plan carries the SQL under generatedSql: Q1 reads ID and DATA from the
            // table, and Q2 applies the $match as json_exists with a bound value.
            Document plan = coll.aggregate(pipeline("[{$match: {e1: 'v-e1'}}]")).explain().get("queryPlanner", Document.class);
            assertEquals("scott.aemp", plan.getString("namespace"));
            assertEquals("with \n\"Q1\" (\"ID\", \"DATA\") as (select \"ID\", \"DATA\" from \"SCOTT\".\"AEMP\"), \n"
                    + "\"Q2\" (\"DATA\") as (\n  select \"DATA\"\n  from \"Q1\" q\n  where json_exists(DATA, '$?(@.e1 == $B0)' passing ? as \"B0\")\n)\n"
                    + "select \"DATA\" from \"Q2\"", plan.getString("generatedSql"));
            // The plan itself is requested by sending explain plan for, followed by the same
            // with-statement.
            assertSent("explain plan for with ");
            // the filter value is bound, not in any statement text
            assertTrue(StandInDriver.lastStatements().stream().noneMatch(s -> s.contains("v-e1")));

            // A find plan also reports rewrittenQuery, which here equals the filter as it was
            // given.
            plan = coll.find(Filters.gt("e2", 1)).explain().get("queryPlanner", Document.class);
            assertEquals(Document.parse("{e2: {$gt: 1}}"), plan.get("rewrittenQuery"));
            assertEquals("select \"ID\", \"DATA\" from \"SCOTT\".\"AEMP\" where json_exists(DATA, '$?(@.e2 > $B0)' passing ? as \"B0\")",
                    plan.getString("generatedSql"));
            // The _id value is bound while the regular expression is written into the path,
            // matching the aggregate $match case in stages().
            plan = coll.find(Filters.and(Filters.eq("_id", new ObjectId()), Filters.regex("e3", "x"))).explain()
                    .get("queryPlanner", Document.class);
            assertEquals("select \"ID\", \"DATA\" from \"SCOTT\".\"AEMP\" where json_exists(DATA, '$?((@._id == $B0 && @.e3 like_regex \"x\"))' passing ? as \"B0\")",
                    plan.getString("generatedSql"));
            // explain closed the connection it asked for a plan on: the next write gets a new one
            client.getDatabase("scott").createCollection("aemp2");
            // The upsert on _id 1 and the read back by field a check that writes and reads still
            // succeed after explain.
            coll.updateOne(Filters.eq("_id", 1), new Document("$set", new Document("a", 1)), new UpdateOptions().upsert(true));
            assertEquals(1, coll.find(Filters.eq("a", 1)).first().getInteger("a"));
        }
    }

    @Test
    void getCmdLineOpts() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            // getCmdLineOpts replies with an empty argv list and an empty parsed document.
            Document reply = client.getDatabase("admin").runCommand(new Document("getCmdLineOpts", 1));
            assertEquals(List.of(), reply.getList("argv", Object.class));
            assertEquals(new Document(), reply.get("parsed"));
        }
    }

    @Test
    void createView() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            db.createView("aview", "aemp", pipeline("[{$match: {v1: 1}}, {$match: {v2: 2}}]"));
            List<String> sent = StandInDriver.lastStatements();
            // The create view statement is the last one sent, so only that entry is checked.
            String sql = sent.get(sent.size() - 1);
            assertTrue(sql.startsWith("create json collection view \"aview\" as select * from (\nwith "), sql);
            // a view takes no binds: the values are inlined as binary JSON
            assertTrue(sql.endsWith("where json_exists(DATA, '$?((@.v1 == $B0 && @.v2 == $B1))' passing json(hextoraw('FF4A5A020B00000010000100000000'))"
                    + " as \"B0\", json(hextoraw('FF4A5A020B00000010000200000000')) as \"B1\")\n)\nselect \"DATA\" from \"Q2\" )"), sql);

            // A view defined on itself is refused with this exact message, and a view pipeline
            // holding $out is refused with error code 3132.
            assertEquals("View cycle detected: a view cannot be defined on itself", assertThrows(MongoCommandException.class,
                    () -> db.createView("aview2", "aview2", pipeline("[]"))).getErrorMessage());
            assertEquals(3132, assertThrows(MongoCommandException.class,
                    () -> db.createView("aview3", "aemp", pipeline("[{$out: 'x'}]"))).getErrorCode());
        }
    }
}
