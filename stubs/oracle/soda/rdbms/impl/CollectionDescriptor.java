// Stand-in for the vendor's oracle.soda API: only the members this project calls, working on
// the in-memory stand-in database (standin.soda.SodaStore).
package oracle.soda.rdbms.impl;

/**
 * Where a collection keeps its documents. Stand-in collections are plain tables (not views nor
 * duality views) with a VARCHAR2 key column ID and a content column DATA; they are native unless
 * their metadata gave the content column an SQL type other than JSON.
 */
public class CollectionDescriptor {
    private final String name;
    private final String dbSchema;
    private final String dbObjectName;
    private final String keyAssignmentMethod;
    private final boolean nativeTable;

    public CollectionDescriptor(String name, String dbSchema, String dbObjectName,
                                String keyAssignmentMethod, boolean nativeTable) {
        this.name = name;
        this.dbSchema = dbSchema;
        this.dbObjectName = dbObjectName;
        this.keyAssignmentMethod = keyAssignmentMethod;
        this.nativeTable = nativeTable;
    }

    public String getName() {
        return name;
    }

    public String getDbSchema() {
        return dbSchema;
    }

    /**
     * The table name.
     */
    public String getDbObjectName() {
        return dbObjectName;
    }

    public String getKeyColumnName() {
        return "ID";
    }

    public String getKeyColumnType() {
        return "VARCHAR2";
    }

    public String getContentColumnName() {
        return "DATA";
    }

    /**
     * "UUID" (the store assigns keys) or what the metadata named, e.g. "CLIENT".
     */
    public String getKeyAssignmentMethod() {
        return keyAssignmentMethod;
    }

    public boolean isNative() {
        return nativeTable;
    }

    public boolean isView() {
        return false;
    }

    public boolean isDualityView() {
        return false;
    }
}
