// Stand-in for the vendor's oracle.json.parser API: only the members this project calls, working on
// the in-memory stand-in database.
package oracle.json.parser;

/**
 * A QBE filter that cannot be parsed: malformed, or using an operator the stand-in does not know.
 */
public class QueryException extends Exception {
    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }
}
