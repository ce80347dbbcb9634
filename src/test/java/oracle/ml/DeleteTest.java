/*
 * Tests the delete command. It covers limit 1 against limit 0 through deleteOne and deleteMany,
 * deletes by _id with extra conditions, a collection that does not exist, limits other than 0 or
 * 1, and ordered and unordered batches with a failing entry. delete and del build raw commands.
 * put, doc and all come from UpdateTest and load a collection and read it back.
 */
package oracle.ml;

import static oracle.ml.UpdateTest.all;
import static oracle.ml.UpdateTest.doc;
import static oracle.ml.UpdateTest.put;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;

class DeleteTest {

    /**
     * Wraps the given entries in one delete command on coll, in order.
     */
    private static Document delete(String coll, Document... deletes) {
        return new Document("delete", coll).append("deletes", List.of(deletes));
    }

    /**
     * A null limit leaves the field out. Any other value is sent unchanged, including invalid
     * ones.
     */
    private static Document del(Document q, Object limit) {
        Document d = new Document("q", q);
        return limit == null ? d : d.append("limit", limit);
    }

    @Test
    void limitOneAndLimitZero() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = put(client.getDatabase("scott"), "del_limit",
                    doc(1, "a", 1), doc(2, "a", 1), doc(3, "a", 1), doc(4, "a", 2));
            // deleteOne sends limit 1, so only one of the three a:1 documents goes.
            assertEquals(1, coll.deleteOne(Filters.eq("a", 1)).getDeletedCount());
            assertEquals(2, coll.find(Filters.eq("a", 1)).into(new ArrayList<>()).size());
            assertEquals(2, coll.deleteMany(Filters.eq("a", 1)).getDeletedCount());
            assertEquals(List.of(doc(4, "a", 2)), all(coll));
            // an empty filter with limit 0 removes everything
            assertEquals(1, coll.deleteMany(new Document()).getDeletedCount());
            assertEquals(List.of(), all(coll));
        }
    }

    @Test
    void byIdAndNoMatch() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // One _id is int 1 and the other is the string "x", in the same collection.
            MongoCollection<Document> coll = put(db, "del_id", doc(1, "a", 1), doc("x", "a", 1));
            assertEquals(1, coll.deleteOne(Filters.eq("_id", "x")).getDeletedCount());
            // the key and the rest of the filter
            assertEquals(0, coll.deleteOne(new Document("_id", 1).append("a", 2)).getDeletedCount());
            // The _id matches but a does not, so nothing is removed.
            assertEquals(0, coll.deleteMany(new Document("_id", 1).append("a", 2)).getDeletedCount());
            // A filter that matches nothing deletes 0 without error.
            assertEquals(0, coll.deleteMany(Filters.eq("a", 5)).getDeletedCount());
            assertEquals(List.of(doc(1, "a", 1)), all(coll));
            // a collection that does not exist
            assertEquals(0, db.runCommand(delete("del_none", del(new Document(), 0))).get("n"));
        }
    }

    @Test
    void limitMustBeZeroOrOne() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            MongoCollection<Document> coll = put(db, "del_args", doc(1, "a", 1), doc(2, "a", 2));
            // A missing limit and limit 2 are each invalid and make the whole command throw.
            for (Object limit : new Object[] {null, 2}) {
                // the first delete goes back with the command
                assertThrows(MongoCommandException.class, () -> db.runCommand(delete("del_args",
                        del(new Document("a", 1), 0), del(new Document("a", 2), limit))));
            }
            // Both documents are still there after the two refused commands.
            assertEquals(2, all(coll).size());
        }
    }

    @Test
    void severalDeletesWithAFailingOne() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            MongoCollection<Document> coll = put(db, "del_batch", doc(1, "a", 1), doc(2, "a", 2), doc(3, "a", 3));
            // $bad is an unknown operator, so this entry fails as a write error inside the reply,
            // not as a command error.
            Document bad = del(new Document("a", new Document("$bad", 1)), 0);
            // ordered (the default): the batch stops at the failing delete
            Document reply = db.runCommand(delete("del_batch", del(new Document("a", 1), 1), bad,
                    del(new Document("_id", 3), 0)));
            // n is 1 and the error is at index 1. The third delete never ran, so documents 2 and 3
            // remain.
            assertEquals(1, reply.get("n"));
            assertEquals(1, ((Document) ((List<?>) reply.get("writeErrors")).get(0)).get("index"));
            assertEquals(List.of(doc(2, "a", 2), doc(3, "a", 3)), all(coll));
            // unordered: it goes on after it
            reply = db.runCommand(delete("del_batch", del(new Document("a", 2), 1), bad,
                    del(new Document("_id", 3), 0)).append("ordered", false));
            // Unordered, the deletes at indexes 0 and 2 both run, so n is 2, the one error is
            // still at index 1, and the collection ends empty.
            assertEquals(2, reply.get("n"));
            List<?> errors = (List<?>) reply.get("writeErrors");
            assertEquals(1, errors.size());
            assertEquals(1, ((Document) errors.get(0)).get("index"));
            assertEquals(List.of(), all(coll));
        }
    }
}
