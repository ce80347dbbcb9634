package oracle.ml;

/**
 * A user logged in on a client connection, with the privilege its roles give.
 */
public class MongoLogin {

    final String dbname;
    final String username;
    final byte[] userid;
    /** True for a login checked by the database itself ($external). */
    final boolean external;
    /**
     * The constructor leaves this null; it is assigned after the login is built.
     */
    MongoPrivilege privilege;

    MongoLogin(String dbname, String username, byte[] userid, String clientAddress, boolean external) {
        this.dbname = dbname;
        this.username = username;
        this.userid = userid;
        this.external = external;
    }
}
