package oracle.ml;

import java.util.Objects;

import org.bson.BsonString;

/**
 * A role granted to a user in one schema.
 */
public class MongoRole {

    /** The built-in role names; a role's code is its index plus one. */
    static final String[] ROLE_NAMES = { "read", "readWrite", "dbAdmin", "userAdmin", "dbOwner", "root" };

    public final String owner;
    public final String rolename;

    public MongoRole(String owner, String rolename) {
        this.owner = owner;
        this.rolename = rolename;
    }

    /**
     * The code of a built-in role, or 0 for an unknown name.
     */
    static int roleNameToCode(String rolename) {
        // Names match case-sensitively. The array order fixes the codes, and
        // MongoPrivilege.ROLE_BITS is indexed by them.
        for (int i = 0; i < ROLE_NAMES.length; i++) {
            if (ROLE_NAMES[i].equals(rolename)) {
                return i + 1;
            }
        }
        return 0;
    }

    static BsonString getBsonRoleName(int code) {
        // A code outside 1..ROLE_NAMES.length gives null rather than an exception.
        return (code < 1 || code > ROLE_NAMES.length) ? null : new BsonString(ROLE_NAMES[code - 1]);
    }

    @Override
    public boolean equals(Object o) {
        // A null owner or role name equals only another null, consistently with hashCode.
        return o instanceof MongoRole && Objects.equals(owner, ((MongoRole) o).owner)
                && Objects.equals(rolename, ((MongoRole) o).rolename);
    }

    @Override
    public int hashCode() {
        return Objects.hash(owner, rolename);
    }
}
