// Stand-in for the vendor's oracle.sql.json API: only the members this project calls, working on
// the stand-in's own binary JSON image (see OracleJsonFactory).
package oracle.sql.json;

/**
 * Unchecked error of the JSON value tree, the parsers and the generator: a malformed image or
 * text, or a value read as a type it does not have.
 */
public class OracleJsonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OracleJsonException(String message) {
        super(message);
    }

    public OracleJsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
