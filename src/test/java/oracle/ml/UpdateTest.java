/*
 * Tests the server's update and replace paths through the MongoDB driver. Three helpers that
 * SessionTest also uses seed a collection by upserting replacements (put), build documents from an
 * _id and alternating field names and values (doc), and read every document back sorted by _id
 * (all). The tests cover whole-document replacement, update operators, multi-document updates,
 * upserts, array filters, and pipeline updates whose generated SQL is read from
 * StandInDriver.lastStatements(). They also cover refusal to change _id, batched update commands
 * in ordered and unordered mode, and concurrent increments against a transaction that holds a
 * lock.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.bson.BsonObjectId;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.result.UpdateResult;

import standin.jdbc.StandInDriver;

class UpdateTest {

    /** Stores the documents (each with an _id) by replace with upsert. */
    static MongoCollection<Document> put(MongoDatabase db, String name, Document... docs) {
        MongoCollection<Document> coll = db.getCollection(name);
        for (Document d : docs) {
            // Replacing with upsert on _id inserts a missing document and overwrites one that
            // already exists, so seeding again gives those ids the same content; documents with
            // other ids are left in the collection.
            coll.replaceOne(Filters.eq("_id", d.get("_id")), d, new ReplaceOptions().upsert(true));
        }
        return coll;
    }

    /**
     * Arguments alternate name and value, so doc(1, "a", 1, "b", 2) gives {_id: 1, a: 1, b: 2}; an
     * odd count fails on i + 1 and a name that is not a String fails the cast.
     */
    static Document doc(Object id, Object... fieldsAndValues) {
        Document d = new Document("_id", id);
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            d.append((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        return d;
    }

    static List<Document> all(MongoCollection<Document> coll) {
        // Sorting ascending on _id gives a stable order for comparing with List.of(...).
        return coll.find().sort(new Document("_id", 1)).into(new ArrayList<>());
    }

    @Test
    void replaceDocument() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "upd_replace",
                    doc(1, "a", 1, "b", 2), doc(2, "a", 2));
            // Only _id 1 has a equal to 1; the replacement carries no _id, so the document keeps
            // _id 1 and loses a and b.
            UpdateResult r = coll.replaceOne(Filters.eq("a", 1), new Document("c", 3));
            assertEquals(1, r.getMatchedCount());
            assertEquals(1, r.getModifiedCount());
            assertEquals(List.of(doc(1, "c", 3), doc(2, "a", 2)), all(coll));
            // by _id, the _id of the replacement may be given
            coll.replaceOne(Filters.eq("_id", 2), doc(2, "d", 4));
            assertEquals(doc(2, "d", 4), coll.find(Filters.eq("_id", 2)).first());
        }
    }

    @Test
    void operators() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "upd_ops",
                    doc(1, "s", "x", "u", 1, "i", 5, "m", 3, "lo", 5, "hi", 5, "old", 7,
                            "p", List.of(1), "set", List.of(1, 2), "pop", List.of(1, 2, 3),
                            "pull", List.of(1, 2, 1, 3), "pullAll", List.of(1, 2, 3)));
            // Expected results: i 5+2=7, m 3*2=6, lo min(5,1)=1, hi max(5,9)=9, popFirst turns
            // [1,2,3] into [2,3], pull 1 turns [1,2,1,3] into [2,3], pullAll [1,3] leaves [2],
            // addToSet 2 leaves [1,2] unchanged, and set n.x creates the embedded n.
            UpdateResult r = coll.updateOne(Filters.eq("s", "x"), Updates.combine(
                    Updates.set("s", "y"), Updates.unset("u"), Updates.inc("i", 2), Updates.mul("m", 2),
                    Updates.min("lo", 1), Updates.max("hi", 9), Updates.rename("old", "new"),
                    Updates.currentDate("now"), Updates.push("p", 2), Updates.addToSet("set", 2),
                    Updates.popFirst("pop"), Updates.pull("pull", 1), Updates.pullAll("pullAll", List.of(1, 3)),
                    Updates.set("n.x", 1)));
            assertEquals(1, r.getModifiedCount());
            Document d = coll.find().first();
            // The time written by currentDate can't be predicted, so only its type is checked;
            // removing it lets the rest be compared whole.
            assertInstanceOf(Date.class, d.remove("now"));
            // rename moves the value 7 from old to new, and unset removes u entirely.
            assertEquals(doc(1, "s", "y", "i", 7, "m", 6, "lo", 1, "hi", 9, "p", List.of(1, 2),
                    "set", List.of(1, 2), "pop", List.of(2, 3), "pull", List.of(2, 3), "pullAll", List.of(2),
                    "n", new Document("x", 1), "new", 7), d);
            // a merge patch ($set and $unset of top-level fields) by _id
            coll.updateOne(Filters.eq("_id", 1), Updates.combine(Updates.set("s", "z"), Updates.unset("i")));
            d = coll.find().first();
            assertEquals("z", d.get("s"));
            assertNull(d.get("i"));
            // nothing changes: matched but not modified
            r = coll.updateOne(Filters.eq("_id", 1), Updates.max("hi", 1));
            assertEquals(1, r.getMatchedCount());
            assertEquals(0, r.getModifiedCount());
        }
    }

    @Test
    void multi() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "upd_multi",
                    doc(1, "g", 1, "v", 1), doc(2, "g", 1, "v", 2), doc(3, "g", 2, "v", 3));
            // g 1 matches _ids 1 and 2, and v goes from 1 and 2 to 11 and 12.
            UpdateResult r = coll.updateMany(Filters.eq("g", 1), Updates.inc("v", 10));
            assertEquals(2, r.getMatchedCount());
            assertEquals(2, r.getModifiedCount());
            r = coll.updateMany(Filters.eq("g", 1), Updates.set("w", true));
            assertEquals(2, r.getModifiedCount());
            assertEquals(List.of(doc(1, "g", 1, "v", 11, "w", true), doc(2, "g", 1, "v", 12, "w", true),
                    doc(3, "g", 2, "v", 3)), all(coll));
            // a replacement cannot be multi
            MongoDatabase db = client.getDatabase("scott");
            Document cmd = new Document("update", "upd_multi").append("updates", List.of(
                    new Document("q", new Document()).append("u", new Document("a", 1)).append("multi", true)));
            // The refused replacement comes back as a writeErrors entry in a reply with ok set, so
            // runCommand returns instead of throwing.
            assertEquals(1, ((List<?>) db.runCommand(cmd).get("writeErrors")).size());
            // with upsert, matches that the operators leave unchanged insert nothing
            r = coll.updateMany(Filters.eq("g", 2), Updates.max("v", 1), new UpdateOptions().upsert(true));
            assertEquals(1, r.getMatchedCount());
            assertNull(r.getUpsertedId());
            assertEquals(3, all(coll).size());
            // an operator that fails on a match fails the statement
            assertThrows(MongoWriteException.class, () -> coll.updateMany(Filters.eq("g", 1), Updates.inc("w", 1)));
            assertEquals(List.of(true, true), coll.find(Filters.eq("g", 1)).map(d -> d.get("w")).into(new ArrayList<>()));
        }
    }

    @Test
    void upsertInsertsNewDocument() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = client.getDatabase("scott").getCollection("upd_upsert");
            // No document has name "ann", so the upsert builds one from the equality filter, $set
            // and $setOnInsert, with a generated ObjectId as _id.
            UpdateResult r = coll.updateOne(Filters.eq("name", "ann"),
                    Updates.combine(Updates.set("age", 30), Updates.setOnInsert("new", true)),
                    new UpdateOptions().upsert(true));
            assertEquals(0, r.getMatchedCount());
            BsonObjectId id = r.getUpsertedId().asObjectId();
            assertEquals(new Document("_id", id.getValue()).append("name", "ann").append("age", 30)
                    .append("new", true), coll.find(Filters.eq("name", "ann")).first());
            // the second time it matches, and $setOnInsert does nothing
            r = coll.updateOne(Filters.eq("name", "ann"), Updates.combine(Updates.set("age", 31),
                    Updates.setOnInsert("new", false)), new UpdateOptions().upsert(true));
            // age goes from 30 to 31, which counts as one modification.
            assertEquals(1, r.getModifiedCount());
            assertNull(r.getUpsertedId());
            assertEquals(true, coll.find().first().get("new"));
            // by _id, the _id comes from the filter
            r = coll.updateOne(Filters.eq("_id", "k"), Updates.set("a", 1), new UpdateOptions().upsert(true));
            assertEquals("k", r.getUpsertedId().asString().getValue());
            assertEquals(doc("k", "a", 1), coll.find(Filters.eq("_id", "k")).first());
        }
    }

    @Test
    void arrayFilters() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "upd_af",
                    doc(1, "g", List.of(new Document("n", 1), new Document("n", 5), new Document("n", 9))));
            // The $[big] identifier is bound by arrayFilters; big.n >= 5 selects 5 and 9, which
            // become 6 and 10, while 1 is untouched.
            coll.updateOne(Filters.eq("_id", 1), Updates.inc("g.$[big].n", 1),
                    new UpdateOptions().arrayFilters(List.of(Filters.gte("big.n", 5))));
            assertEquals(List.of(new Document("n", 1), new Document("n", 6), new Document("n", 10)),
                    coll.find().first().get("g"));
            // an unused array filter is refused
            assertThrows(MongoWriteException.class, () -> coll.updateOne(Filters.eq("_id", 1),
                    Updates.inc("a", 1), new UpdateOptions().arrayFilters(List.of(Filters.eq("x.n", 1)))));
        }
    }

    @Test
    void pipelineUpdateRunsItsStatement() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "upd_pipe", doc(1, "a", 1));
            UpdateResult r = coll.updateOne(Filters.eq("_id", 1),
                    List.of(new Document("$set", new Document("b", new Document("$add", List.of("$a", 1))))));
            // the stand-in runs no SQL, so nothing matched
            assertEquals(0, r.getMatchedCount());
            // The newest entry in StandInDriver.lastStatements() is the SQL issued for this
            // pipeline update; the checks test only its shape, and passing sql as the message puts
            // the full text in any failure.
            String sql = StandInDriver.lastStatements().get(StandInDriver.lastStatements().size() - 1);
            // The pipeline becomes a subquery assigned to the DATA column, with the filter as
            // json_exists and rownum = 1 limiting the update to one row.
            assertTrue(sql.startsWith("update \"SCOTT\".\"UPD_PIPE\" t set t.\"DATA\" = ("), sql);
            assertTrue(sql.contains("where json_exists(DATA") && sql.endsWith("and rownum = 1"), sql);
            // nothing matched, so with upsert it runs again to insert the seed made by the stages
            coll.updateOne(Filters.eq("a", 5), List.of(new Document("$set", new Document("b", 1))),
                    new UpdateOptions().upsert(true));
            sql = StandInDriver.lastStatements().get(StandInDriver.lastStatements().size() - 1);
            // Here the newest statement is the insert form, which selects the bound seed from
            // sys.dual and returns the stored DATA.
            assertTrue(sql.startsWith("insert into \"SCOTT\".\"UPD_PIPE\" (\"DATA\") values (("), sql);
            assertTrue(sql.contains("select ? from sys.dual") && sql.endsWith("returning \"DATA\" into ?"), sql);
            // a stage that is not allowed in an update
            assertThrows(MongoWriteException.class, () -> coll.updateOne(Filters.eq("_id", 1),
                    List.of(new Document("$match", new Document()))));
        }
    }

    @Test
    void changingIdIsRefused() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "upd_id", doc(1, "a", 1));
            // Changing _id is refused with 3030 both through $set and through a replacement with
            // another _id; the next check shows the document is untouched.
            assertEquals(3030, assertThrows(MongoWriteException.class,
                    () -> coll.updateOne(Filters.eq("a", 1), Updates.set("_id", 2))).getCode());
            assertEquals(3030, assertThrows(MongoWriteException.class,
                    () -> coll.replaceOne(Filters.eq("a", 1), doc(2, "a", 1))).getCode());
            assertEquals(List.of(doc(1, "a", 1)), all(coll));
        }
    }

    @Test
    void severalStatementsCountAndReportErrors() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // The ids are strings, so the upsert at index 3 reports _id "4" as a string.
            MongoCollection<Document> coll = put(db, "upd_batch", doc("1", "a", 1), doc("2", "a", 1), doc("3", "a", 2));
            // The unordered batch holds four statements: index 0 is a multi $inc of b on a=1 (two
            // documents), index 1 is a multi replacement (refused), index 2 is a pipeline on a=2,
            // and index 3 is an upsert of _id "4".
            Document cmd = new Document("update", "upd_batch").append("ordered", false).append("updates", List.of(
                    new Document("q", new Document("a", 1)).append("u", new Document("$inc", new Document("b", 1)))
                            .append("multi", true),
                    new Document("q", new Document("a", 2)).append("u", new Document("x", 1)).append("multi", true),
                    new Document("q", new Document("a", 2)).append("u",
                            List.of(new Document("$set", new Document("c", 1)))),
                    new Document("q", new Document("_id", "4")).append("u", new Document("$set", new Document("a", 3)))
                            .append("upsert", true)));
            Document reply = db.runCommand(cmd);
            // 2 matched by the first, none by the pipeline (the stand-in), 1 upserted
            assertEquals(3, reply.get("n"));
            assertEquals(2, reply.get("nModified"));
            List<?> errors = (List<?>) reply.get("writeErrors");
            assertEquals(1, errors.size());
            assertEquals(1, ((Document) errors.get(0)).get("index"));
            assertEquals(List.of(new Document("index", 3).append("_id", "4")), reply.get("upserted"));
            assertEquals(List.of(doc("1", "a", 1, "b", 1), doc("2", "a", 1, "b", 1), doc("3", "a", 2),
                    doc("4", "a", 3)), all(coll));
            // ordered: the failure stops the rest
            reply = db.runCommand(cmd.append("ordered", true));
            assertEquals(2, reply.get("n"));
            assertEquals(2, reply.get("nModified"));
            assertEquals(1, ((List<?>) reply.get("writeErrors")).size());
            // a statement that fails midway counts nothing: ordered [ok, fail, ok] stops with n 1
            reply = db.runCommand(new Document("update", "upd_batch").append("updates", List.of(
                    new Document("q", new Document("_id", "3")).append("u", new Document("$set", new Document("s", "t"))),
                    new Document("q", new Document("_id", "3")).append("u", new Document("$inc", new Document("s", 1))),
                    new Document("q", new Document("_id", "3")).append("u", new Document("$set", new Document("v", 1))))));
            assertEquals(1, reply.get("n"));
            assertEquals(1, reply.get("nModified"));
            // a statement refused as a whole fails the command, and the statements before it go back
            Document set = new Document("$set", new Document("z", 1));
            // An arrayFilters entry that is not a document fails the whole command, not just one
            // write, and the next check shows that statement 0's z was not kept.
            assertThrows(MongoCommandException.class, () -> db.runCommand(new Document("update", "upd_batch")
                    .append("updates", List.of(new Document("q", new Document("_id", "1")).append("u", set),
                            new Document("q", new Document()).append("u", set).append("arrayFilters", List.of(1))))));
            assertNull(coll.find(Filters.eq("_id", "1")).first().get("z"));
        }
    }

    @Test
    void concurrentIncrementsLoseNothing() throws Exception {
        // Four threads doing 25 rounds each give 100 increments per field.
        int threads = 4;
        int each = 25;
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "upd_inc", doc(1, "k", "a", "n", 0, "m", 0));
            // One pool slot beyond the workers is left for the update that blocks and for the
            // final task.
            ExecutorService pool = Executors.newFixedThreadPool(threads + 1);
            List<Future<?>> done = new ArrayList<>();
            for (int t = 0; t < threads; t++) {
                done.add(pool.submit(() -> {
                    // Each worker uses its own client, so the updates arrive on separate
                    // connections.
                    try (MongoClient own = TestServer.scott()) {
                        MongoCollection<Document> c = own.getDatabase("scott").getCollection("upd_inc");
                        for (int i = 0; i < each; i++) {
                            // n is reached by _id and m by a filter, so both lookup paths are
                            // checked for lost updates.
                            c.updateOne(Filters.eq("_id", 1), Updates.inc("n", 1)); // by key
                            c.updateOne(Filters.eq("k", "a"), Updates.inc("m", 1)); // by filter
                        }
                    }
                    return null;
                }));
            }
            for (Future<?> f : done) {
                // Waits with a bound; a worker's failure is rethrown here as an
                // ExecutionException.
                f.get(2, TimeUnit.MINUTES);
            }
            // Both fields must reach exactly threads * each, that is 100; any lost increment would
            // leave one lower.
            assertEquals(doc(1, "k", "a", "n", threads * each, "m", threads * each), coll.find().first());
            // a client transaction holds the lock until it commits; the other client waits for it
            try (ClientSession session = client.startSession()) {
                session.startTransaction();
                coll.updateOne(session, Filters.eq("_id", 1), Updates.inc("n", 1));
                // The other client's update finds the same document through the filter k = "a".
                Future<?> other = pool.submit(() -> {
                    try (MongoClient own = TestServer.scott()) {
                        own.getDatabase("scott").getCollection("upd_inc").updateOne(Filters.eq("k", "a"), Updates.inc("n", 1));
                    }
                    return null;
                });
                // After 500 ms the other update is expected to be still blocked on the
                // transaction's lock.
                Thread.sleep(500);
                assertFalse(other.isDone());
                session.commitTransaction();
                // Once the commit releases the lock, the waiting update completes, so n ends at
                // 100 + 2.
                other.get(1, TimeUnit.MINUTES);
            }
            assertEquals(threads * each + 2, coll.find().first().get("n"));
            // a lone deleteOne by filter ends what its lock opened: another client may lock the key again
            coll.deleteOne(Filters.eq("k", "a"));
            pool.submit(() -> {
                try (MongoClient own = TestServer.scott()) {
                    // put re-creates _id 1 with only k, so incrementing the missing n yields 1.
                    put(own.getDatabase("scott"), "upd_inc", doc(1, "k", "a")).updateOne(Filters.eq("k", "a"), Updates.inc("n", 1));
                }
                return null;
            }).get(1, TimeUnit.MINUTES);
            // The final task has already finished, so shutdown leaves no running work behind.
            pool.shutdown();
            assertEquals(1, coll.find().first().get("n"));
        }
    }
}
