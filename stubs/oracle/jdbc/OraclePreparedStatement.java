// Stand-in for the vendor's oracle.jdbc.OraclePreparedStatement: only the members this project
// calls, implemented by the statements of the stand-in database (standin.jdbc).
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A prepared statement with the driver's own extensions.
 */
public interface OraclePreparedStatement extends PreparedStatement {

    /** Sets how many bytes of each LOB come with the row. */
    void setLobPrefetchSize(int size) throws SQLException;

    /** The id of the statement's SQL text on the database. */
    String getSqlId() throws SQLException;

    /** Declares a value of a RETURNING ... INTO clause at a bind position. */
    void registerReturnParameter(int index, int sqlType) throws SQLException;

    /** The rows of the RETURNING ... INTO values of the last execution. */
    ResultSet getReturnResultSet() throws SQLException;
}
