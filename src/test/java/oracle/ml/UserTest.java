/*
 * Tests the server's user-management commands through the MongoDB Java driver: creating, listing,
 * updating, granting, revoking and dropping users, and logging in with SCRAM-SHA-256, SCRAM-SHA-1,
 * PLAIN and the nonce-based authenticate command. Most tests set up users by running commands as
 * scott on database scott, then log in as the new user to check what the stored credentials and
 * roles allow. Refusals are checked by the numeric error code that AuthTest.code returns. Each
 * test creates users under names that no other test here uses. withServer runs a body against a
 * separately started server whose configuration differs in one key.
 */
package oracle.ml;

import static oracle.ml.AuthTest.USERS_INFO;
import static oracle.ml.AuthTest.code;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.MongoWriteException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.UpdateOptions;

class UserTest {

    /**
     * Receives the port of the server that withServer started; it may throw, so test bodies can
     * use driver calls and assertions without wrapping them.
     */
    interface OnPort {
        void run(int port) throws Exception;
    }

    /** Runs the body with a second server whose settings differ in one key. */
    static void withServer(String key, String value, OnPort body) throws Exception {
        // Starts from the shared configuration file, read relative to the working directory, so
        // only the one overridden key differs from the usual server.
        Properties props = new Properties();
        try (InputStream in = new FileInputStream("conf/server.properties")) {
            props.load(in);
        }
        // Port 0 is passed to the server, and the body gets whatever port start() returns rather
        // than a fixed number.
        props.setProperty("port", "0");
        props.setProperty(key, value);
        MongoServer server = new MongoServer(new MongoConfiguration(props));
        try {
            body.run(server.start());
        } finally {
            // Runs in finally, so a failed assertion in the body still stops the extra server.
            server.stop();
        }
    }

    static MongoClient client(int port, String user, String options) {
        return MongoClients.create("mongodb://" + user + "localhost:" + port + "/?retryWrites=false" + options);
    }

    /** The error code of a command run on database scott as scott. */
    static int scottCode(Document cmd) throws Exception {
        try (MongoClient scott = TestServer.scott()) {
            return code(scott.getDatabase("scott"), cmd);
        }
    }

    /** Runs a command on database scott as scott. */
    static Document asScott(Document cmd) throws Exception {
        try (MongoClient scott = TestServer.scott()) {
            return scott.getDatabase("scott").runCommand(cmd);
        }
    }

    static void createUser(String name, String pwd, Object roles) throws Exception {
        // roles may be a list of role names, role documents or both; the reply is discarded, so a
        // refused createUser shows up only as the exception the driver throws.
        asScott(new Document("createUser", name).append("pwd", pwd).append("roles", roles));
    }

    /** usersInfo on scott, run by the user logged in there with the mechanism. */
    static Document usersInfoAs(String user, String pwd, String mechanism) throws Exception {
        // The driver logs in when the first command runs, so a wrong password surfaces here as a
        // MongoSecurityException thrown by runCommand.
        try (MongoClient client = TestServer.client(user + ":" + pwd + "@", "&authSource=scott&authMechanism=" + mechanism)) {
            return client.getDatabase("scott").runCommand(USERS_INFO);
        }
    }

