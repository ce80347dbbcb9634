package oracle.ml;

import java.util.Collections;
import java.util.List;

/**
 * The actions a login may take: each action is one bit, each built-in role a set of bits.
 */
public class MongoPrivilege {

    /** Owner that matches a permission held on any schema. */
    public static final String ANY_SCHEMA = "*";

    /** Action names by bit number, for error messages. */
    private static final String[] ACTIONS = new String[64];
    static {
        // Bit numbers are given as strings. Bits with no name make getAction fall back to the
        // number.
        String[][] names = {
            {"0", "find"}, {"1", "insert"}, {"2", "remove"}, {"3", "update"},
            {"9", "changePassword"}, {"10", "createCollection"}, {"11", "dropCollection"},
            {"12", "createIndex"}, {"13", "createUser"}, {"16", "dropUser"}, {"18", "grantRole"},
            {"19", "killCursors"}, {"20", "revokeRole"}, {"21", "invalidateUserCache"},
            {"24", "viewUser"}, {"26", "dropIndex"}, {"34", "killAnyCursor"},
            {"35", "listIndexesCursor"}, {"36", "listIndexes"}, {"37", "listDatabases"},
            {"40", "createDatabase"}, {"42", "createSearchIndexes"}, {"43", "dropSearchIndex"},
            {"45", "collMod"}};
        for (String[] n : names) {
            ACTIONS[Integer.parseInt(n[0])] = n[1];
        }
    }

    /**
     * read holds find, killCursors, killAnyCursor, listIndexesCursor, listIndexes and
     * listDatabases.
     */
    private static final long READ = 1L | (1L << 19) | (1L << 34) | (1L << 35) | (1L << 36) | (1L << 37);
    /** readWrite's write actions: insert, update, remove, create/drop collection, index, search index. */
    private static final long WRITE = 2L | 4L | 8L | (1L << 10) | (1L << 11) | (1L << 12) | (1L << 26)
            | (1L << 42) | (1L << 43);
    /** dbAdmin lists indexes and manages collections but does not read their documents. */
    private static final long DB_ADMIN = (1L << 10) | (1L << 11) | (1L << 12) | (1L << 26) | (1L << 42)
            | (1L << 43) | (1L << 45) | (READ & ~1L);
    private static final long USER_ADMIN = (1L << 9) | (1L << 13) | (1L << 16) | (1L << 18) | (1L << 20)
            | (1L << 21) | (1L << 24);
    /**
     * Permission bits of each role of MongoRole.ROLE_NAMES, in the same order. root's bits have
     * the high bit set, so that createUser and grantRolesToUser do not record it: only the DBA
     * login holds it.
     */
    private static final long[] ROLE_BITS = {
        READ, READ | WRITE, DB_ADMIN, USER_ADMIN, READ | WRITE | DB_ADMIN | USER_ADMIN, -1L };

    private List<MongoRole> roles = Collections.emptyList();

    /** The login's database and user name are not kept: the roles carry their own schemas. */
    public MongoPrivilege(String dbname, String username) {
    }

    public void setPermissions(List<MongoRole> roles) {
        this.roles = roles;
    }

    /**
     * Whether a role allows the action on the owner's schema. An owner of ANY_SCHEMA is satisfied
     * by a grant on any schema; root holds every action on every schema.
     */
    boolean hasPermission(String owner, long action) {
        for (MongoRole role : roles) {
            // A role outside ROLE_NAMES has 0 bits and never matches. When action holds several
            // bits, a role holding any one of them is enough.
            if ((getBuiltInRole(role.rolename) & action) == 0) {
                continue;
            }
            // owner is compared with ANY_SCHEMA by reference, so only the constant matches, not an
            // equal string. Other owners are compared ignoring case; root matches on every schema.
            if (owner == ANY_SCHEMA || "root".equals(role.rolename) || role.owner.equalsIgnoreCase(owner)) {
                return true;
            }
        }
        return false;
    }

    static String getAction(long action) {
        // The lowest set bit names the action. For 0, numberOfTrailingZeros is 64, and "0" is
        // returned.
        int bit = Long.numberOfTrailingZeros(action);
        return (bit < 64 && ACTIONS[bit] != null) ? ACTIONS[bit] : Long.toString(action);
    }

    /**
     * The permission bits of a built-in role, 0 for an unknown role.
     */
    static long getBuiltInRole(String roleName) {
        int code = MongoRole.roleNameToCode(roleName);
        // Codes start at 1, so code - 1 indexes ROLE_BITS, which must stay in the order of
        // ROLE_NAMES.
        return code == 0 ? 0 : ROLE_BITS[code - 1];
    }
}
