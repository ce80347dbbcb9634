// Stand-in for the vendor's oracle.jdbc.OracleType: only the constant this project uses.
package oracle.jdbc;

import java.sql.SQLType;

/**
 * SQL types of the database, for PreparedStatement.setObject(int, Object, SQLType).
 */
public enum OracleType implements SQLType {

    /** The native JSON type (type number 2016). */
    JSON(2016);

    private final int number;

    OracleType(int number) {
        this.number = number;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getVendor() {
        return "standin.jdbc";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return number;
    }
}