    static String md5(String s) throws Exception {
        // Lowercase hex of the MD5 digest of the UTF-8 bytes; the tests build MONGODB-CR values
        // with it, such as md5("ann:mongo:secret") for the stored digest.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void createdUserLogsInWithEachMechanism() throws Exception {
        // "userAdmin" is given by name only, while read carries an explicit db of scott.
        createUser("ann", "secret", List.of("userAdmin", new Document("role", "read").append("db", "scott")));
        assertEquals(1.0, usersInfoAs("ann", "secret", "SCRAM-SHA-256").get("ok"));
        assertEquals(1.0, usersInfoAs("ann", "secret", "SCRAM-SHA-1").get("ok"));
        assertThrows(MongoSecurityException.class, () -> usersInfoAs("ann", "wrong", "SCRAM-SHA-256"));
        assertThrows(MongoSecurityException.class, () -> usersInfoAs("ann", "wrong", "SCRAM-SHA-1"));
        // PLAIN on the user's own database checks the stored SCRAM-SHA-1 credential
        assertEquals(1.0, usersInfoAs("ann", "secret", "PLAIN").get("ok"));
        MongoSecurityException e = assertThrows(MongoSecurityException.class, () -> usersInfoAs("ann", "wrong", "PLAIN"));
        // The driver wraps the server's refusal, so the command error and its code are read from
        // the cause.
        assertEquals(3051, ((MongoCommandException) e.getCause()).getErrorCode());
        // No credentials are given, and maxPoolSize=1 keeps every command on one connection, so
        // the authenticate below applies to the connection that then runs usersInfo.
        try (MongoClient client = TestServer.client("", "&maxPoolSize=1")) {
            MongoDatabase db = client.getDatabase("scott");
            String nonce = db.runCommand(new Document("getnonce", 1)).getString("nonce");
            // key = md5(nonce + user + md5(user:mongo:password)); this first key is built from the
            // wrong password.
            Document auth = new Document("authenticate", 1).append("user", "ann").append("nonce", nonce)
                    .append("key", md5(nonce + "ann" + md5("ann:mongo:wrong")));
            assertEquals(3051, code(db, auth));
            auth.put("key", md5(nonce + "ann" + md5("ann:mongo:secret")));
            assertEquals(1.0, db.runCommand(auth).get("ok"));
            assertEquals(1.0, db.runCommand(USERS_INFO).get("ok"));
            // the same triple again, or with a nonce of the client's own, is refused
            assertEquals(3051, code(db, auth));
            // append replaces the existing nonce and key, giving a nonce the server never issued,
            // with a key that matches it correctly.
            auth.append("nonce", "abc").append("key", md5("abcann" + md5("ann:mongo:secret")));
            assertEquals(3051, code(db, auth));
        }
        // a second user of that name, and roles of a database scott may not grant in
        assertEquals(3054, scottCode(new Document("createUser", "ann").append("pwd", "x").append("roles", List.of())));
        assertEquals(3052, scottCode(new Document("createUser", "amy")
                .append("pwd", "x").append("roles", List.of(new Document("role", "read").append("db", "hr")))));
    }

    /**
     * Takes the first user in the reply; get(0) throws if no user of that name exists.
     */
    static Document creds(String user) throws Exception {
        return asScott(new Document("usersInfo", user).append("showCredentials", true))
                .getList("users", Document.class).get(0).get("credentials", Document.class);
    }

    @Test
    void passwordDigestedByDefaultButForTheLegacyShell() throws Exception {
        // One pooled connection, so the hello that declares client metadata and the createUser
        // after it both run on the same connection.
        try (MongoClient scott = TestServer.client("scott:tiger@", "&authMechanism=PLAIN&authSource=$external&maxPoolSize=1")) {
            MongoDatabase db = scott.getDatabase("scott");
            // Each row holds the driver name, the driver version and the user to create after a
            // hello that reports them.
            for (String[] c : new String[][] {{"x", "2.19.0", "hal"}, {"MongoDB Internal Client", "3.6.8", "hil"}}) {
                db.runCommand(new Document("hello", 1).append("client",
                        new Document("driver", new Document("name", c[0]).append("version", c[1]))));
                db.runCommand(new Document("createUser", c[2]).append("pwd", "pw").append("roles", List.of()));
            }
        }
        // After the first hello, the stored MONGODB-CR value is the digest of "hal:mongo:pw".
        assertEquals(md5("hal:mongo:pw"), creds("hal").getString("MONGODB-CR"));
        // After a hello that names "MongoDB Internal Client" 3.6.8, the pwd is stored unchanged as
        // the MONGODB-CR value.
        assertEquals("pw", creds("hil").getString("MONGODB-CR"));
    }

    @Test
    void builtInRoleContents() throws Exception {
        createUser("ada", "pw", List.of("dbAdmin"));
        createUser("rex", "pw", List.of("readWrite"));
        // root is not recorded per database: only the DBA login holds it
        createUser("rob", "pw", List.of("root"));
        try (MongoClient ada = TestServer.client("ada:pw@", "&authSource=scott");
             MongoClient rex = TestServer.client("rex:pw@", "&authSource=scott");
             MongoClient rob = TestServer.client("rob:pw@", "&authSource=scott")) {
            MongoDatabase db = ada.getDatabase("scott");
            // dbAdmin may create an index; the count of two is the _id index plus a_1.
            db.getCollection("roles_c").createIndex(new Document("a", 1));
            assertEquals(2, db.getCollection("roles_c").listIndexes().into(new ArrayList<>()).size());
            // dbAdmin may not read documents; expects code 3052.
            assertEquals(3052, code(db, new Document("find", "roles_c")));
            // readWrite passes the authorization check for dropSearchIndex, so the command fails
            // only on its missing name field.
            assertEquals("BSON field 'dropSearchIndex.name' is missing but a required field", assertThrows(
                    MongoCommandException.class, () -> rex.getDatabase("scott").runCommand(
                            new Document("dropSearchIndex", "roles_c"))).getErrorMessage());
            // The user given root on scott still cannot read database hr.
            assertEquals(3052, code(rob.getDatabase("hr"), new Document("find", "c")));
        }
    }

