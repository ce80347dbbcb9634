/*
 * Tests search-index commands and the $search and $vectorSearch stages by the SQL that
 * StandInDriver recorded. collections() creates the native collection semp through the server. It
 * creates sblob straight through SODA over JDBC, with a BLOB content column. Every refusal on
 * sblob shows that search indexes need a native collection. assertSent runs an action and matches
 * the statements it sent last, in order, against the given fragments.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import oracle.soda.OracleDatabase;
import oracle.soda.rdbms.OracleRDBMSClient;
import standin.jdbc.StandInDriver;

/**
 * createSearchIndexes, dropSearchIndex and the search stages of aggregate: the stand-in runs no
 * SQL, so each job is checked through the statements it sent.
 */
class SearchIndexTest {

    /**
     * Runs once before the tests, so semp and sblob exist for each of them.
     */
    @BeforeAll
    static void collections() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            client.getDatabase("scott").createCollection("semp");
        }
        // A collection made by another SODA client, whose content column is not JSON: not native.
        try (Connection c = DriverManager.getConnection("jdbc:standin:conf/standin-accounts.properties;version=23.4",
                "scott", "tiger")) {
            // Creates sblob through SODA directly over the JDBC connection, so it bypasses the
            // server's create.
            OracleDatabase db = new OracleRDBMSClient().getDatabase(c);
            db.admin().createCollection("sblob", db.createDocumentFromString("{\"contentColumn\": {\"sqlType\": \"BLOB\"}}"));
        }
    }

    /** The last statements sent by the action, each holding its fragment in turn. */
    private static void assertSent(Runnable action, String... fragments) {
        // Runs the action first, then takes as many trailing statements as there are fragments.
        // Fragment i must be in the i-th of them, so order matters and earlier statements are
        // ignored.
        action.run();
        List<String> sent = StandInDriver.lastStatements();
        List<String> last = sent.subList(sent.size() - fragments.length, sent.size());
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(last.get(i).contains(fragments[i]), fragments[i] + " not in " + last);
        }
    }

    private static Document create(MongoDatabase db, String coll, String spec) {
        // Parses one index spec from the relaxed notation used below, with unquoted keys and
        // single quotes.
        return db.runCommand(new Document("createSearchIndexes", coll).append("indexes", List.of(Document.parse(spec))));
    }

    private static String refusal(Runnable action) {
        // Returns the error message of a refusal that the action must raise.
        return assertThrows(MongoCommandException.class, action::run).getErrorMessage();
    }

    @Test
    void createTextIndex() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // A text index is created between creating and dropping a preference. The index is
            // named collection$name on the DATA column, and the double space before parameters
            // must match exactly.
            assertSent(() -> assertEquals(1.0, create(db, "semp", "{name: 't', definition: {mappings: {dynamic: true}}}")
                    .get("ok")),
                    "CTX_DDL.CREATE_PREFERENCE(", "CREATE SEARCH INDEX \"semp$t\" ON \"SEMP\"(\"DATA\") FOR JSON  parameters",
                    "CTX_DDL.DROP_PREFERENCE(");
            // without a name the index is called "default"
            assertSent(() -> create(db, "semp", "{definition: {mappings: {dynamic: true}}}"),
                    "CTX_DDL.CREATE_PREFERENCE(", "CREATE SEARCH INDEX \"semp$default\"", "CTX_DDL.DROP_PREFERENCE(");
        }
    }

    @Test
    void createVectorIndex() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // The two vector fields share one preference, and the index is a hybrid vector index
            // on DATA.
            assertSent(() -> create(db, "semp", "{name: 'v', type: 'vectorSearch', definition: {fields: ["
                    + "{type: 'vector', path: 'a.b', similarity: 'cosine'}, {type: 'vector', path: 'c'}]}}"),
                    "DBMS_VECTOR_CHAIN.CREATE_PREFERENCE('\"", "CREATE HYBRID VECTOR INDEX \"semp$v\" ON \"SEMP\"(DATA) "
                    + "PARAMETERS('VECTORIZER \"", "DBMS_VECTOR_CHAIN.DROP_PREFERENCE('\"");
        }
    }

    @Test
    void createRefusals() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // A type of text is refused; only the default search index and vectorSearch are
            // accepted here.
            assertEquals("Invalid value for field 'type': text", refusal(() -> create(db, "semp",
                    "{name: 'x', type: 'text', definition: {}}")));
            // A vector field with no path is refused as a missing required field.
            assertEquals("BSON field 'createSearchIndexes.path' is missing but a required field", refusal(() -> create(db,
                    "semp", "{type: 'vectorSearch', definition: {fields: [{type: 'vector'}]}}")));
            // Two vector fields with different similarities are refused.
            assertEquals("All vector fields of an index must use the same similarity", refusal(() -> create(db, "semp",
                    "{type: 'vectorSearch', definition: {fields: [{type: 'vector', path: 'a', similarity: 'cosine'},"
                    + " {type: 'vector', path: 'b', similarity: 'euclidean'}]}}")));
            // A search index on sblob is refused because its content is not native.
            assertEquals("Search indexes are supported only on native collections", refusal(() -> create(db, "sblob",
                    "{definition: {mappings: {dynamic: true}}}")));
        }
    }

    @Test
    void dropSearchIndex() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoDatabase db = client.getDatabase("scott");
            // The stand-in's text-index catalog answers no rows, so the index is not found there.
            assertSent(() -> assertEquals("index not found with name [semp$t]",
                    refusal(() -> db.getCollection("semp").dropSearchIndex("t"))),
                    "select idx_id from ctx_user_indexes where idx_table = 'SEMP' and idx_name = 'semp$t'");
            // dropSearchIndex without a name is refused as a missing required field.
            assertEquals("BSON field 'dropSearchIndex.name' is missing but a required field",
                    refusal(() -> db.runCommand(new Document("dropSearchIndex", "semp"))));
            assertEquals("Search indexes are supported only on native collections",
                    refusal(() -> db.getCollection("sblob").dropSearchIndex("t")));
        }
    }

    @Test
    void searchStages() throws Exception {
        try (MongoClient client = TestServer.scott()) {
            MongoCollection<Document> coll = client.getDatabase("scott").getCollection("semp");
            // the listed name drops the collection's prefix (semp$), which is bound
            assertSent(() -> coll.listSearchIndexes().name("t").into(new ArrayList<>()),
                    "'name' value replace(idx_name, ?, ''),\n    'status' value 'READY',\n    'queryable' value true}\n"
                    + "  from ctx_user_indexes\n  where idx_table = 'SEMP' and idx_name = 'semp$t'");
            // the most relevant documents come first
            assertSent(() -> coll.aggregate(List.of(Document.parse("{$search: {text: {query: 'a b', path: 'p'}}}")))
                    .into(new ArrayList<>()), "where json_textcontains(\"DATA\", '$.\"p\"' , ?, 1) order by score(1) desc");
            // $vectorSearch is answered with a single call to dbms_hybrid_vector.search.
            assertSent(() -> coll.aggregate(List.of(Document.parse(
                    "{$vectorSearch: {index: 'v', path: 'a', queryVector: [1, 2], numCandidates: 10, limit: 5}}")))
                    .into(new ArrayList<>()), "select dbms_hybrid_vector.search(");
        }
    }
}
