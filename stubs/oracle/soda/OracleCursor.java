// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda;

import java.io.Closeable;
import java.io.IOException;

/**
 * The documents a find returned, read once in order.
 */
public interface OracleCursor extends Closeable {
    boolean hasNext() throws OracleException;

    OracleDocument next() throws OracleException;

    @Override
    void close() throws IOException;
}
