/*
 * Reads one MongoDB wire protocol message from a stream and writes the reply in the framing the
 * request used. read takes the 16-byte little-endian header, checks the length, and reads the rest
 * into one buffer. It then walks that buffer by opcode: OP_MSG sections fill body and docSeq,
 * while OP_QUERY yields queryDb and body. writeReply encodes a reply document and frames it as
 * OP_MSG or OP_REPLY according to this op's opCode, echoing its requestId as responseTo, so it
 * must be called on the op that read returned.
 */
package oracle.ml;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

/**
 * One wire protocol message: OP_MSG (section kinds 0 and 1, checksum flag) for every command,
 * and OP_QUERY on {@code <db>.$cmd}, answered with OP_REPLY, for the legacy handshake.
 */
public class MongoOp {

    public static final int OP_REPLY = 1;
    public static final int OP_QUERY = 2004;
    public static final int OP_MSG = 2013;

    private static final int CHECKSUM_PRESENT = 1;
    private static final int MORE_TO_COME = 2;
    /**
     * Cap on the whole message, header included, checked before the payload buffer is allocated.
     */
    private static final int MAX_MESSAGE_SIZE = 48 * 1024 * 1024;
    private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

    final int length;
    final int requestId;
    final int opCode;
    /** The command: the body section of OP_MSG, or the query of OP_QUERY. */
    BsonDocument body;
    /** The document sequences (section kind 1), folded into one list as the commands take them. */
    final List<BsonDocument> docSeq = new ArrayList<>();
    /** For OP_QUERY: the database part of the full collection name. */
    String queryDb;
    /** OP_MSG flag moreToCome: the client awaits no reply (w:0). */
    boolean moreToCome;

    private MongoOp(int length, int requestId, int opCode) {
        this.length = length;
        this.requestId = requestId;
        this.opCode = opCode;
    }

    public int getOpCode() {
        return opCode;
    }

    public int getLength() {
        return length;
    }

    /**
     * Reads the next message; null at the end of the stream.
     */
    static MongoOp read(DataInputStream in) throws IOException, MongoSodaException {
        byte[] header = new byte[16];
        // readFully throws EOFException on a partial header too, so any end of stream before a
        // full header returns null; an EOF inside the payload is thrown to the caller.
        try {
            in.readFully(header);
        } catch (EOFException e) {
            return null;
        }
        ByteBuffer hb = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int length = hb.getInt();
        int requestId = hb.getInt();
        hb.getInt(); // responseTo
        int opCode = hb.getInt();
        // The length counts the 16 header bytes, so a smaller value would give a negative payload
        // size.
        if (length < 16 || length > MAX_MESSAGE_SIZE) {
            throw MongoSodaException.buildException(MongoMessage.EX_BAD_REQUEST, "message length " + length);
        }
        byte[] payload = new byte[length - 16];
        in.readFully(payload);
        ByteBuffer buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);

        MongoOp op = new MongoOp(length, requestId, opCode);
        if (opCode == OP_MSG) {
            int flags = buf.getInt();
            op.moreToCome = (flags & MORE_TO_COME) != 0;
            // With the checksum flag set, the trailing 4 bytes are left out of section parsing.
            int end = payload.length - ((flags & CHECKSUM_PRESENT) != 0 ? 4 : 0);
            while (buf.position() < end) {
                byte kind = buf.get();
                if (kind == 0) {
                    op.body = readDocument(buf);
                } else if (kind == 1) {
                    // A kind 1 size counts its own int and the identifier, so documents run to
                    // start + size; e.g. size 50 with identifier "documents" (10 bytes with its
                    // zero) leaves 36 bytes of documents. The identifier is dropped and every
                    // sequence lands in the one docSeq list.
                    int start = buf.position();
                    int size = buf.getInt();
                    readCString(buf);
                    while (buf.position() < start + size) {
                        op.docSeq.add(readDocument(buf));
                    }
                } else {
                    throw MongoSodaException.buildException(MongoMessage.EX_BAD_REQUEST, "section kind " + kind);
                }
            }
        } else if (opCode == OP_QUERY) {
            buf.getInt(); // flags
            String collection = readCString(buf);
            buf.getInt(); // numberToSkip
            buf.getInt(); // numberToReturn
            op.body = readDocument(buf);
            int dot = collection.indexOf('.');
            // "admin.$cmd" gives "admin"; a name without a dot is taken whole as the database.
            op.queryDb = dot < 0 ? collection : collection.substring(0, dot);
            // A legacy query may wrap the command as {$query: {...}, $readPreference: ...}.
            if (op.body.isDocument("$query")) {
                op.body = op.body.getDocument("$query");
            }
        } else {
            throw MongoSodaException.buildException(MongoMessage.EX_BAD_REQUEST, "opcode " + opCode);
        }
        // An OP_MSG that carries only kind 1 sections has no body and is rejected here.
        if (op.body == null) {
            throw MongoSodaException.buildException(MongoMessage.EX_BAD_REQUEST, "no command document");
        }
        return op;
    }

    private static BsonDocument readDocument(ByteBuffer buf) {
        // Peeks the document's int32 length without moving, moves buf past the document, then
        // decodes a slice bounded to exactly that document so the reader cannot run into the next
        // section.
        int start = buf.position();
        int size = buf.getInt(start);
        ByteBuffer slice = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        slice.position(start).limit(start + size);
        buf.position(start + size);
        try (BsonBinaryReader reader = new BsonBinaryReader(slice.slice().order(ByteOrder.LITTLE_ENDIAN))) {
            return CODEC.decode(reader, DecoderContext.builder().build());
        }
    }

    private static String readCString(ByteBuffer buf) {
        int start = buf.position();
        while (buf.get() != 0) {
            // scan to the terminating zero
        }
        // Indexing buf.array() by position holds because the buffer wraps payload from offset 0;
        // the length leaves out the terminating zero.
        return new String(buf.array(), start, buf.position() - start - 1, java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Writes the reply to this message: OP_MSG for OP_MSG, OP_REPLY for OP_QUERY.
     */
    void writeReply(OutputStream out, int responseId, BsonDocument reply) throws IOException {
        BasicOutputBuffer doc = new BasicOutputBuffer();
        try (BsonBinaryWriter writer = new BsonBinaryWriter(doc)) {
            CODEC.encode(writer, reply, EncoderContext.builder().build());
        }
        byte[] bytes = doc.toByteArray();
        boolean msg = opCode == OP_MSG;
        // Header 16, plus flags and section kind (5) for OP_MSG, or flags, cursorID, startingFrom
        // and numberReturned (20) for OP_REPLY; a 100-byte reply makes 121 or 136 bytes.
        int length = 16 + (msg ? 5 : 20) + bytes.length;
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(length).putInt(responseId).putInt(requestId).putInt(msg ? OP_MSG : OP_REPLY);
        if (msg) {
            b.putInt(0).put((byte) 0);
        } else {
            // No cursor, starting at 0, one document returned.
            b.putInt(0).putLong(0).putInt(0).putInt(1);
        }
        b.put(bytes);
        out.write(b.array());
        out.flush();
    }
}
