/*
 * Checks the server's answers at connection start and on the wire: the handshake commands, help
 * text from listCommands, an OP_MSG built by hand with a trailing CRC-32C checksum, an
 * unacknowledged write, and an unknown command. Most tests go through the MongoDB driver.
 * opMsgWithChecksumFlag instead writes raw bytes to a socket on TestServer.port() and parses the
 * reply header itself.
 */
package oracle.ml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32C;

import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.Document;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoCommandException;
import com.mongodb.WriteConcern;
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
            // Driver server discovery reads a hello msg of "isdbgrid" as a mongos router.
            assertEquals("isdbgrid", hello.get("msg"));
            // Drivers use sessions only when hello reports logicalSessionTimeoutMinutes.
            assertEquals(30, hello.get("logicalSessionTimeoutMinutes"));
            // The legacy isMaster command answers with the lower-case ismaster field.
            assertEquals(true, admin.runCommand(new Document("isMaster", 1)).get("ismaster"));
            assertEquals("7.0.0", admin.runCommand(new Document("buildInfo", 1)).get("version"));
        }
    }

    @Test
    void listCommandsGivesHelp() throws Exception {
        try (MongoClient client = TestServer.client("", "")) {
            Document commands = client.getDatabase("admin").runCommand(new Document("listCommands", 1))
                    .get("commands", Document.class);
            // Each command entry in listCommands carries a help string, checked here to be
            // non-empty.
            assertTrue(commands.get("ping", Document.class).getString("help").length() > 0);
            assertTrue(commands.get("createUser", Document.class).getString("help").length() > 0);
        }
    }

    /**
     * An OP_MSG whose flags announce a checksum: the four bytes at its end are not a section.
     */
    @Test
    void opMsgWithChecksumFlag() throws Exception {
        // Encodes {ping: 1, $db: "admin"} as raw BSON; OP_MSG names the target database inside the
        // body with $db.
        BasicOutputBuffer doc = new BasicOutputBuffer();
        new BsonDocumentCodec().encode(new BsonBinaryWriter(doc),
                new BsonDocument("ping", new BsonInt32(1)).append("$db", new BsonString("admin")),
                EncoderContext.builder().build());
        byte[] body = doc.toByteArray();
        // Length is 16 header bytes, 4 flag bytes, 1 section-kind byte, the body, and 4 checksum
        // bytes; a body of N bytes gives a message of N + 25.
        ByteBuffer msg = ByteBuffer.allocate(16 + 4 + 1 + body.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        // Header is messageLength, requestID 7, responseTo 0 and opCode 2013 (OP_MSG), followed by
        // flags 1 (the checksumPresent bit) and section kind 0 (a single body document).
        msg.putInt(msg.capacity()).putInt(7).putInt(0).putInt(2013).putInt(1).put((byte) 0).put(body);
        CRC32C crc = new CRC32C();
        // The checksum covers every byte written so far, which is everything except its own last
        // four bytes.
        crc.update(msg.array(), 0, msg.position());
        // The cast keeps the low 32 bits of the unsigned CRC value, which putInt writes
        // little-endian.
        msg.putInt((int) crc.getValue());
        try (Socket socket = new Socket("localhost", TestServer.port())) {
            socket.getOutputStream().write(msg.array());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] header = new byte[16];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The reply's first int is its total length, header included, so the rest is that
            // length minus 16.
            byte[] rest = new byte[h.getInt() - 16];
            in.readFully(rest);
            // responseTo at offset 8 must echo requestID 7, so the reply belongs to this request.
            assertEquals(7, h.getInt(8));
            // Offset 5 skips the reply's 4 flag bytes and its section-kind byte to reach the body
            // document.
            RawBsonDocument reply = new RawBsonDocument(rest, 5, rest.length - 5);
            assertEquals(1.0, reply.getDouble("ok").getValue());
        }
    }

    /**
     * A w:0 write is sent with moreToCome: no reply, so the next command gets its own.
     */
    @Test
    void unacknowledgedWriteGetsNoReply() throws Exception {
        // maxPoolSize=1 puts the ping on the same connection as the w:0 update, so if the update
        // got a reply, the ping would read that reply instead of its own.
        try (MongoClient client = TestServer.client("scott:tiger@",
                "&authMechanism=PLAIN&authSource=$external&maxPoolSize=1")) {
            MongoDatabase db = client.getDatabase("scott");
            db.getCollection("w0").withWriteConcern(WriteConcern.UNACKNOWLEDGED)
                    .updateOne(new Document("_id", 1), new Document("$set", new Document("a", 1)));
            assertEquals(1.0, db.runCommand(new Document("ping", 1)).get("ok"));
        }
    }

    @Test
    void unknownCommandIsCommandNotFound() throws Exception {
        try (MongoClient client = TestServer.client("", "")) {
            MongoCommandException e = assertThrows(MongoCommandException.class,
                    () -> client.getDatabase("admin").runCommand(new Document("noSuchCommand", 1)));
            // Unknown commands map to code 59 with the name CommandNotFound, the form the driver
            // exposes through getErrorCodeName.
            assertEquals(59, e.getErrorCode());
            assertEquals("CommandNotFound", e.getErrorCodeName());
        }
    }
}
