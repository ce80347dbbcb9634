package oracle.ml.generic;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the grants of the database account a connection is logged in with.
 */
public class GrantManager {

    private final Connection conn;

    public GrantManager(Connection conn) {
        this.conn = conn;
    }

    /**
     * Whether the account holds the DBA role.
     */
    public boolean isDBA() throws SQLException {
        // session_roles lists only the roles enabled in the current session, so a DBA role that is
        // granted but not enabled reads as false.
        try (PreparedStatement stmt = conn.prepareStatement(
                "select 1 from session_roles where role = ?")) {
            stmt.setString(1, "DBA");
            try (ResultSet rs = stmt.executeQuery()) {
                // Any row means the role is held; no row gives false.
                return rs.next();
            }
        }
    }
}
