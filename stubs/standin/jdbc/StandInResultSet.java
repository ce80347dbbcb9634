// Stand-in database (JDBC side): a result set over rows held in memory (no rows for a SQL
// statement unless StandInDriver.answer gave some; the schema list for
// DatabaseMetaData.getSchemas), with its metadata.
package standin.jdbc;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import oracle.jdbc.OracleResultSetMetaData;

/**
 * Handler of a {@link ResultSet} of the stand-in database. Its columns are text. A getter called
 * when there is no current row (before the first or after the last) answers null, false or 0
 * whatever the column, as the callers of a query that found no row expect.
 */
class StandInResultSet extends StandInProxy {

    private final String[] columns;
    private final List<Object[]> rows;
    private int row = -1;
    private boolean closed;
    private boolean wasNull;

    /** A result set with no columns and no rows. */
    StandInResultSet() {
        this(new String[0], List.of());
    }

    StandInResultSet(String[] columns, List<Object[]> rows) {
        super(ResultSet.class);
        this.columns = columns;
        this.rows = rows;
    }

    @Override
    Object call(String name, Method m, Object[] args) throws SQLException {
        switch (name) {
            // next and the getters keep working after close here, where a JDBC result set throws
            // SQLException once closed.
            case "next":
                row = Math.min(row + 1, rows.size());
                return row < rows.size();
            case "close":
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "wasNull":
                return wasNull;
            case "setFetchSize":
                return null;
            case "getMetaData":
                return new Meta().proxy;
            default:
                break;
        }
        if (name.startsWith("get") && args.length > 0
                && (args[0] instanceof Integer || args[0] instanceof String)) {
            Object value = value(args[0]);
            wasNull = value == null;
            Class<?> type = args.length == 2 && args[1] instanceof Class
                    ? (Class<?>) args[1] : m.getReturnType();
            if (value == null) {
                return none(type);
            }
            if (type == String.class) {
                return value.toString();
            }
            if (type.isInstance(value)) {
                return value;
            }
            // A text column read with getInt or getLong fails here, though JDBC drivers convert
            // numeric text.
            throw new SQLException("cannot read column " + args[0] + " as " + type.getName(),
                    "22005", 17004);
        }
        throw unsupported(m);
    }

    /** The value of a column (index from 1, or name) in the current row. */
    private Object value(Object column) throws SQLException {
        if (row < 0 || row >= rows.size()) {
            // With no current row this answers null, where a JDBC result set throws SQLException.
            return null;
        }
        int index = -1;
        if (column instanceof Integer) {
            index = (Integer) column - 1;
        } else {
            for (int i = 0; i < columns.length && index < 0; i++) {
                if (columns[i].equalsIgnoreCase((String) column)) {
                    index = i;
                }
            }
        }
        if (index < 0 || index >= columns.length) {
            throw new SQLException("invalid column " + column, "07009", 17003);
        }
        return rows.get(row)[index];
    }

    /**
     * Handler of the metadata of the result set.
     */
    private class Meta extends StandInProxy {

        Meta() {
            super(OracleResultSetMetaData.class);
        }

        @Override
        Object call(String name, Method m, Object[] args) throws SQLException {
            if (name.equals("getColumnCount")) {
                return columns.length;
            }
            if (args.length == 0 || !(args[0] instanceof Integer)) {
                throw unsupported(m);
            }
            int column = (Integer) args[0];
            if (column < 1 || column > columns.length) {
                throw new SQLException("invalid column index " + column, "07009", 17003);
            }
            switch (name) {
                case "getColumnName":
                case "getColumnLabel":
                    return columns[column - 1];
                case "getColumnType":
                    return Types.VARCHAR;
                case "getColumnTypeName":
                    return "VARCHAR";
                case "isColumnJSON":
                    return false;
                default:
                    throw unsupported(m);
            }
        }
    }
}
