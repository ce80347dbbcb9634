/*
 * Converts a BsonDocument or JSON text into a RawBsonDocument holding encoded BSON bytes.
 * Documents are written field by field through a BsonBinaryWriter, recursing into nested documents
 * and arrays, while embedded RawBsonDocument values are piped across byte for byte. JSON is
 * streamed from a parser, with each parser event turned into the matching writer call. Failures
 * from the BSON library are logged at SEVERE and rethrown as a MongoSodaException with a generic
 * conversion message. Numbers outside the supported range and value types with no mapping are also
 * rejected with MongoSodaException.
 */
package oracle.ml;

import jakarta.json.JsonException;
import jakarta.json.stream.JsonParser;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.JsonFactoryProvider;

import org.bson.BSONException;
import org.bson.BsonBinaryReader;
import org.bson.BsonBinaryWriter;
import org.bson.BsonDocument;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.RawBsonDocument;
import org.bson.io.BasicOutputBuffer;
import org.bson.io.ByteBufferBsonInput;

public final class BsonEncoder
{
    private static final Logger LOG = Logger.getLogger(BsonEncoder.class.getName());


    /**
     * Private constructor: the class exposes only static methods.
     */
    private BsonEncoder() {}


    // Convert and/or copy the incoming BsonDocument
    // into a RawBsonDocument.
    public static RawBsonDocument toRawBsonDocument(BsonDocument doc)
        throws MongoSodaException {
        try {
            // An existing RawBsonDocument is returned as the same object, so the caller shares its
            // bytes rather than getting a copy.
            if (doc instanceof RawBsonDocument) {
                return (RawBsonDocument) doc;
            } else {
                BasicOutputBuffer out = new BasicOutputBuffer();
                BsonBinaryWriter writer = new BsonBinaryWriter(out);
                encodeDocAsBson(doc, writer);
                // Flush before toByteArray so that everything the writer produced is in the buffer
                // the bytes are taken from.
                writer.flush();
                byte[] bytes = out.toByteArray();
                writer.close();
                out.close();
                return new RawBsonDocument(bytes);
            }
        }
        catch (BSONException e) {
            // Only the log keeps the details of the BSON failure; the exception thrown to the
            // caller carries the fixed conversion message.
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.severe(MongoServer.renderException(e));
            }

            throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_CONVERTION);
        }
    }


    // Convert JSON into a RawBsonDocument.
    public static RawBsonDocument toRawBsonDocument(
        String jsonText,
        JsonFactoryProvider fp)
        throws MongoSodaException {

        try {
            StringReader reader = new StringReader(jsonText);
            JsonParser parser = fp.getParserFactory().createParser(reader);

            return new RawBsonDocument(convertJsonToBson(parser));
        }
        catch (JsonException e) {
            // JSON syntax problems reach the caller with the parser's own message, while BSON
            // writing problems get the generic conversion message below.
            throw new MongoSodaException(e.getMessage());
        }
        catch (BSONException e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.severe(MongoServer.renderException(e));
            }

            throw new MongoSodaException(MongoMessage.RR_INVALID_BSON_CONVERTION);
        }
    }


    /**
     * Walks the parser events in order and mirrors each one on the writer, so nesting in the
     * output follows nesting in the JSON text. Any event type with no case is skipped. The parser
     * and writer are closed only when the loop ends normally.
     */
    private static byte[] convertJsonToBson(JsonParser parser)
        throws JsonException, MongoSodaException {

        BasicOutputBuffer out = new BasicOutputBuffer();
        BsonBinaryWriter writer = new BsonBinaryWriter(out);

        while (parser.hasNext()) {
            switch (parser.next()) {
                case START_OBJECT:
                    writer.writeStartDocument();
                    break;
                case START_ARRAY:
                    writer.writeStartArray();
                    break;
                case END_OBJECT:
                    writer.writeEndDocument();
                    break;
                case END_ARRAY:
                    writer.writeEndArray();
                    break;
                case KEY_NAME:
                    writer.writeName(parser.getString());
                    break;
                case VALUE_STRING:
                    writer.writeString(parser.getString());
                    break;
                case VALUE_NUMBER:
                    BigDecimal decval = parser.getBigDecimal();
                    int scale = decval.scale();

                    // Only numbers with scale 0, such as "42", take the integer branch. Any number
                    // with a decimal point or an exponent has a non-zero scale and is written as a
                    // double: "1.0" has scale 1 and becomes 1.0, and "1E+2" has scale -2 and
                    // becomes 100.0.
                    if (scale == 0) {
                        try {
                            // longValueExact throws ArithmeticException for integers beyond the
                            // long range, for example 10000000000000000000, and that is reported
                            // as a numeric range error.
                            long lv = decval.longValueExact();

                            // Chooses the narrowest type: 42 becomes Int32, while 2147483648, one
                            // past Integer.MAX_VALUE, becomes Int64.
                            if (lv > Integer.MAX_VALUE || lv < Integer.MIN_VALUE) {
                                writer.writeInt64(lv);
                            }
                            else {
                                writer.writeInt32((int) lv);
                            }
                        }
                        catch (ArithmeticException e) {
                            throw new MongoSodaException(
                                MongoMessage.RR_NUMERIC_VALUE_OUT_OF_RANGE,
                                decval);
                        }
                    }
                    else {
                        double value = decval.doubleValue();

                        // doubleValue yields infinity when the magnitude is too large for a
                        // double, as with 1.5E400, and that is rejected. A value too small to
                        // represent, as with 1E-400, becomes 0.0, which is finite and is written.
                        if (Double.isFinite(value)) {
                            writer.writeDouble(value);
                        }
                        else {
                            throw new MongoSodaException(
                                MongoMessage.RR_NUMERIC_VALUE_OUT_OF_RANGE,
                                decval);
                        }
                    }
                    break;
                case VALUE_NULL:
                    writer.writeNull();
                    break;
                case VALUE_TRUE:
                    writer.writeBoolean(true);
                    break;
                case VALUE_FALSE:
                    writer.writeBoolean(false);
                    break;
            }
        }

        parser.close();
        writer.flush();
        writer.close();

        return out.toByteArray();
    }


    /**
     * A raw document is copied by piping its encoded bytes straight through a reader, without
     * decoding it into values. Any other document is written as start-document, then a name and
     * value for each entry in iteration order, then end-document.
     */
    private static void encodeDocAsBson(
        BsonDocument doc,
        BsonWriter writer)
        throws MongoSodaException {

        if (doc instanceof RawBsonDocument) {
            RawBsonDocument rawDoc = (RawBsonDocument) doc;

            writer.pipe(new BsonBinaryReader(
                            new ByteBufferBsonInput(rawDoc.getByteBuffer())));
        }
        else {
            writer.writeStartDocument();

            for (Map.Entry<String, BsonValue> nvpair : doc.entrySet()) {
                String key = nvpair.getKey();
                BsonValue val = nvpair.getValue();

                writer.writeName(key);
                encodeItemAsBson(val, writer);
            }

            writer.writeEndDocument();
        }
    }


    /**
     * Writes a single value. Arrays and documents recurse, and the scalar types listed map one to
     * one onto writer calls. Any other BSON type, such as symbol, undefined, min or max key, DB
     * pointer or JavaScript with scope, falls to the default and is rejected.
     */
    private static void encodeItemAsBson(
        BsonValue val,
        BsonWriter writer)
        throws MongoSodaException {

        BsonType vtype = val.getBsonType();

        switch (vtype) {
            case ARRAY:
                writer.writeStartArray();

                for (BsonValue item : val.asArray()) {
                    encodeItemAsBson(item, writer);
                }

                writer.writeEndArray();
                break;
            case DOCUMENT:
                encodeDocAsBson(val.asDocument(), writer);
                break;
            case STRING:
                writer.writeString(val.asString().getValue());
                break;
            case INT32:
                writer.writeInt32(val.asInt32().getValue());
                break;
            case INT64:
                writer.writeInt64(val.asInt64().getValue());
                break;
            case BOOLEAN:
                writer.writeBoolean(val.asBoolean().getValue());
                break;
            case DOUBLE:
                writer.writeDouble(val.asDouble().getValue());
                break;
            case DECIMAL128:
                writer.writeDecimal128(val.asDecimal128().getValue());
                break;
            case DATE_TIME:
                writer.writeDateTime(val.asDateTime().getValue());
                break;
            case TIMESTAMP:
                writer.writeTimestamp(val.asTimestamp());
                break;
            case NULL:
                writer.writeNull();
                break;
            case BINARY:
                writer.writeBinaryData(val.asBinary());
                break;
            case OBJECT_ID:
                writer.writeObjectId(val.asObjectId().getValue());
                break;
            case JAVASCRIPT:
                writer.writeJavaScript(val.asJavaScript().getCode());
                break;
            case REGULAR_EXPRESSION:
                writer.writeRegularExpression(val.asRegularExpression());
                break;
            // The exception carries the unhandled BsonType so the caller can see which value could
            // not be encoded.
            default:
                throw new MongoSodaException(
                    MongoMessage.RR_INVALID_BSON_TYPE,
                    vtype);
        }
    }
}
