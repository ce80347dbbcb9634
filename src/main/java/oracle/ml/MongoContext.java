package oracle.ml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.util.HashFuncs;
import oracle.sql.json.OracleJsonFactory;

import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * One client connection: it reads the client's messages, runs each command and sends the reply.
 * It also holds the connection's logins, SASL conversation and session.
 */
public class MongoContext implements Runnable {

    static final Logger log = Logger.getLogger(MongoContext.class.getName());

    public static final BsonValue BSON_DOUBLE_ONE = new BsonDouble(1.0);
    public static final BsonValue BSON_ONE = new BsonInt32(1);
    public static final BsonValue BSON_NEGONE = new BsonInt32(-1);
    public static final BsonInt32 BSON_ZERO = new BsonInt32(0);

    /** The command prototypes by wire name. */
    private static final Map<String, MongoCmd> COMMANDS = new HashMap<>();

    private static void register(MongoCmd... protos) {
        for (MongoCmd proto : protos) {
            COMMANDS.put(proto.subType.getName(), proto);
            // Each command is stored under its exact name and its lower-case name. For example,
            // "isMaster" is also found as "ismaster".
            COMMANDS.put(proto.subType.getName().toLowerCase(), proto);
        }
    }

    static {
        // A later register call for the same name replaces an earlier one.
        register(new MongoCmdStartup(MongoCmd.CmdType.HELLO),
                 new MongoCmdStartup(MongoCmd.CmdType.ISMASTER),
                 new MongoCmdStartup(MongoCmd.CmdType.PING),
                 new MongoCmdStartup(MongoCmd.CmdType.BUILDINFO),
                 new MongoCmdStartup(MongoCmd.CmdType.LISTCOMMANDS));
        register(new MongoCmdAuth(MongoCmd.CmdType.LOGOUT), new MongoCmdAuth(MongoCmd.CmdType.GETNONCE),
                 new MongoCmdAuth(MongoCmd.CmdType.AUTHENTICATE), new MongoCmdAuth(MongoCmd.CmdType.SASL_START),
                 new MongoCmdAuth(MongoCmd.CmdType.SASL_CONTINUE));
        register(new MongoCmdUser(MongoCmd.CmdType.CREATEUSER), new MongoCmdUser(MongoCmd.CmdType.UPDATEUSER),
                 new MongoCmdUser(MongoCmd.CmdType.DROPUSER), new MongoCmdUser(MongoCmd.CmdType.GRANTROLESTOUSERS),
                 new MongoCmdUser(MongoCmd.CmdType.REVOKEROLESFROMUSER),
                 new MongoCmdUser(MongoCmd.CmdType.DROPALLUSERSFROMDATABASE),
                 new MongoCmdUser(MongoCmd.CmdType.USERSINFO),
                 new MongoCmdUser(MongoCmd.CmdType._MERGEAUTHZCOLLECTIONS));
        register(new MongoCmdRole(MongoCmd.CmdType.CREATEROLE), new MongoCmdRole(MongoCmd.CmdType.DROPROLE),
                 new MongoCmdRole(MongoCmd.CmdType.DROPALLROLES), new MongoCmdRole(MongoCmd.CmdType.GRANTPRIVILEGES),
                 new MongoCmdRole(MongoCmd.CmdType.GRANTROLESTOROLE),
                 new MongoCmdRole(MongoCmd.CmdType.INVALIDATEUSERCACHE),
                 new MongoCmdRole(MongoCmd.CmdType.REVOKEPRIVILEGES),
                 new MongoCmdRole(MongoCmd.CmdType.REVOKEROLESFROMROLE),
                 new MongoCmdRole(MongoCmd.CmdType.ROLESINFO), new MongoCmdRole(MongoCmd.CmdType.UPDATEROLE));
        register(new MongoCmdSessions(MongoCmd.CmdType.STARTSESSION), new MongoCmdSessions(MongoCmd.CmdType.ENDSESSIONS),
                 new MongoCmdSessions(MongoCmd.CmdType.REFRESHSESSIONS),
                 new MongoCmdSessions(MongoCmd.CmdType.KILLSESSIONS),
                 new MongoCmdSessions(MongoCmd.CmdType.KILLALLSESSIONS),
                 new MongoCmdSessions(MongoCmd.CmdType.KILLALLSESSIONSBYPATTERN),
                 new MongoCmdSessions(MongoCmd.CmdType.COMMITTRANSACTION),
                 new MongoCmdSessions(MongoCmd.CmdType.ABORTTRANSACTION));
        register(new MongoCmdListIndexes(), new MongoCmdCreateIndexes(), new MongoCmdDropIndexes(),
                 new MongoCmdKillCursors(), new MongoCmdGetMore(), new MongoCmdFind(),
                 new MongoCmdListDatabases());
        register(new MongoCmdAggregate(), new MongoCmdCreateCollection(),
                 new MongoCmdDiagnostic(MongoCmd.CmdType.EXPLAIN),
                 new MongoCmdDiagnostic(MongoCmd.CmdType.GET_CMD_LINE_OPTS));
        register(new MongoCmdCreateSearchIndexes(), new MongoCmdDropSearchIndex());
        register(new MongoCmdCollMod());
        register(new MongoCmdDelete(), new MongoCmdUpdate());
    }

