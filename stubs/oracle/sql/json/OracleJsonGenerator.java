// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the binary image of a value tree to a stream.
 */
public final class OracleJsonGenerator {
    private final OutputStream out;

    OracleJsonGenerator(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes the whole image of the value; a generator writes one value.
     */
    public void write(OracleJsonValue value) {
        try {
            JsonTrees.writeImage(value, out);
        } catch (IOException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }

    /**
     * Closes the stream.
     */
    public void close() {
        try {
            out.close();
        } catch (IOException e) {
            throw new OracleJsonException(e.getMessage(), e);
        }
    }
}
