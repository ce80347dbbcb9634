// Stand-in for the vendor's oracle.json.common API: only the members this project calls.
package oracle.json.common;

/**
 * Turns one document of type T into the binary JSON image (see oracle.sql.json.OracleJsonFactory).
 * A codec holds one document at a time and is not shared between threads.
 */
public interface DocumentCodec<T> {

    /** Makes doc the document that getImage encodes. */
    void loadDocument(T doc);

    /** The binary image of the loaded document. */
    byte[] getImage();
}
