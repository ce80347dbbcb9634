// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

/**
 * A JSON column value as read from a result set: it holds the binary image.
 */
public final class OracleJsonDatum {
    private final byte[] image;

    public OracleJsonDatum(byte[] image) {
        this.image = image;
    }

    /**
     * Returns the image itself, not a copy.
     */
    public byte[] shareBytes() {
        return image;
    }
}
