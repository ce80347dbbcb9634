// Stand-in for the vendor's oracle.jdbc.OracleResultSetMetaData: only the members this project
// calls, implemented by the result sets of the stand-in database (standin.jdbc).
package oracle.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result set metadata with the driver's own extensions.
 */
public interface OracleResultSetMetaData extends ResultSetMetaData {

    /** Whether a column (from 1) holds JSON. */
    boolean isColumnJSON(int column) throws SQLException;
}