    @Test
    void usersInfoForms() throws Exception {
        createUser("ben", "pw", List.of("read"));
        createUser("bea", "pw", List.of());
        Document one = asScott(new Document("usersInfo", "ben"));
        assertEquals(1, one.getInteger("n"));
        Document user = one.getList("users", Document.class).get(0);
        assertEquals("ben", user.getString("user"));
        assertEquals("scott", user.getString("db"));
        // Names that do not exist are skipped: three are asked for and two are counted.
        assertEquals(2, asScott(new Document("usersInfo", List.of("ben", "bea", "nobody"))).getInteger("n"));
        Document full = asScott(new Document("usersInfo", new Document("user", "ben").append("db", "scott"))
                .append("showCredentials", true).append("showPrivileges", true))
                .getList("users", Document.class).get(0);
        Document creds = full.get("credentials", Document.class);
        // showCredentials exposes the MONGODB-CR digest and the iteration counts of both SCRAM
        // credentials.
        assertEquals(md5("ben:mongo:pw"), creds.getString("MONGODB-CR"));
        assertEquals(15000, creds.get("SCRAM-SHA-256", Document.class).getInteger("iterationCount"));
        assertEquals(10000, creds.get("SCRAM-SHA-1", Document.class).getInteger("iterationCount"));
        // A role given by name alone is stored with the user's database.
        assertEquals(List.of(new Document("role", "read").append("db", "scott")), full.getList("roles", Document.class));
        // At least the two users made here; other tests can add more users to scott.
        assertTrue(asScott(USERS_INFO).getInteger("n") >= 2);
    }

    static List<Document> roles(String user) throws Exception {
        return asScott(new Document("usersInfo", user).append("showPrivileges", true))
                .getList("users", Document.class).get(0).getList("roles", Document.class);
    }

    @Test
    void userStoreIsNoClientCollection() throws Exception {
        createUser("gil", "pw", List.of("read"));
        try (MongoClient scott = TestServer.scott()) {
            MongoCollection<Document> users = scott.getDatabase("scott").getCollection("system.users");
            // The collection named system.users reads as empty even though gil now exists.
            assertNull(users.find().first());
            // An upsert into it is refused with write error code 3052.
            assertEquals(3052, assertThrows(MongoWriteException.class, () -> users.updateOne(new Document("_id", "x"),
                    new Document("$set", new Document("a", 1)), new UpdateOptions().upsert(true))).getCode());
        }
    }

    @Test
    void updateUserChangesPasswordAndRoles() throws Exception {
        createUser("cal", "old", List.of("read"));
        // The roles list replaces the old one, so read is gone and only userAdmin remains.
        asScott(new Document("updateUser", "cal").append("pwd", "new").append("roles", List.of("userAdmin")));
        assertThrows(MongoSecurityException.class, () -> usersInfoAs("cal", "old", "SCRAM-SHA-256"));
        assertEquals(1.0, usersInfoAs("cal", "new", "SCRAM-SHA-256").get("ok"));
        assertEquals(List.of(new Document("role", "userAdmin").append("db", "scott")), roles("cal"));
        // mechanisms alone keep only those credentials
        asScott(new Document("updateUser", "cal").append("mechanisms", List.of("SCRAM-SHA-1")));
        assertThrows(MongoSecurityException.class, () -> usersInfoAs("cal", "new", "SCRAM-SHA-256"));
        // and only of those it has
        assertEquals(3015, scottCode(new Document("updateUser", "cal").append("mechanisms", List.of("SCRAM-SHA-256"))));
        assertEquals(1.0, usersInfoAs("cal", "new", "SCRAM-SHA-1").get("ok"));
        // hello names the mechanisms the user has, so the driver's default picks one of them
        try (MongoClient client = TestServer.client("", "")) {
            MongoDatabase admin = client.getDatabase("admin");
            // saslSupportedMechs takes "db.user" and answers with the mechanisms that user has
            // credentials for.
            assertEquals(List.of("SCRAM-SHA-1"), admin.runCommand(new Document("hello", 1)
                    .append("saslSupportedMechs", "scott.cal")).get("saslSupportedMechs"));
            // An unknown user, a name without a database, and an unknown database all leave the
            // field out of the reply.
            for (String unknown : List.of("scott.nobody", "cal", "nodb.cal")) {
                assertNull(admin.runCommand(new Document("hello", 1).append("saslSupportedMechs", unknown)).get("saslSupportedMechs"));
            }
        }
        // No authMechanism is given, so the driver picks one from the hello answer, and only
        // SCRAM-SHA-1 is offered.
        try (MongoClient cal = TestServer.client("cal:new@", "&authSource=scott")) {
            assertEquals(1.0, cal.getDatabase("scott").runCommand(USERS_INFO).get("ok"));
        }
    }

