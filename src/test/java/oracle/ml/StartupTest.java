package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bson.Document;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoDatabase;

class StartupTest {

    @Test
    void handshakeCommandsAnswer() throws Exception {
        try (MongoClient client = TestServer.client("", "")) {
            MongoDatabase admin = client.getDatabase("admin");
            assertEquals(1.0, admin.runCommand(new Document("ping", 1)).get("ok"));
            Document hello = admin.runCommand(new Document("hello", 1));
            assertEquals(true, hello.get("isWritablePrimary"));
            assertEquals("isdbgrid", hello.get("msg"));
            assertEquals(30, hello.get("logicalSessionTimeoutMinutes"));
            assertEquals(true, admin.runCommand(new Document("isMaster", 1)).get("ismaster"));
            assertEquals("7.0.0", admin.runCommand(new Document("buildInfo", 1)).get("version"));
        }
    }

    @Test
    void listCommandsGivesHelp() throws Exception {
        try (MongoClient client = TestServer.client("", "")) {
            Document commands = client.getDatabase("admin").runCommand(new Document("listCommands", 1))
                    .get("commands", Document.class);
            assertTrue(commands.get("ping", Document.class).getString("help").length() > 0);
        }
    }

    @Test
    void unknownCommandIsCommandNotFound() throws Exception {
        try (MongoClient client = TestServer.client("", "")) {
            MongoCommandException e = assertThrows(MongoCommandException.class,
                    () -> client.getDatabase("admin").runCommand(new Document("noSuchCommand", 1)));
            assertEquals(59, e.getErrorCode());
            assertEquals("CommandNotFound", e.getErrorCodeName());
        }
    }
}
