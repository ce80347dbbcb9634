// Stand-in for the vendor's oracle.json.common API: only the members this project calls.
package oracle.json.common;

/**
 * Makes codecs for documents of type T.
 */
public interface DocumentCodecFactory<T> {

    /** A new codec. */
    DocumentCodec<T> getCodec();
}
