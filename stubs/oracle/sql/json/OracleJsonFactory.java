// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see below).
package oracle.sql.json;

import java.io.OutputStream;
import java.io.Reader;
import java.nio.ByteBuffer;

/**
 * Creates value trees, parsers and generators.
 *
 * The binary image of a JSON value is the stand-in's own format, built on BSON:
 * <ul>
 * <li>the three bytes FF 4A 5A (the mark MongoCursorPipeline tests), then one byte:</li>
 * <li>0x01 when the root is an object, followed by the BSON encoding of that object;</li>
 * <li>0x02 for any other root, followed by the BSON encoding of the document {"": root}.</li>
 * </ul>
 * Strings, int32, int64, double, decimal128, booleans, null, dates (TIMESTAMP), objects and
 * arrays have a tree value of their kind; any other BSON type is a BINARY scalar, which the
 * parser refuses (OracleJsonException), though it remains a valid image for readers that decode
 * the BSON themselves.
 */
public final class OracleJsonFactory {

    public OracleJsonFactory() {
    }

    public OracleJsonObject createObject() {
        return new OracleJsonObject();
    }

    /**
     * Reads the image between the buffer's position and limit into a value tree.
     * @throws OracleJsonException if the bytes are not an image.
     */
    public OracleJsonValue createJsonBinaryValue(ByteBuffer image) {
        return JsonTrees.readImage(image);
    }

    /**
     * A parser over the image between the buffer's position and limit.
     */
    public OracleJsonParser createJsonBinaryParser(ByteBuffer image) {
        ByteBuffer buf = image.duplicate();
        return new OracleJsonParser(() -> JsonTrees.readImage(buf));
    }

    /**
     * A parser over one JSON text value. Integral numbers give VALUE_INT when they fit in an
     * int, else VALUE_LONG when they fit in a long; all other numbers give VALUE_DOUBLE.
     */
    public OracleJsonParser createJsonTextParser(Reader reader) {
        return new OracleJsonParser(() -> JsonTrees.readText(reader));
    }

    public OracleJsonGenerator createJsonBinaryGenerator(OutputStream out) {
        return new OracleJsonGenerator(out);
    }
}
