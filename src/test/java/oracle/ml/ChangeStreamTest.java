/*
 * Checks change-stream commands against the SQL text that StandInDriver recorded. enabled(true)
 * installs canned rows for the two catalog lookups, so that cs1 reads as having its change stream
 * enabled. Those answers are shared by all tests. Every test that sets them clears them again in a
 * finally block, and malformedResumeTokenIsRefused depends on them being absent. collection()
 * creates cs1 once before any test runs.
 */
package oracle.ml;

import static oracle.ml.AuthTest.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.changestream.ChangeStreamDocument;

import oracle.json.util.ByteArray;
import oracle.sql.json.OracleJsonFactory;
import oracle.sql.json.OracleJsonObject;
import standin.jdbc.StandInDriver;

/**
 * collMod, create's change-stream options and $changeStream cursors. The stand-in runs no SQL, so
 * each job is checked through the statements it sent; the lookups of an enabled change stream get
 * their rows from StandInDriver.answer.
 */
class ChangeStreamTest {

    /**
     * Runs once before the tests, so cs1 exists for every collMod and watch below.
     */
    @BeforeAll
    static void collection() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            client.getDatabase("scott").createCollection("cs1");
        }
    }

    /**
     * Each fragment only has to appear in some statement of the last batch, in any order. The
     * failure message lists every statement that was sent.
     */
    private static void assertSent(String... fragments) {
        List<String> sent = StandInDriver.lastStatements();
        for (String f : fragments) {
            assertTrue(sent.stream().anyMatch(s -> s.contains(f)), f + " not in " + sent);
        }
    }

    /**
     * Counts the recorded statements containing fragment. The watch test compares this count
     * before and after tryNext to show that a poll ran.
     */
    private static long count(String fragment) {
        return StandInDriver.lastStatements().stream().filter(s -> s.contains(fragment)).count();
    }

    /**
     * Like AuthTest.code, but returns the error message, for refusals checked by their text.
     */
    private static String error(MongoDatabase db, Document cmd) {
        return assertThrows(MongoCommandException.class, () -> db.runCommand(cmd)).getErrorMessage();
    }

    /** Answers the lookups as for cs1 with its change stream enabled, or no more. */
    private static void enabled(boolean on) {
        // Each table starts with a row of column names: ANNOTATION_NAME and ANNOTATION_VALUE, then
        // NOTIFICATION_VIEW. The rows after it describe cs1's change stream and its view. Passing
        // null removes the answer.
        StandInDriver.answer("all_annotations_usage", on ? new Object[][] {{"ANNOTATION_NAME", "ANNOTATION_VALUE"},
            {"changeStream", "CS1$CHANGE_STREAM"}, {"changeStreamPreAndPostImages", "false"}} : null);
        StandInDriver.answer("all_notification_directives",
                on ? new Object[][] {{"NOTIFICATION_VIEW"}, {"CS1$CHANGE_STREAM_VIEW"}} : null);
    }

    /**
     * Builds a collMod of cs1 that carries a single option.
     */
    private static Document collMod(String option, Object value) {
        return new Document("collMod", "cs1").append(option, value);
    }

    @Test
    void collModEnablesAndDisables() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // Retention 3 with unit "Hours" is expected in the directive's SQL as "retention 3
            // HOURS", with the unit upper-cased.
            db.runCommand(collMod("enableChangeStream", new Document("retention", 3).append("retentionUnit", "Hours")));
            // an annotation that is already there does not end the block before the directive
            assertSent("create directive \"SCOTT\".\"CS1$CHANGE_STREAM\"", "retention 3 HOURS", "-43557 then null;");

            // From here cs1 reads as enabled. A disable therefore drops the directive, and a
            // conflicting option is refused. The finally block clears the answers even when an
            // assertion fails.
            enabled(true);
            try {
                db.runCommand(collMod("disableChangeStream", true));
                assertSent("drop directive \"SCOTT\".\"CS1$CHANGE_STREAM\"");
                // an enabled change stream with other options is not changed
                assertTrue(error(db, collMod("changeStreamPreAndPostImages", new Document("enabled", true)))
                        .contains("do not match"));
            } finally {
                enabled(false);
            }

            // Retention must be a whole number above zero; both 0 and 1.5 get the same refusal.
            assertTrue(error(db, collMod("enableChangeStream", new Document("retention", 0))).contains("whole number"));
            assertTrue(error(db, collMod("enableChangeStream", new Document("retention", 1.5))).contains("whole number"));
            // An unknown unit is refused with a message that names the retentionUnit field.
            assertTrue(error(db, collMod("enableChangeStream", new Document("retention", 2).append("retentionUnit", "weeks")))
                    .contains("'retentionUnit'"));
            // Any key inside enableChangeStream other than the known ones is refused by name.
            assertTrue(error(db, collMod("enableChangeStream", new Document("keep", 2))).contains("Invalid option: keep"));
            // Enable and disable in the same collMod are refused together.
            assertTrue(error(db, collMod("enableChangeStream", new Document()).append("disableChangeStream", true))
                    .contains("only one"));
        }
    }

    @Test
    void previewOffRefusesThem() throws Exception {
        // A separate server with preview=false refuses change-stream collMods with 3005, and
        // refuses a create with pre- and post-images as not supported.
        UserTest.withServer("preview", "false", port -> {
            try (MongoClient scott = UserTest.client(port, "scott:tiger@", "&authMechanism=PLAIN&authSource=$external")) {
                MongoDatabase db = scott.getDatabase("scott");
                assertEquals(3005, code(db, collMod("enableChangeStream", new Document())));
                assertEquals(3005, code(db, collMod("disableChangeStream", true)));
                assertTrue(error(db, new Document("create", "cs3").append("changeStreamPreAndPostImages",
                        new Document("enabled", true))).contains("not supported"));
                // a preview key of the command itself allows it
                db.runCommand(collMod("enableChangeStream", new Document()).append("preview", true));
            }
        });
    }

    @Test
    void createWithPreAndPostImages() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            // One create both annotates cs2 with changeStreamPreAndPostImages 'true' and creates
            // its CS2$CHANGE_STREAM directive.
            client.getDatabase("scott").runCommand(new Document("create", "cs2")
                    .append("changeStreamPreAndPostImages", new Document("enabled", true)));
            assertSent("\"changeStreamPreAndPostImages\" 'true'", "create directive \"SCOTT\".\"CS2$CHANGE_STREAM\"");
        }
    }

    @Test
    void watchOpensACursorThatGetMorePolls() throws Exception {
        // The alias l makes this fragment match only queries on the view, which are the polls
        // counted below.
        String view = "from \"SCOTT\".\"CS1$CHANGE_STREAM_VIEW\" l";
        enabled(true);
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            MongoCollection<Document> coll = db.getCollection("cs1");
            long id;
            // Opening the cursor already sends a max(COMMIT_SCN) select, a query on the view, and
            // a lookup bound by directive name and owner.
            try (MongoChangeStreamCursor<ChangeStreamDocument<Document>> cursor = coll.watch().cursor()) {
                assertSent("select max(COMMIT_SCN) from \"SCOTT\".\"CS1$CHANGE_STREAM_VIEW\"", view,
                        "where directive_name = ? and owner = ?");
                long runs = count(view);
                // tryNext sends a getMore. The canned rows hold no changes, so it returns null,
                // but the view was queried again.
                assertNull(cursor.tryNext());
                assertTrue(count(view) > runs);
                // The id is kept so the test can show that getMore no longer finds the cursor
                // after close.
                id = cursor.getServerCursor().getId();
            }
            // killCursors ended it
            assertEquals(3006, code(db, new Document("getMore", id).append("collection", "cs1")));

            // an invalidate event's token: only startAfter may start after it
            OracleJsonFactory f = new OracleJsonFactory();
            // Builds a resume token by hand: a JSON object with scn 7, xcn 1 and invalid true,
            // written in OracleJsonFactory's binary form and hex-encoded into _data.
            OracleJsonObject obj = f.createObject();
            obj.put("scn", 7L);
            obj.put("xcn", 1L);
            obj.put("invalid", true);
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            f.createJsonBinaryGenerator(image).write(obj);
            BsonDocument token = new BsonDocument("_data", new BsonString(ByteArray.rawToHex(image.toByteArray())));
            // startAfter accepts the invalidate token, and the cursor opens and closes.
            // resumeAfter with the same token is refused.
            coll.watch().startAfter(token).cursor().close();
            assertTrue(assertThrows(MongoCommandException.class, () -> coll.watch().resumeAfter(token).cursor())
                    .getErrorMessage().contains("no longer available"));
        } finally {
            enabled(false);
        }
    }

    @Test
    void malformedResumeTokenIsRefused() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = client.getDatabase("scott").getCollection("cs1");
            // "zz" is not hex, so the token cannot be decoded at all.
            assertTrue(assertThrows(MongoCommandException.class,
                    () -> coll.watch().resumeAfter(new BsonDocument("_data", new BsonString("zz"))).cursor())
                    .getErrorMessage().contains("Invalid resume token"));
            // without the lookups' rows the change stream is not enabled
            assertTrue(assertThrows(MongoCommandException.class, () -> coll.watch().cursor())
                    .getErrorMessage().contains("not enabled"));
        }
    }
}
