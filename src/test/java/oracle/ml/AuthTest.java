/*
 * Tests logins through the MongoDB Java driver. It covers anonymous and PLAIN logins on $external,
 * a wrong password, logout, getnonce, and a server started with authMode set to external. Each
 * test opens its own clients through TestServer or UserTest. Each one checks either the ok field
 * of a reply or the error code of a refused command. code is the shared helper for the second
 * kind, and ChangeStreamTest uses it too.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Base64;
import java.util.List;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

class AuthTest {

    /**
     * usersInfo succeeds only for a login with rights on the database, so its outcome tells an
     * allowed session from a refused one.
     */
    static final Document USERS_INFO = new Document("usersInfo", 1);

    /**
     * Runs cmd and requires it to throw MongoCommandException, then returns the server's error
     * code. A command that succeeds fails the test instead.
     */
    static int code(MongoDatabase db, Document cmd) {
        return assertThrows(MongoCommandException.class, () -> db.runCommand(cmd)).getErrorCode();
    }

    @Test
    void plainLoginOnExternalGivesThePermissions() throws Exception {
        try (MongoClient anonymous = TestServer.client("", "")) {
            // With no credentials the command is refused with 3052.
            assertEquals(3052, code(anonymous.getDatabase("scott"), USERS_INFO));
        }
        try (MongoClient scott = TestServer.scott()) {
            assertEquals(1.0, scott.getDatabase("scott").runCommand(USERS_INFO).get("ok"));
            // dbOwner of SCOTT only
            assertEquals(3052, code(scott.getDatabase("hr"), USERS_INFO));
        }
    }

    @Test
    void plainLoginWithWrongPasswordFails() throws Exception {
        try (MongoClient client = TestServer.client("scott:lion@", "&authMechanism=PLAIN&authSource=$external")) {
            // The wrong password shows up at the first command, when the connection is opened. The
            // driver wraps the server's refusal, 3051, as the cause of a MongoSecurityException.
            MongoSecurityException e = assertThrows(MongoSecurityException.class,
                    () -> client.getDatabase("scott").runCommand(new Document("ping", 1)));
            assertEquals(3051, ((MongoCommandException) e.getCause()).getErrorCode());
        }
    }

    @Test
    void logoutEndsTheLogin() throws Exception {
        // maxPoolSize=1 keeps every command on one connection, so the logout reaches the same
        // connection the later commands use.
        try (MongoClient scott = TestServer.client("scott:tiger@",
                "&authMechanism=PLAIN&authSource=$external&maxPoolSize=1")) {
            MongoDatabase db = scott.getDatabase("scott");
            // Authenticates the connection before the logout, so there is a login to end.
            db.runCommand(USERS_INFO);
            assertEquals(1.0, db.runCommand(new Document("logout", 1)).get("ok"));
            assertEquals(3052, code(db, USERS_INFO));
            // A second logout, on a connection that no longer has a login, fails with 3053.
            assertEquals(3053, code(db, new Document("logout", 1)));
        }
    }

    @Test
    void getnonceGivesRandomNonces() throws Exception {
        try (MongoClient client = TestServer.client("", "")) {
            MongoDatabase db = client.getDatabase("scott");
            String nonce = db.runCommand(new Document("getnonce", 1)).getString("nonce");
            // 24 bytes decoded from base64 is 32 characters of text. The next comparison checks
            // that two calls do not return the same nonce.
            assertEquals(24, Base64.getDecoder().decode(nonce).length);
            assertEquals(false, nonce.equals(db.runCommand(new Document("getnonce", 1)).getString("nonce")));
        }
    }

    @Test
    void externalModeRefusesStoredCredentials() throws Exception {
        // gus is stored in the database with a password. In external mode, SCRAM with those
        // credentials must fail while PLAIN on $external still works.
        UserTest.createUser("gus", "pw", List.of("userAdmin"));
        // withServer starts a separate server with authMode=external and passes its port to the
        // lambda.
        UserTest.withServer("authMode", "external", port -> {
            try (MongoClient scott = UserTest.client(port, "scott:tiger@", "&authMechanism=PLAIN&authSource=$external");
                 MongoClient scram = UserTest.client(port, "gus:pw@", "&authSource=scott&authMechanism=SCRAM-SHA-256")) {
                assertEquals(1.0, scott.getDatabase("scott").runCommand(USERS_INFO).get("ok"));
                assertThrows(MongoSecurityException.class, () -> scram.getDatabase("scott").runCommand(USERS_INFO));
            }
        });
    }
}
