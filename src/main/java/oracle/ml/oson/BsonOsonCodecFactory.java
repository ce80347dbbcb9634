package oracle.ml.oson;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodec;
import oracle.json.common.DocumentCodecFactory;
import oracle.ml.MongoMessage;
import oracle.ml.MongoServer;
import oracle.ml.MongoSodaException;
import oracle.sql.json.OracleJsonException;
import oracle.sql.json.OracleJsonParser;

import org.bson.BSONException;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonValue;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.types.Decimal128;

/**
 * Codecs between BSON documents and the binary JSON image, and the copy of parser events into a
 * BSON writer.
 *
 * The image of a document is the bytes FF 4A 5A, the byte 0x01 and the BSON encoding of the
 * document. An image whose root is not an object has 0x02 there, followed by the BSON of
 * {"": root}.
 */
public class BsonOsonCodecFactory implements DocumentCodecFactory<BsonDocument>
{
    private static final Logger log = Logger.getLogger(BsonOsonCodecFactory.class.getName());

    private static final byte[] MAGIC = { (byte) 0xFF, 0x4A, 0x5A };
    private static final byte OBJECT_ROOT = 0x01;
    private static final BsonDocumentCodec CODEC = new BsonDocumentCodec();

    @Override
    public DocumentCodec<BsonDocument> getCodec() {
        // A new codec on every call, since each one holds the document last loaded into it.
        return new Codec();
    }

    /**
     * Codec of one document at a time; the image is built when asked for.
     */
    private static final class Codec implements DocumentCodec<BsonDocument> {
        /**
         * Kept by reference and encoded only in getImage, so changes made to the document after
         * loading show in its image.
         */
        private BsonDocument doc;

        @Override
        public void loadDocument(BsonDocument doc) {
            this.doc = doc;
        }

        @Override
        public byte[] getImage() {
            return encodeValue(doc);
        }
    }

    /**
     * The image of any value, keeping every BSON type: a document (its field order kept, _id not
     * moved to the front) or the document {"": value}.
     */
    public static byte[] encodeValue(BsonValue value) {
        BasicOutputBuffer out = new BasicOutputBuffer();
        out.writeBytes(MAGIC);
        // The root byte lets decodeDocument reject a non-object root before any BSON is read.
        out.writeByte(value.isDocument() ? OBJECT_ROOT : 0x02);
        // BSON allows only a document at the top level, so any other value is wrapped under the
        // empty name.
        CODEC.encode(new BsonBinaryWriter(out), value.isDocument() ? value.asDocument() : new BsonDocument("", value),
                EncoderContext.builder().build());
        return out.toByteArray();
    }

    /**
     * Decodes the image of a document (as made by a codec of this factory) back into a mutable
     * BsonDocument, keeping every BSON type.
     * @throws MongoSodaException RR_NOT_OBJECT when the root of the image is not an object,
     *         RR_INVALID_BSON_CONVERTION when the bytes are not an image.
     */
    public static BsonDocument decodeDocument(byte[] image) throws MongoSodaException {
        // Fewer than five bytes cannot hold the three magic bytes, the root byte and at least one
        // BSON byte.
        if (image.length < 5 || image[0] != MAGIC[0] || image[1] != MAGIC[1] || image[2] != MAGIC[2]) {
            throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_CONVERTION);
        }
        // Checked after the magic, so bytes that are not an image report
        // RR_INVALID_BSON_CONVERTION rather than RR_NOT_OBJECT.
        if (image[3] != OBJECT_ROOT) {
            throw new MongoSodaException(MongoMessage.RR_NOT_OBJECT);
        }
        try {
            // The BSON starts after the four header bytes. For example, a 20-byte image gives a
            // 16-byte window starting at offset 4.
            return CODEC.decode(new BsonBinaryReader(ByteBuffer.wrap(image, 4, image.length - 4)),
                    DecoderContext.builder().build());
        } catch (BSONException e) {
            // The returned error carries only the message code, so the cause is logged here.
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(MongoServer.renderException(e));
            }
            throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_CONVERTION);
        }
    }

    /**
     * Copies one JSON value from the parser into the writer. At the root the value must be an
     * object and is written as a whole document; otherwise it is written as the value of the
     * name the writer was just given.
     * @throws MongoSodaException RR_NOT_OBJECT for a root that is not an object; a malformed
     *         source is reported with the parser's message.
     */
    public static void writeEvents(OracleJsonParser parser, BsonBinaryWriter writer, boolean root)
        throws MongoSodaException {
        try {
            // Counts the containers still open. The loop ends once the value it started is closed,
            // so a scalar that is not at the root copies exactly one event.
            int depth = 0;
            do {
                OracleJsonParser.Event event = parser.next();
                // depth is 0 only before the first event, so only the root's first event is
                // checked.
                if (root && depth == 0 && event != OracleJsonParser.Event.START_OBJECT) {
                    throw new MongoSodaException(MongoMessage.RR_NOT_OBJECT);
                }
                // An event type with no case here writes nothing to the writer.
                switch (event) {
                case START_OBJECT:
                    writer.writeStartDocument();
                    depth++;
                    break;
                case START_ARRAY:
                    writer.writeStartArray();
                    depth++;
                    break;
                case END_OBJECT:
                    writer.writeEndDocument();
                    depth--;
                    break;
                case END_ARRAY:
                    writer.writeEndArray();
                    depth--;
                    break;
                case KEY_NAME:
                    writer.writeName(parser.getString());
                    break;
                case VALUE_STRING:
                    writer.writeString(parser.getString());
                    break;
                case VALUE_INT:
                    writer.writeInt32(parser.getInt());
                    break;
                case VALUE_LONG:
                    writer.writeInt64(parser.getLong());
                    break;
                case VALUE_DOUBLE:
                    writer.writeDouble(parser.getDouble());
                    break;
                case VALUE_DECIMAL:
                    writer.writeDecimal128(new Decimal128(parser.getBigDecimal()));
                    break;
                case VALUE_TRUE:
                    writer.writeBoolean(true);
                    break;
                case VALUE_FALSE:
                    writer.writeBoolean(false);
                    break;
                case VALUE_NULL:
                    writer.writeNull();
                    break;
                case VALUE_TIMESTAMP:
                    // A BSON date holds whole epoch milliseconds, so finer precision is cut off.
                    // For example, 1.0000009 s after the epoch becomes 1000.
                    writer.writeDateTime(parser.getInstant().toEpochMilli());
                    break;
                }
            } while (depth > 0);
        } catch (OracleJsonException e) {
            // A parser failure keeps the parser's own message.
            throw new MongoSodaException(e);
        } catch (BSONException e) {
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(MongoServer.renderException(e));
            }
            // A writer failure, such as a value written where a name is due, is logged and
            // reported as a failed conversion.
            throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_CONVERTION);
        }
    }
}
