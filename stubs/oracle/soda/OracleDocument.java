// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

/**
 * A document: its key, version and content. The content is JSON text (UTF-8) or the stand-in's
 * binary image (bytes FF 4A 5A first).
 */
public interface OracleDocument {
    String getKey();

    String getVersion();

    boolean isBinary();

    /**
     * The content as given, or null for a document read with headerOnly().
     */
    byte[] getContentAsByteArray() throws OracleException;

    /**
     * The content as JSON text (a binary image is rendered as relaxed extended JSON).
     */
    String getContentAsString() throws OracleException;
}
