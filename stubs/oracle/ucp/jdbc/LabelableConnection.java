// Stand-in for the vendor's oracle.ucp.jdbc.LabelableConnection: the project only tests whether
// a connection is one (a pooled connection whose session state the pool can reset). The
// stand-in database has no pool, so none of its connections is.
package oracle.ucp.jdbc;

import java.sql.Connection;

/**
 * A pooled connection that carries labels of its session state.
 */
public interface LabelableConnection extends Connection {
}