    private final MongoSharedServices shared;
    private final MongoServer global;
    private final Socket socket;
    private final MongoResponse response = new MongoResponse();
    private final MongoSodaManager mgr;
    /**
     * This connection's command instances, keyed by the name as sent, so "isMaster" and "ismaster"
     * each get their own copy.
     */
    private final Map<String, MongoCmd> commands = new HashMap<>();
    private final List<MongoLogin> logins = new ArrayList<>();
    /** The cursors this connection left open, closed when it ends. */
    private final Set<Long> cursors = new HashSet<>();
    private MongoAccessLog.RequestLog requestLog;
    private Conversation conversation;
    /** The nonce that getnonce issued, for the authenticate that follows it. */
    String nonce;
    private int conversationCounter;
    private MongoSession session;
    private int clientMajorVersion = 4;
    /** The server's count of security changes when this connection last read its roles. */
    private long securityOps;
    /**
     * Pre-incremented, so the first reply has id 1.
     */
    private int responseId;

    final HashFuncs hasher = new HashFuncs();

    MongoContext(MongoSharedServices shared, MongoServer global, Socket socket) {
        this.shared = shared;
        this.global = global;
        this.socket = socket;
        this.mgr = new MongoSodaManager(shared, global, null, shared.getJsonFactoryProvider(),
                shared.getJsonFactory(), shared.getCodecFactory(), this);
    }

