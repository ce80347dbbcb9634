// Stand-in for the vendor's oracle.jdbc.internal.OracleStatement: only the member this project
// calls, implemented by the statements of the stand-in database (standin.jdbc).
package oracle.jdbc.internal;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement with the driver's internal extensions.
 */
public interface OracleStatement extends Statement {

    /** Sets the most bytes one row may hold; a larger row fails the fetch. */
    void setRowDataLimit(long limit) throws SQLException;
}
