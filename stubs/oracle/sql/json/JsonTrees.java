// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonException;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.json.spi.JsonProvider;
import jakarta.json.stream.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.Map;

import org.bson.BSONException;
import org.bson.BsonArray;
import org.bson.BsonBinaryWriter;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.RawBsonDocument;
import org.bson.codecs.BsonDocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;

/**
 * Conversions between the value tree and the binary image, JSON text and jakarta.json values.
 * The image format is described on OracleJsonFactory.
 */
final class JsonTrees {
    static final byte[] MAGIC = { (byte) 0xFF, 0x4A, 0x5A };
    static final byte OBJECT_ROOT = 0x01;
    static final byte VALUE_ROOT = 0x02;

    private static final JsonProvider PROVIDER = JsonProvider.provider();

    private JsonTrees() {
    }

    /**
     * Reads the image between the buffer's position and limit; the buffer itself is not moved.
     */
    static OracleJsonValue readImage(ByteBuffer image) {
        byte[] b = new byte[image.remaining()];
        image.duplicate().get(b);
        if (b.length < 5 || b[0] != MAGIC[0] || b[1] != MAGIC[1] || b[2] != MAGIC[2]) {
            throw new OracleJsonException("not a binary JSON image");
        }
        try {
            RawBsonDocument doc = new RawBsonDocument(b, 4, b.length - 4);
            switch (b[3]) {
            case OBJECT_ROOT:
                return fromBson(doc);
            case VALUE_ROOT:
                BsonValue root = doc.get("");
                if (root == null) {
                    throw new OracleJsonException("binary JSON image without a root value");
                }
                return fromBson(root);
            default:
                throw new OracleJsonException("unknown binary JSON image kind " + b[3]);
            }
        } catch (BSONException e) {
            throw new OracleJsonException("malformed binary JSON image: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the image of the value: the marker, then 0x01 and the BSON of an object root, or
     * 0x02 and the BSON of {"": value} for any other root.
     */
    static void writeImage(OracleJsonValue value, OutputStream out) throws IOException {
        BasicOutputBuffer buf = new BasicOutputBuffer();
        buf.writeBytes(MAGIC);
        BsonDocument doc;
        if (value.getOracleJsonType() == OracleJsonValue.OracleJsonType.OBJECT) {
            buf.writeByte(OBJECT_ROOT);
            doc = toBson(value).asDocument();
        } else {
            buf.writeByte(VALUE_ROOT);
            doc = new BsonDocument("", toBson(value));
        }
        new BsonDocumentCodec().encode(new BsonBinaryWriter(buf), doc, EncoderContext.builder().build());
        buf.pipe(out);
    }

    static OracleJsonValue fromBson(BsonValue v) {
        switch (v.getBsonType()) {
        case DOCUMENT:
            OracleJsonObject obj = new OracleJsonObject();
            for (Map.Entry<String, BsonValue> e : v.asDocument().entrySet()) {
                obj.put(e.getKey(), fromBson(e.getValue()));
            }
            return obj;
        case ARRAY:
            OracleJsonArray arr = new OracleJsonArray();
            for (BsonValue item : v.asArray()) {
                arr.add(fromBson(item));
            }
            return arr;
        case STRING:
            return new OracleJsonString(v.asString().getValue());
        case INT32:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.INT, v);
        case INT64:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.LONG, v);
        case DOUBLE:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.DOUBLE, v);
        case DECIMAL128:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.DECIMAL, v);
        case BOOLEAN:
            return new OracleJsonScalar(v.asBoolean().getValue()
                    ? OracleJsonValue.OracleJsonType.TRUE : OracleJsonValue.OracleJsonType.FALSE, v);
        case NULL:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.NULL, v);
        case DATE_TIME:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.TIMESTAMP, v);
        default:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.BINARY, v);
        }
    }

    static BsonValue toBson(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case OBJECT:
            BsonDocument doc = new BsonDocument();
            for (Map.Entry<String, OracleJsonValue> e : v.asJsonObject().entrySet()) {
                doc.put(e.getKey(), toBson(e.getValue()));
            }
            return doc;
        case ARRAY:
            BsonArray arr = new BsonArray();
            for (OracleJsonValue item : v.asJsonArray()) {
                arr.add(toBson(item));
            }
            return arr;
        case STRING:
            return new BsonString(((OracleJsonString) v).getString());
        default:
            return ((OracleJsonScalar) v).getBsonValue();
        }
    }

    static JsonValue toJakarta(OracleJsonValue v) {
        switch (v.getOracleJsonType()) {
        case OBJECT:
            JsonObjectBuilder ob = PROVIDER.createObjectBuilder();
            for (Map.Entry<String, OracleJsonValue> e : v.asJsonObject().entrySet()) {
                ob.add(e.getKey(), toJakarta(e.getValue()));
            }
            return ob.build();
        case ARRAY:
            JsonArrayBuilder ab = PROVIDER.createArrayBuilder();
            for (OracleJsonValue item : v.asJsonArray()) {
                ab.add(toJakarta(item));
            }
            return ab.build();
        case STRING:
            return PROVIDER.createValue(((OracleJsonString) v).getString());
        case TRUE:
            return JsonValue.TRUE;
        case FALSE:
            return JsonValue.FALSE;
        case NULL:
            return JsonValue.NULL;
        default:
            break;
        }
        BsonValue b = ((OracleJsonScalar) v).getBsonValue();
        switch (v.getOracleJsonType()) {
        case INT:
            return PROVIDER.createValue(b.asInt32().getValue());
        case LONG:
            return PROVIDER.createValue(b.asInt64().getValue());
        case DOUBLE:
            return PROVIDER.createValue(b.asDouble().getValue());
        case DECIMAL:
            return PROVIDER.createValue(b.asDecimal128().getValue().bigDecimalValue());
        case TIMESTAMP:
            return PROVIDER.createValue(Instant.ofEpochMilli(b.asDateTime().getValue()).toString());
        default: // BINARY
            return PROVIDER.createValue(b.isObjectId() ? b.asObjectId().getValue().toHexString()
                    : b.isRegularExpression() ? b.asRegularExpression().getPattern() : b.toString());
        }
    }

    /**
     * Reads one JSON text value and closes the reader. Integral numbers become INT when they
     * fit in an int, else LONG when they fit in a long; every other number becomes DOUBLE.
     */
    static OracleJsonValue readText(Reader reader) {
        try (JsonParser p = PROVIDER.createParser(reader)) {
            if (!p.hasNext()) {
                throw new OracleJsonException("empty JSON text");
            }
            return readText(p, p.next());
        } catch (JsonException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }

    private static OracleJsonValue readText(JsonParser p, JsonParser.Event event) {
        switch (event) {
        case START_OBJECT:
            OracleJsonObject obj = new OracleJsonObject();
            while (p.next() != JsonParser.Event.END_OBJECT) {
                String key = p.getString();
                obj.put(key, readText(p, p.next()));
            }
            return obj;
        case START_ARRAY:
            OracleJsonArray arr = new OracleJsonArray();
            JsonParser.Event e;
            while ((e = p.next()) != JsonParser.Event.END_ARRAY) {
                arr.add(readText(p, e));
            }
            return arr;
        case VALUE_STRING:
            return new OracleJsonString(p.getString());
        case VALUE_NUMBER:
            return number(p.getBigDecimal());
        case VALUE_TRUE:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.TRUE, BsonBoolean.TRUE);
        case VALUE_FALSE:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.FALSE, BsonBoolean.FALSE);
        case VALUE_NULL:
            return new OracleJsonScalar(OracleJsonValue.OracleJsonType.NULL, BsonNull.VALUE);
        default:
            throw new OracleJsonException("unexpected JSON event " + event);
        }
    }

    private static OracleJsonValue number(BigDecimal bd) {
        if (bd.scale() == 0) {
            try {
                long l = bd.longValueExact();
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return new OracleJsonScalar(OracleJsonValue.OracleJsonType.INT, new BsonInt32((int) l));
                }
                return new OracleJsonScalar(OracleJsonValue.OracleJsonType.LONG, new BsonInt64(l));
            } catch (ArithmeticException e) {
                // beyond the range of a long: falls through to a double
            }
        }
        return new OracleJsonScalar(OracleJsonValue.OracleJsonType.DOUBLE, new BsonDouble(bd.doubleValue()));
    }
}
