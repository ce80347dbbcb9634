/*
 * Tests collection commands end to end through the driver. It covers create with and without a
 * $jsonSchema validator, creating, listing and dropping indexes, find filters, projections and
 * batching, and listDatabases. Each test uses its own collection names so their data does not mix.
 * indexed builds a shared two-index fixture, and UpdateTest.put and doc load documents. The cursor
 * tests follow one pattern: a small or zero batch size leaves a server cursor open, and its id
 * then feeds getMore or killCursors. Once the cursor is closed, or is asked for under another
 * collection, getMore fails with 3006.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ValidationOptions;

class CollectionTest {

    /**
     * Returns the server error code of a command that must fail; a success fails the test.
     */
    private static int code(MongoDatabase db, Document cmd) {
        return assertThrows(MongoCommandException.class, () -> db.runCommand(cmd)).getErrorCode();
    }

    /**
     * Returns the names in the order listIndexes gives them, and the tests compare that order
     * exactly.
     */
    private static List<String> indexNames(MongoCollection<Document> coll) {
        List<String> names = new ArrayList<>();
        coll.listIndexes().forEach(i -> names.add(i.getString("name")));
        return names;
    }

    /** A collection with the indexes a_1 and bc (unique on b ascending, c descending). */
    private static MongoCollection<Document> indexed(MongoDatabase db, String name) {
        MongoCollection<Document> coll = db.getCollection(name);
        // Both indexes are sent in one createIndexes. The first has no name, so it gets the
        // default a_1. Calling this again on the same collection re-adds indexes that were
        // dropped.
        coll.createIndexes(List.of(new IndexModel(Indexes.ascending("a")),
                new IndexModel(Indexes.compoundIndex(Indexes.ascending("b"), Indexes.descending("c")),
                        new IndexOptions().name("bc").unique(true))));
        return coll;
    }

    @Test
    void createCollectionOnceAndWithSchema() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // A second create of an existing collection is refused with 3024.
            db.createCollection("created");
            assertEquals(3024, code(db, new Document("create", "created")));
            // The schema requires a and allows int or long for it; createCollection accepts this
            // validator.
            Document schema = new Document("bsonType", "object").append("required", List.of("a"))
                    .append("properties", new Document("a", new Document("bsonType", List.of("int", "long"))));
            db.createCollection("validated", new CreateCollectionOptions()
                    .validationOptions(new ValidationOptions().validator(Filters.jsonSchema(schema))));
            // A javascript bsonType is refused with 5000. bad.append then replaces the validator,
            // because Document is a map, and a top-level bsonType list of string and date is
            // refused with 5001.
            Document bad = new Document("create", "unvalidated").append("validator", new Document("$jsonSchema",
                    new Document("properties", new Document("f", new Document("bsonType", "javascript")))));
            assertEquals(5000, code(db, bad));
            assertEquals(5001, code(db, bad.append("validator", new Document("$jsonSchema",
                    new Document("bsonType", List.of("string", "date"))))));
            // nothing was created
            db.createCollection("unvalidated");
        }
    }

    @Test
    void createIndexesThenListIndexes() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = indexed(client.getDatabase("scott"), "idx_list");
            List<Document> indexes = coll.listIndexes().into(new ArrayList<>());
            // The order is a_1, bc, then _id_, so indexes.get(1) is the unique compound index bc.
            assertEquals(List.of("a_1", "bc", "_id_"), indexNames(coll));
            assertEquals(new Document("b", 1).append("c", -1), indexes.get(1).get("key"));
            assertEquals(true, indexes.get(1).get("unique"));
            // creating an index of an existing name leaves it alone
            Document again = client.getDatabase("scott").runCommand(new Document("createIndexes", "idx_list")
                    .append("indexes", List.of(new Document("key", new Document("a", 1)).append("name", "a_1"))));
            // The same key under the same name adds nothing, so the count stays 3.
            assertEquals(3, again.get("numIndexesAfter"));
            // _id_ is there already; a key under a second name, or a name for a second key, conflicts
            MongoDatabase db = client.getDatabase("scott");
            assertEquals(3, db.runCommand(new Document("createIndexes", "idx_list").append("indexes",
                    List.of(new Document("key", new Document("_id", 1)).append("name", "_id_")))).get("numIndexesAfter"));
            // Key a:1 under a new name a is refused with 3157. The existing name a_1 for another
            // key x is refused with 3155. Neither changes the list.
            assertEquals(3157, code(db, new Document("createIndexes", "idx_list")
                    .append("indexes", List.of(new Document("key", new Document("a", 1)).append("name", "a")))));
            assertEquals(3155, code(db, new Document("createIndexes", "idx_list")
                    .append("indexes", List.of(new Document("key", new Document("x", 1)).append("name", "a_1")))));
            assertEquals(List.of("a_1", "bc", "_id_"), indexNames(coll));
            // A hashed key is refused with 4504.
            assertEquals(4504, code(client.getDatabase("scott"), new Document("createIndexes", "idx_list")
                    .append("indexes", List.of(new Document("key", new Document("h", "hashed")).append("name", "h")))));
        }
    }

    @Test
    void listIndexesCursorContinuedByGetMoreAndEndedByKillCursors() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            MongoCollection<Document> coll = indexed(db, "idx_cursor");
            long id;
            // With batchSize 1 the first batch holds only a_1, so the server cursor stays open and
            // has an id. The second next fetches bc through getMore.
            try (MongoCursor<Document> cursor = coll.listIndexes().batchSize(1).cursor()) {
                assertEquals("a_1", cursor.next().getString("name"));
                id = cursor.getServerCursor().getId();
                assertEquals("bc", cursor.next().getString("name"));
            }
            // closing the driver's cursor sent killCursors
            assertEquals(3006, code(db, new Document("getMore", id).append("collection", "idx_cursor")));

            // batch size 0: an empty first batch and a cursor left open
            Document first = db.runCommand(new Document("listIndexes", "idx_cursor")
                    .append("cursor", new Document("batchSize", 0)));
            assertEquals(List.of(), first.get("cursor", Document.class).getList("firstBatch", Document.class));
            // killCursors on the open cursor lists its id in cursorsKilled.
            id = first.get("cursor", Document.class).getLong("id");
            Document killed = db.runCommand(new Document("killCursors", "idx_cursor").append("cursors", List.of(id)));
            assertEquals(List.of(id), killed.get("cursorsKilled"));
        }
    }

    @Test
    void cursorsOfAClosedConnectionAreClosed() throws Exception {
        try (MongoClient anonymous = TestServer.client("", "")) {
            // a getMore without the permission leaves the cursor as it is
            MongoDatabase db = anonymous.getDatabase("scott");
            // 0L is replaced below by the id of a cursor that scott's connection opened.
            Document getMore = new Document("getMore", 0L).append("collection", "idx_closed");
            try (MongoClient client = TestServer.scott()) {
                indexed(client.getDatabase("scott"), "idx_closed");
                getMore.put("getMore", client.getDatabase("scott").runCommand(new Document("listIndexes", "idx_closed")
                        .append("cursor", new Document("batchSize", 1))).get("cursor", Document.class).getLong("id"));
                // The anonymous client is refused with 3052, and the cursor keeps going.
                assertEquals(3052, code(db, getMore));
            }
            // Closing scott's client may not close its cursors at once. The loop tries getMore up
            // to 50 times, 100 ms apart (about 5 s), until it gets 3006.
            int code = 0;
            for (int i = 0; i < 50 && code != 3006; i++) {
                Thread.sleep(100);
                code = code(db, getMore);
            }
            assertEquals(3006, code);
        }
    }

    @Test
    void dropIndexesByNameKeyAndAll() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = indexed(client.getDatabase("scott"), "idx_drop");
            // Drops by name, then by key spec; each call removes exactly one index.
            coll.dropIndex("a_1");
            assertEquals(List.of("bc", "_id_"), indexNames(coll));
            coll.dropIndex(Indexes.compoundIndex(Indexes.ascending("b"), Indexes.descending("c")));
            assertEquals(List.of("_id_"), indexNames(coll));
            // A name that is already dropped gives 3127, and _id_ cannot be dropped (3152).
            assertEquals(3127, assertThrows(MongoCommandException.class, () -> coll.dropIndex("a_1")).getErrorCode());
            assertEquals(3152, assertThrows(MongoCommandException.class, () -> coll.dropIndex("_id_")).getErrorCode());
            // Re-adds a_1 and bc, so that dropIndexes has something to remove and must leave only
            // _id_.
            indexed(client.getDatabase("scott"), "idx_drop");
            coll.dropIndexes();
            assertEquals(List.of("_id_"), indexNames(coll));
        }
    }

    @Test
    void findOfMissingCollectionAndMalformedFilter() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            MongoCollection<Document> coll = indexed(db, "find_empty");
            // A find on a collection that does not exist returns no documents instead of an error.
            assertFalse(db.getCollection("no_such").find().iterator().hasNext());
            MongoCommandException e = assertThrows(MongoCommandException.class,
                    () -> coll.find(new Document("a", new Document("$foo", 1))).first());
            assertTrue(e.getErrorMessage().contains("$foo"));
            // Mixing inclusion (a:1) and exclusion (b:0) in one projection is refused with 3074.
            assertEquals(3074, assertThrows(MongoCommandException.class,
                    () -> coll.find().projection(new Document("a", 1).append("b", 0)).first()).getErrorCode());
        }
    }

    /**
     * Sorting by _id keeps the comparisons independent of the stored order.
     */
    private static List<Object> ids(MongoCollection<Document> coll, Document filter) {
        List<Object> ids = new ArrayList<>();
        coll.find(filter).sort(new Document("_id", 1)).forEach(d -> ids.add(d.get("_id")));
        return ids;
    }

    @Test
    void findFiltersDocuments() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            // a is int 1, double 2.5 and long 3L, so comparisons cross number types. Document 3
            // has no s and an empty array t.
            MongoCollection<Document> coll = UpdateTest.put(client.getDatabase("scott"), "find_docs",
                    UpdateTest.doc(1, "a", 1, "s", "x", "t", List.of(1, 5), "o", new Document("p", 1)),
                    UpdateTest.doc(2, "a", 2.5, "s", "y", "t", List.of(7), "o", new Document("p", 2).append("q", 1)),
                    UpdateTest.doc(3, "a", 3L, "t", List.of()));
            // $gt 1 matches 2.5 and 3L. $in [1, 3] matches int 1 and long 3.
            assertEquals(List.of(2, 3), ids(coll, new Document("a", new Document("$gt", 1))));
            assertEquals(List.of(1, 3), ids(coll, new Document("a", new Document("$in", List.of(1, 3)))));
            assertEquals(List.of(3), ids(coll, new Document("s", new Document("$exists", false))));
            // t: 5 matches an array that contains 5. o: {p: 1} needs the whole embedded document,
            // so document 2 with its extra q does not match.
            assertEquals(List.of(1), ids(coll, new Document("t", 5)));
            assertEquals(List.of(1), ids(coll, new Document("o", new Document("p", 1))));
            assertEquals(List.of(2), ids(coll, new Document("o.q", 1)));
            assertEquals(List.of(1, 3), ids(coll, new Document("$or", List.of(new Document("s", "x"),
                    new Document("a", new Document("$gte", 3))))));
            // $ne "x" also matches document 3, which has no s.
            assertEquals(List.of(2, 3), ids(coll, new Document("s", new Document("$ne", "x"))));
            // regular expressions in $in and $nin, and $options beside one
            assertEquals(List.of(1), ids(coll, new Document("s", new Document("$in", List.of(Pattern.compile("^x"))))));
            assertEquals(List.of(1, 2), ids(coll, new Document("s", new Document("$in", List.of(Pattern.compile("^x"), "y")))));
            // $nin leaves only document 3: x-prefixed and y values are excluded, and a missing s
            // is not.
            assertEquals(List.of(3), ids(coll, new Document("s", new Document("$nin", List.of(Pattern.compile("^x"), "y")))));
            // The pattern ^Y with $options "i" matches the lower-case y.
            assertEquals(List.of(2), ids(coll, new Document("s", new Document("$regex", Pattern.compile("^Y"))
                    .append("$options", "i"))));
            // Sorted on a descending, the order is 3L, 2.5, 1. skip 1 and limit 1 leave document
            // 2, and the projection keeps _id beside s.
            List<Document> page = coll.find().sort(new Document("a", -1)).skip(1).limit(1)
                    .projection(new Document("s", 1)).into(new ArrayList<>());
            assertEquals(List.of(new Document("_id", 2).append("s", "y")), page);
            // A batch size below the result size leaves a cursor that getMore continues.
            assertEquals(3, coll.find().batchSize(1).into(new ArrayList<>()).size());
            // batch size 0 too, with an empty first batch; getMore without a batch size takes the rest
            MongoDatabase db = client.getDatabase("scott");
            // batchSize 0 returns an empty firstBatch and keeps the cursor open.
            Document cursor = db.runCommand(new Document("find", "find_docs").append("batchSize", 0)).get("cursor", Document.class);
            assertEquals(List.of(), cursor.getList("firstBatch", Document.class));
            cursor = db.runCommand(new Document("getMore", cursor.getLong("id")).append("collection", "find_docs"))
                    .get("cursor", Document.class);
            // Id 0 means the cursor is used up, and all 3 documents came in nextBatch.
            assertEquals(List.of(0L, 3), List.of(cursor.getLong("id"), cursor.getList("nextBatch", Document.class).size()));
            // but not as a cursor of another collection
            long id = db.runCommand(new Document("find", "find_docs").append("batchSize", 1))
                    .get("cursor", Document.class).getLong("id");
            // The cursor id is valid, but getMore under another collection name is refused with
            // 3006.
            assertEquals(3006, code(db, new Document("getMore", id).append("collection", "other")));
            // a batch stops before it passes 16 MB: three 7 MB documents come as two and one
            String big = "x".repeat(7 << 20);
            UpdateTest.put(db, "find_large", UpdateTest.doc(1, "s", big), UpdateTest.doc(2, "s", big), UpdateTest.doc(3, "s", big));
            cursor = db.runCommand(new Document("find", "find_large")).get("cursor", Document.class);
            assertEquals(2, cursor.getList("firstBatch", Document.class).size());
            cursor = db.runCommand(new Document("getMore", cursor.getLong("id")).append("collection", "find_large"))
                    .get("cursor", Document.class);
            assertEquals(List.of(0L, 1), List.of(cursor.getLong("id"), cursor.getList("nextBatch", Document.class).size()));
        }
    }

    @Test
    void listDatabasesShowsTheLoginsSchemas() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            // The login sees its own scott and admin but not hr.
            List<String> names = client.listDatabaseNames().into(new ArrayList<>());
            assertTrue(names.contains("scott"));
            assertTrue(names.contains("admin"));
            assertFalse(names.contains("hr"));
        }
        try (MongoClient anonymous = TestServer.client("", "")) {
            // Without a login, listDatabases is refused with 3052.
            assertEquals(3052, code(anonymous.getDatabase("admin"), new Document("listDatabases", 1)));
        }
    }
}
