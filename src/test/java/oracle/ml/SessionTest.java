/*
 * Exercises the server's session and transaction commands through the MongoDB Java driver, against
 * the server that TestServer starts. The helper code() runs a command that must fail and returns
 * the server's error code, which the tests compare with fixed numbers. The first test sends the
 * raw session commands to admin. The second checks when commitTransaction, abortTransaction and
 * txnNumber are accepted, and starts a second server with txnTimeout set so that a transaction
 * outlives it. The third checks that a committed transaction keeps its update, upsert and delete,
 * while an aborted one leaves the collection as the commit left it.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.UUID;

import org.bson.BsonBinary;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.Updates;

class SessionTest {

    /**
     * Returns the code carried by the MongoCommandException that the command must raise; if the
     * command succeeds, assertThrows fails the test instead of returning.
     */
    private static int code(MongoDatabase db, Document cmd) {
        return assertThrows(MongoCommandException.class, () -> db.runCommand(cmd)).getErrorCode();
    }

    @Test
    void startAndEndSessions() throws Exception {
        try (MongoClient client = TestServer.client("", "")) {
            MongoDatabase db = client.getDatabase("admin");
            // The reply's id subdocument is what the later commands send back to name this
            // session.
            BsonDocument id = db.runCommand(new Document("startSession", 1), BsonDocument.class).getDocument("id");
            // Sixteen bytes is the size of a UUID held as binary.
            assertEquals(16, id.getBinary("id").getData().length);
            // The same one-element id list is sent to each command in turn, so refreshSessions and
            // killSessions still answer ok for an id that endSessions has already ended.
            for (String name : List.of("endSessions", "refreshSessions", "killSessions")) {
                // The expected value is the Double 1.0, because assertEquals on objects would not
                // treat an Integer 1 as equal to the reply's double ok.
                assertEquals(1.0, db.runCommand(new Document(name, List.of(id))).get("ok"));
            }
            // An id that is not binary is refused.
            assertEquals(3016, code(db, new Document("endSessions", List.of(new Document("id", "x")))));
            assertEquals(1.0, db.runCommand(new Document("killAllSessions", List.of())).get("ok"));
            // A pattern naming a uid is refused with its own code, while killAllSessions with an
            // empty list succeeds.
            assertEquals(3005, code(db, new Document("killAllSessionsByPattern",
                    List.of(new Document("uid", new BsonBinary(new byte[32]))))));
        }
    }

    @Test
    void transactionCommandRules() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // A fresh random UUID means no transaction has ever been started on this session id.
            BsonDocument lsid = new BsonDocument("id", new BsonBinary(UUID.randomUUID()));
            // Both ends are sent for transaction number 7, which was never started: commit is
            // refused with 3036, while abort still answers ok.
            for (String end : List.of("commitTransaction", "abortTransaction")) {
                Document cmd = new Document(end, 1).append("lsid", lsid).append("txnNumber", new BsonInt64(7))
                        .append("autocommit", false);
                if (end.startsWith("commit")) {
                    assertEquals(3036, code(client.getDatabase("admin"), cmd));
                } else {
                    assertEquals(1.0, client.getDatabase("admin").runCommand(cmd).get("ok"));
                }
            }
            // A txnNumber without autocommit:false would be a retryable write: refused.
            assertEquals(20, code(db, new Document("ping", 1).append("lsid", lsid)
                    .append("txnNumber", new BsonInt64(1))));
        }
        // A transaction that ran out of time is rolled back: its commit fails.
        UserTest.withServer("txnTimeout", "300", port -> {
            // Connects to the second server's port, logging in with PLAIN on $external like
            // TestServer.scott().
            try (MongoClient client = UserTest.client(port, "scott:tiger@", "&authMechanism=PLAIN&authSource=$external");
                    ClientSession session = client.startSession()) {
                // The collection is created outside the session before the transaction begins, so
                // only the upsert belongs to the transaction.
                client.getDatabase("scott").createCollection("txn_expired");
                MongoCollection<Document> coll = client.getDatabase("scott").getCollection("txn_expired");
                session.startTransaction();
                coll.updateOne(session, Filters.eq("_id", 2), Updates.set("v", 2), new UpdateOptions().upsert(true));
                // The test relies on this 1500 ms sleep outlasting the txnTimeout of "300" set on
                // this server.
                Thread.sleep(1500);
                MongoCommandException e = assertThrows(MongoCommandException.class, session::commitTransaction);
                assertEquals(3036, e.getErrorCode());
                // An empty list shows that the upsert of _id 2 was undone, not merely left
                // uncommitted.
                assertEquals(List.of(), UpdateTest.all(coll));
            }
        });
    }

    @Test
    void transactionCommitsOrAbortsUpdateAndDelete() throws Exception {
        // The session closes before the client, in reverse order of the resources.
        try (MongoClient client = TestServer.scott(); ClientSession session = client.startSession()) {
            // Seeds _id 1 with a 1 and _id 2 with a 2.
            MongoCollection<Document> coll = UpdateTest.put(client.getDatabase("scott"), "txn_dml",
                    UpdateTest.doc(1, "a", 1), UpdateTest.doc(2, "a", 2));
            // Expected state after the first commit: _id 1 raised to 10, _id 2 deleted, _id 3
            // upserted, in _id order as all() returns them.
            List<Document> committed = List.of(UpdateTest.doc(1, "a", 10), UpdateTest.doc(3, "a", 3));
            session.startTransaction();
            coll.updateOne(session, Filters.eq("_id", 1), Updates.set("a", 10));
            coll.updateOne(session, Filters.eq("_id", 3), Updates.set("a", 3), new UpdateOptions().upsert(true));
            coll.deleteOne(session, Filters.eq("_id", 2));
            session.commitTransaction();
            assertEquals(committed, UpdateTest.all(coll));
            session.startTransaction();
            coll.updateOne(session, Filters.eq("_id", 1), Updates.set("a", 11));
            // Inside this transaction, _id 4 is upserted and then deleteMany empties the
            // collection, so the abort must undo an update, an insert and a delete together.
            coll.updateOne(session, Filters.eq("_id", 4), Updates.set("a", 4), new UpdateOptions().upsert(true));
            coll.deleteMany(session, new Document());
            session.abortTransaction();
            assertEquals(committed, UpdateTest.all(coll));
        }
    }
}