    @Override
    public void run() {
        MongoAccessLog accessLog = shared.getAccessLog();
        // The client's port serves as the socket id in the access log.
        String socketId = Integer.toString(socket.getPort());
        accessLog.open(getClientAddress(), socket.getPort(), socketId, null, null);
        MongoAccessLog.CloseReason reason = MongoAccessLog.CloseReason.INPUT_SHUTDOWN;
        String message = null;
        // The socket is closed when the loop ends, whatever the reason.
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            MongoOp op;
            // A null message ends the loop, and the close reason stays INPUT_SHUTDOWN.
            while ((op = MongoOp.read(in)) != null) {
                BsonDocument reply = execute(op);
                // A moreToCome message still runs its command, but no reply is written.
                if (!op.moreToCome) {
                    op.writeReply(out, ++responseId, reply);
                }
            }
        } catch (IOException e) {
            reason = MongoAccessLog.CloseReason.FAILURE;
            message = e.getMessage();
        } catch (MongoSodaException e) {
            reason = MongoAccessLog.CloseReason.INVALID;
            message = e.getMessage();
        } finally {
            // Closes every cursor this connection left open. removeCursor returns null for a
            // cursor already closed, which is skipped.
            for (long id : cursors) {
                MongoCursor cursor = global.removeCursor(id);
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (IOException e) {
                        log.log(Level.WARNING, "cursor close failed", e);
                    }
                }
            }
            // The manager is closed after the cursors.
            mgr.close();
            accessLog.close(getClientAddress(), socketId, null, null, reason, message);
        }
    }

    /**
     * Runs the command of one message and returns the reply document.
     */
    BsonDocument execute(MongoOp op) {
        BsonDocument cmd = op.body;
        String db = op.queryDb;
        // A string $db field takes precedence over the message's database.
        BsonValue dbVal = cmd.get(MongoCmd.DB_FIELD_NAME);
        if (dbVal != null && dbVal.isString()) {
            db = dbVal.asString().getValue();
        }
        requestLog = shared.getAccessLog().startRequest(this, db, op.getLength());
        // The response is shared by all commands of this connection, so it is cleared before each
        // one.
        response.reset();
        MongoCmd command = null;
        BsonDocument body;
        try {
            // An empty command has the name "", which lookupCommand rejects as an unknown command.
            String name = cmd.isEmpty() ? "" : cmd.getFirstKey();
            requestLog.write("cmd", name);
            command = lookupCommand(name, db);
            // Instances are reused across messages, so each command's state is cleared before it
            // runs.
            command.reset();
            command.setSessionFromMsg(db, cmd);
            // commitTransaction and abortTransaction find their transaction themselves, so that
            // ending an unknown one is an error for commit and nothing for abort.
            boolean ends = command.subType == MongoCmd.CmdType.COMMITTRANSACTION
                    || command.subType == MongoCmd.CmdType.ABORTTRANSACTION;
            // except a commit of a transaction that ran out of time: setTransaction rolls it back and fails
            if (command.subType == MongoCmd.CmdType.COMMITTRANSACTION && cmd.isInt64("txnNumber")) {
                // No transaction, or a valid one, leaves commit to find it itself. A transaction
                // that is no longer valid goes through setTransaction.
                MongoTransaction txn = mgr.getTransaction(mgr.getLsid(cmd), cmd.getInt64("txnNumber").getValue());
                ends = txn == null || txn.isTxnValid();
            }
            // The transaction is set up for every other command. When setTransaction returns true
            // for a command without transaction support, the command fails before it runs.
            if (!ends && mgr.setTransaction(cmd, db, this) && !command.supportTxn()) {
                throw MongoSodaException.buildException(MongoMessage.RR_TRANSACTION_ERROR,
                        "Command " + name + " is not supported in a transaction");
            }
            command.executeCmd(db, cmd, op.docSeq);
            body = response.getBody();
            // A command that built no body replies with ok 1 alone.
            if (body == null) {
                body = new BsonDocument("ok", BSON_DOUBLE_ONE);
            }
        } catch (MongoSodaException e) {
            body = new BsonDocument("ok", new BsonDouble(0));
            formatError(body, e);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "command failed", e);
            body = new BsonDocument("ok", new BsonDouble(0));
            formatError(body, new MongoSodaException(MongoMessage.EX_INTERNAL.get(MongoServer.renderException(e)),
                    MongoMessage.EX_INTERNAL.getKey()));
        }
        // A new open cursor is recorded. Ids of cursors that no longer exist globally are dropped
        // first, so the set does not keep closed cursors.
        if (response.getCursorId() != 0) {
            cursors.removeIf(id -> global.getCursor(id) == null);
            cursors.add(response.getCursorId());
        }
        // A command that was not found (null) is still logged.
        if (command == null || command.isLogged()) {
            requestLog.endRequest(this, op);
        }
        return body;
    }

    /**
     * This connection's instance of the named command; an unknown name is CommandNotFound.
     */
    MongoCmd lookupCommand(String name, String db) throws MongoSodaException {
        MongoCmd command = commands.get(name);
        if (command == null) {
            MongoCmd proto = COMMANDS.get(name);
            if (proto == null) {
                proto = COMMANDS.get(name.toLowerCase());
            }
            if (proto == null) {
                throw MongoSodaException.buildException(MongoMessage.EX_BAD_COMMAND, name);
            }
            command = proto.copy(this);
            commands.put(name, command);
        }
        return command;
    }

    /**
     * The registered commands, by wire name.
     */
    static List<MongoCmd> getCommands() {
        List<MongoCmd> list = new ArrayList<>();
        for (Map.Entry<String, MongoCmd> e : COMMANDS.entrySet()) {
            if (e.getKey().equals(e.getValue().subType.getName())) {
                list.add(e.getValue());
            }
        }
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * Adds errmsg, code and codeName to an error reply or a writeErrors entry.
     */
    static void formatError(BsonDocument err, MongoSodaException ex) {
        String msg = ex.getErrorMessage();
        if (msg == null) {
            msg = ex.getMessage();
        }
        int code = ex.getErrorCode();
        // The prefix and code go into the message only when there is no MongoDB code and code is
        // not -1. For example, prefix P and code 12 give "P-12: " before the message.
        if (ex.getMongoErrorCode() == -1 && code != -1) {
            msg = ex.getErrorPrefix() + "-" + code + ": " + msg;
        }
        // String.valueOf turns a null message into the text "null".
        err.put("errmsg", new BsonString(String.valueOf(msg)));
        err.put("code", new BsonInt32(code));
        String codeName = ex.getExpectedPrefix();
        // Without an expected prefix, the codeName is "Location" followed by the code, for example
        // "Location12".
        err.put("codeName", new BsonString(codeName != null ? codeName : "Location" + code));
    }

    public MongoResponse getResponse() {
        return response;
    }

    public MongoSodaManager getSodaManager() {
        return mgr;
    }

    public MongoConfiguration getConfiguration() {
        return shared.getMongoConfiguration();
    }

    public DatabaseServices getDatabaseServices() {
        return shared.getDatabaseServices();
    }

    public OracleJsonFactory getJsonFactory() {
        return shared.getJsonFactory();
    }

    public MongoServerVersion getVersion() {
        return shared.getDatabaseServices().getDatabaseSettings().getVersion();
    }

    public MongoAccessLog.RequestLog getRequestLog() {
        return requestLog;
    }

    public void logAttr(String name, long value) {
        requestLog.write(name, value);
    }

    public void logAttr(String name, boolean value) {
        requestLog.write(name, value);
    }

    public void logAttr(String name, String value) {
        requestLog.write(name, value);
    }

    public BsonString stringToBson(String s) {
        return new BsonString(s);
    }

    String getClientAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    int getClientMajorVersion() {
        return clientMajorVersion;
    }

    /**
     * Takes the client's version from the metadata of the first hello when the client is the
     * legacy mongo shell; other drivers number their own versions and keep the default.
     */
    void setClientMetadata(BsonDocument client) {
        BsonValue driver = client.get("driver");
        if (driver != null && driver.isDocument() && driver.asDocument().isString("version")
                && new BsonString("MongoDB Internal Client").equals(driver.asDocument().get("name"))) {
            String version = driver.asDocument().getString("version").getValue();
            try {
                // Everything from the first non-digit on is removed. For example, "4.4.6" gives 4.
                // A version starting with a non-digit gives "", which fails to parse and keeps the
                // default.
                clientMajorVersion = Integer.parseInt(version.replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException e) {
                // keep the default
            }
        }
    }

    // ---- sessions

    void setSession(byte[] lsid, String dbname) {
        // A new session is made only when the lsid differs from the current session's key.
        if (session == null || !session.getSessionKey().equals(oracle.json.util.ByteArray.rawToHex(lsid))) {
            session = new MongoSession(lsid);
        }
    }

    MongoSession getCurrentSession() {
        return session;
    }

    /**
     * Starts a session with a new random id.
     */
    MongoSession createSession(String dbname) {
        UUID id = UUID.randomUUID();
        // The 16 bytes are the UUID's most significant 8 bytes followed by the least significant
        // 8.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(16);
        b.putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits());
        session = new MongoSession(b.array());
        return session;
    }

    public boolean isInTransaction() {
        return mgr.isInTransaction();
    }

    // ---- logins

    void addLogin(MongoLogin login) {
        // Logging in again as the same user of the same database replaces the earlier login.
        logins.removeIf(l -> l.dbname.equals(login.dbname) && l.username.equals(login.username));
        logins.add(login);
    }

    /**
     * Logs every user of the database out; false when none was logged in.
     */
    boolean logout(String dbname) {
        return logins.removeIf(l -> l.dbname.equals(dbname));
    }

    MongoLogin findLogin(String dbname, String username) {
        for (MongoLogin l : logins) {
            if (l.dbname.equals(dbname) && l.username.equals(username)) {
                return l;
            }
        }
        return null;
    }

    /**
     * A login with the root role, or null.
     */
    MongoLogin getDBALogin() {
        for (MongoLogin l : logins) {
            // The first login whose privilege allows this action with an empty owner is returned.
            if (l.privilege != null && l.privilege.hasPermission("", 1L << 40)) {
                return l;
            }
        }
        return null;
    }

    boolean findPermission(String owner, String collection, long action) throws MongoSodaException {
        // Roles are read again when the global count of security changes has moved since this
        // connection last read them.
        if (securityOps != global.securityOps.get()) {
            reloadRoles();
        }
        for (MongoLogin l : logins) {
            // Any one login holding the permission is enough.
            if (l.privilege != null && l.privilege.hasPermission(owner, action)) {
                return true;
            }
        }
        return false;
    }

    String nameFromCache(String dbname) {
        return dbname.toLowerCase();
    }

    /**
     * Gives a login with a stored credential the privilege of the roles granted to it; without a
     * handler, the user is read through the handler of the login's database.
     */
    void loadRoles(MongoSodaHandler handler, MongoLogin login) throws MongoSodaException {
        if (handler == null) {
            handler = mgr.getHandler(login.dbname);
        }
        MongoPrivilege priv = new MongoPrivilege(login.dbname, login.username);
        priv.setPermissions(handler.getRoles(login.userid));
        login.privilege = priv;
    }

    /**
     * After a change of users or roles: the roles of this connection's logins with a stored
     * credential are read again, so that the change counts at once; other connections read theirs
     * at their next permission check.
     */
    void markSecurityOp() throws MongoSodaException {
        global.securityOps.incrementAndGet();
        reloadRoles();
    }

    private void reloadRoles() throws MongoSodaException {
        // The count is taken before the roles are read, so a change made during the reload causes
        // another reload at the next check.
        securityOps = global.securityOps.get();
        for (MongoLogin l : logins) {
            // External logins keep the privilege they have; only logins with a stored credential
            // are read again.
            if (!l.external) {
                loadRoles(null, l);
            }
        }
    }

    /**
     * Nothing to clear: the connection keeps no last error.
     */
    void clearErrors() {
    }

    /**
     * Nothing to keep: the connection keeps no last error.
     */
    void putError(MongoSodaException e) {
    }

    /**
     * A filter or a stored document as the commands read it: both come as BSON with their types,
     * so there is nothing to decode and the document itself is returned.
     */
    BsonDocument decode(BsonDocument doc) {
        return doc;
    }

    /**
     * The names of the databases, in lower case.
     */
    List<String> getDatabases() throws MongoSodaException {
        return global.getDatabaseNames(shared, requestLog);
    }

    /**
     * The credential types a new user gets when createUser names no mechanisms, as a bitmask (bit
     * n-1 for credential code n of MongoUser).
     */
    int getDefaultCreds() {
        return MongoUser.DEFAULT_CREDS;
    }

    // ---- SASL conversations

    /**
     * The state of one SCRAM exchange between saslStart and saslContinue.
     */
    static class Conversation {
        final int id;
        final String dbname;
        final String username;
        byte[] userid;
        byte[] stored_key;
        byte[] server_key;
        String method;
        String nonce;
        byte[] clientMsg;
        byte[] serverMsg;
        private boolean done;

        Conversation(int id, String dbname, String username) {
            this.id = id;
            this.dbname = dbname;
            this.username = username;
        }

        void setUserInfo(byte[] userid) {
            this.userid = userid;
        }

        void setKeyInfo(byte[] storedKey, byte[] serverKey) {
            this.stored_key = storedKey;
            this.server_key = serverKey;
        }

        void setCryptoInfo(String method, String nonce) {
            this.method = method;
            this.nonce = nonce;
        }

        void setMessages(byte[] clientFirstBare, byte[] serverFirst) {
            this.clientMsg = clientFirstBare;
            this.serverMsg = serverFirst;
        }

        boolean isDone() {
            return done;
        }

        void setIsDone(boolean done) {
            this.done = done;
        }
    }

    Conversation startConversation(String dbname, String username) {
        // A new conversation replaces any open one. Ids count up from 1 for each connection.
        conversation = new Conversation(++conversationCounter, dbname, username);
        return conversation;
    }

    Conversation getConversation(int id) {
        // Only the current conversation's id matches; an earlier id gets null.
        return (conversation != null && conversation.id == id) ? conversation : null;
    }

    /**
     * Ends the open conversation; false when there was none.
     */
    boolean endConversation() {
        boolean open = conversation != null;
        conversation = null;
        return open;
    }

    // ---- help texts

    /**
     * Builds the help text of one command for listCommands.
     */
    public static class HelpBuilder {
        private final StringBuilder text = new StringBuilder();
        private boolean adminOnly;
        private boolean firstArgument;

        public void addText(String s) {
            text.append(s);
        }

        public void setAdminOnly() {
            adminOnly = true;
        }

        public void startExample() {
            text.append("\n  { ");
            firstArgument = true;
        }

        public void addArgument(String name, String value) {
            addArgument(name, value, false);
        }

        /**
         * An optional argument is shown in brackets.
         */
        public void addArgument(String name, String value, boolean optional) {
            // For example: "{ find: <collection name>, [filter: <query>] }"; no comma is written
            // before the first argument.
            text.append(firstArgument ? "" : ", ").append(optional ? "[" : "")
                .append(name).append(": ").append(value).append(optional ? "]" : "");
            firstArgument = false;
        }

        public void endExample() {
            text.append(" }");
        }

        BsonDocument toBson() {
            BsonDocument doc = new BsonDocument("help", new BsonString(text.toString()));
            doc.put("adminOnly", BsonBoolean.valueOf(adminOnly));
            return doc;
        }
    }
}