    @Test
    void grantAndRevokeRoles() throws Exception {
        createUser("dan", "pw", List.of("read"));
        asScott(new Document("grantRolesToUser", "dan").append("roles", List.of("userAdmin", "readWrite", "read")));
        // read was already held, so granting it again adds nothing: three distinct roles.
        assertEquals(3, roles("dan").size());
        // a revoke counts on the connections already logged in
        try (MongoClient dan = TestServer.client("dan:pw@", "&authSource=scott&authMechanism=SCRAM-SHA-256&maxPoolSize=1")) {
            MongoDatabase db = dan.getDatabase("scott");
            assertEquals(1.0, db.runCommand(USERS_INFO).get("ok"));
            // Succeeds while readWrite is still granted.
            db.getCollection("c").updateOne(new Document("_id", 1), new Document("$set", new Document("a", 1)),
                    new UpdateOptions().upsert(true));
            asScott(new Document("revokeRolesFromUser", "dan").append("roles", List.of("userAdmin", "readWrite")));
            assertEquals(List.of(new Document("role", "read").append("db", "scott")), roles("dan"));
            // After the revoke, the same connection loses usersInfo without logging in again.
            assertEquals(3052, code(db, USERS_INFO));
            // the refusal names the action
            Document q = new Document("q", new Document());
            // append changes q in place and returns it, so the update statement is q with its u
            // added.
            assertTrue(assertThrows(MongoCommandException.class, () -> db.runCommand(new Document("update", "c").append("updates",
                    List.of(q.append("u", new Document("$set", new Document("a", 1))))))).getErrorMessage().startsWith("not authorized to update"));
            // limit 0 asks to delete every matching document.
            assertTrue(assertThrows(MongoCommandException.class, () -> db.runCommand(new Document("delete", "c").append("deletes",
                    List.of(new Document("q", new Document()).append("limit", 0))))).getErrorMessage().startsWith("not authorized to remove"));
        }
    }

    @Test
    void dropUserAndDropAllUsers() throws Exception {
        createUser("eve", "pw", List.of());
        createUser("eli", "pw", List.of());
        asScott(new Document("dropUser", "eve"));
        assertEquals(0, asScott(new Document("usersInfo", "eve")).getInteger("n"));
        assertThrows(MongoSecurityException.class, () -> usersInfoAs("eve", "pw", "SCRAM-SHA-256"));
        // Dropping a user that is already gone gives code 3055.
        assertEquals(3055, scottCode(new Document("dropUser", "eve")));
        try (MongoClient scott = TestServer.scott()) {
            MongoDatabase hr = scott.getDatabase("hr");
            // scott may not drop the users of database hr.
            assertEquals(3052, code(hr, new Document("dropAllUsersFromDatabase", 1)));
            // This removes every user on scott, including those made by other tests.
            scott.getDatabase("scott").runCommand(new Document("dropAllUsersFromDatabase", 1));
            assertEquals(0, scott.getDatabase("scott").runCommand(USERS_INFO).getInteger("n"));
        }
    }

    @Test
    void invalidateUserCacheAndRoleCommands() throws Exception {
        assertEquals(1.0, asScott(new Document("invalidateUserCache", 1)).get("ok"));
        try (MongoClient anonymous = TestServer.client("", "")) {
            // A client with no login is refused.
            assertEquals(3052, code(anonymous.getDatabase("scott"), new Document("invalidateUserCache", 1)));
        }
        // createRole is refused with code 3005 even for scott.
        assertEquals(3005, scottCode(new Document("createRole", "r")));
    }

    @Test
    void userManagementOff() throws Exception {
        withServer("userManagement", "false", port -> {
            try (MongoClient scott = client(port, "scott:tiger@", "&authMechanism=PLAIN&authSource=$external")) {
                // With userManagement off, createUser is refused with code 3026 even for scott.
                assertEquals(3026, code(scott.getDatabase("scott"),
                        new Document("createUser", "fay").append("pwd", "pw").append("roles", List.of())));
            }
        });
    }
}
