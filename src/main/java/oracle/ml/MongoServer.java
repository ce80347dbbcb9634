package oracle.ml;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.json.common.DocumentCodecFactory;
import oracle.json.util.HashFuncs;
import oracle.ml.oson.BsonOsonCodecFactory;

import org.bson.BsonDocument;

/**
 * The server: it listens for MongoDB clients and serves each connection on its own thread with a
 * MongoContext. It also keeps what connections share: open cursors and transactions.
 */
public class MongoServer {

    static final Logger log = Logger.getLogger(MongoServer.class.getName());

    private final MongoSharedServices shared;
    /**
     * Cursors are shared by all connections and keyed by the number that assignCursor gives.
     */
    private final ConcurrentHashMap<Long, MongoCursor> cursors = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, MongoTransaction> transactions = new ConcurrentHashMap<>();
    /**
     * incrementAndGet returns the new value, so numbers start at 1 and 0, which replies use for
     * "no cursor", is never assigned.
     */
    private final AtomicLong cursorCounter = new AtomicLong();
    /** Counts changes of users and roles: each connection reloads its logins' roles when it moved. */
    final AtomicLong securityOps = new AtomicLong();
    private ServerSocket serverSocket;
    /**
     * A daemon thread, so the reaper does not keep the JVM alive.
     */
    private final ScheduledExecutorService reaper = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "mongo-txn-reaper");
        t.setDaemon(true);
        return t;
    });

    public MongoServer(MongoConfiguration conf) {
        this.shared = new MongoSharedServices(conf, new JdbcDatabaseServices(conf), new LoggingAccessLog());
    }

    /**
     * Starts the server with the settings file named by the one argument.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: MongoServer <settings file>");
            System.exit(2);
        }
        MongoServer server = new MongoServer(MongoConfiguration.load(args[0]));
        int port = server.start();
        log.info("listening on " + server.shared.getMongoConfiguration().getHost() + ":" + port);
    }

    /**
     * Opens the listening socket and starts accepting clients; returns the port (a configured
     * port of 0 takes a free one).
     */
    public int start() throws IOException {
        MongoConfiguration conf = shared.getMongoConfiguration();
        // The socket is bound to the configured host only, with a backlog of 50 pending
        // connections.
        serverSocket = new ServerSocket(conf.getPort(), 50, InetAddress.getByName(conf.getHost()));
        Thread acceptor = new Thread(this::acceptLoop, "mongo-accept");
        acceptor.start();
        // Expired transactions are checked every second, starting one second after start.
        reaper.scheduleAtFixedRate(this::endExpiredTransactions, 1, 1, TimeUnit.SECONDS);
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        // The loop ends once stop closes the socket. The accept then throws, and that exception is
        // not logged because the socket is closed.
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                // Each client gets its own daemon thread, named after its remote port.
                Thread t = new Thread(new MongoContext(shared, this, socket),
                        "mongo-conn-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log.log(Level.WARNING, "accept failed", e);
                }
            }
        }
    }

    /**
     * Stops accepting clients.
     */
    public void stop() throws IOException {
        serverSocket.close();
        reaper.shutdownNow();
    }

    /**
     * The schema that keeps a MongoDB database.
     */
    public static String schemaFromDb(String dbname) {
        // Database names map to upper-case schemas and back to lower case: "myDb" gives "MYDB" and
        // comes back as "mydb".
        return dbname == null ? null : dbname.toUpperCase();
    }

    /**
     * The MongoDB database name of a schema, the inverse of schemaFromDb.
     */
    public static String dbFromSchema(String schema) {
        return schema == null ? null : schema.toLowerCase();
    }

    public static String renderException(Throwable e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /**
     * A factory of codecs from BSON documents to the binary JSON image.
     */
    public static DocumentCodecFactory<BsonDocument> createTranscoderFactory() {
        return new BsonOsonCodecFactory();
    }

    long assignCursor() {
        return cursorCounter.incrementAndGet();
    }

    void putCursor(MongoCursor cursor) {
        cursors.put(cursor.getNumber(), cursor);
    }

    MongoCursor getCursor(long number) {
        return cursors.get(number);
    }

    MongoCursor removeCursor(long number) {
        return cursors.remove(number);
    }

    /**
     * Rolls back and drops the transactions whose time is up, so that a client that went away
     * leaves nothing open.
     */
    private void endExpiredTransactions() {
        // Iterating the concurrent map is weakly consistent: transactions added during the pass
        // may be missed until the next one.
        for (MongoTransaction txn : transactions.values()) {
            if (!txn.isTxnValid()) {
                try {
                    // false rolls the transaction back.
                    txn.endTransaction(false);
                } catch (MongoSodaException e) {
                    log.log(Level.WARNING, "rollback of expired transaction failed", e);
                }
                // The entry is dropped even when the rollback failed. The two-argument remove
                // keeps a different transaction put under the same key in the meantime.
                transactions.remove(txn.getSessionKey(), txn);
            }
        }
    }

    void putTransaction(MongoTransaction txn) {
        transactions.put(txn.getSessionKey(), txn);
    }

    MongoTransaction getTransaction(String sessionKey) {
        return transactions.get(sessionKey);
    }

    MongoTransaction removeTransaction(String sessionKey) {
        return transactions.remove(sessionKey);
    }

    /**
     * The databases of the schemas the database knows.
     */
    List<String> getDatabaseNames(MongoSharedServices shared, MongoAccessLog.RequestLog requestLog)
            throws MongoSodaException {
        List<String> names = new ArrayList<>();
        for (String schema : shared.getDatabaseServices().getUsers(requestLog)) {
            // Every schema the database lists becomes a database, lower-cased.
            names.add(dbFromSchema(schema));
        }
        return names;
    }

    /**
     * Stores a user's credentials, one for each credential code n whose bit n-1 is set in
     * credbits: MONGO/MD5 keeps the digest; MONGO/SHA1 is the SCRAM credential of the digest,
     * which SCRAM-SHA-1 clients prove; MONGO/SHA256 is the SCRAM credential of the password
     * itself, which SCRAM-SHA-256 clients prove (the digest stands in when no password is given,
     * digestPassword false). An update that names no mechanisms keeps the user's credential types.
     * The credentials replace the user's earlier ones.
     */
    static void updateCredentials(MongoSodaHandler h, HashFuncs hasher, String username, byte[] userid,
            String pwd, String digest, int credbits, boolean isUpdate) throws MongoSodaException {
        // Code n is bit n-1: code 3 is bit value 4. An update without mechanisms asks for every
        // type and keeps the bits of those the user holds.
        if (isUpdate && credbits == 0) {
            // One bit per credential type: with three types this mask would be 7.
            Map<String, String> held = heldCredentials(h, username, (1 << MongoUser.CRED_TYPES.length) - 1);
            for (int code = 1; code <= MongoUser.CRED_TYPES.length; code++) {
                if (held.containsKey(MongoUser.credentialTypeForCode(code))) {
                    credbits |= 1 << (code - 1);
                }
            }
        }
        Map<String, String> creds = new HashMap<>();
        try {
            for (int code = 1; code <= MongoUser.CRED_TYPES.length; code++) {
                if ((credbits & (1 << (code - 1))) == 0) {
                    continue;
                }
                // The MD5 credential is the digest itself.
                String cred = digest;
                if (code != MongoUser.MONGO_CRED_MD5) {
                    // SHA-1 always uses the digest. SHA-256 uses the password when one is given.
                    String secret = (code == MongoUser.MONGO_CRED_SHA256 && pwd != null) ? pwd : digest;
                    cred = new String(MongoUser.computeMongoScramCredential(hasher, secret,
                            MongoUser.algorithmForCode(code)), StandardCharsets.UTF_8);
                }
                creds.put(MongoUser.credentialTypeForCode(code), cred);
            }
        } catch (GeneralSecurityException e) {
            throw new MongoSodaException(e);
        }
        h.setCredentials(username, creds);
    }

    /**
     * Keeps only the user's credentials whose types are in credbits.
     */
    static void reduceCredentials(MongoSodaHandler h, String username, byte[] userid, int credbits)
            throws MongoSodaException {
        // Only the held types among credbits are read, so the check below finds the requested
        // types the user lacks.
        Map<String, String> creds = heldCredentials(h, username, credbits);
        // as in MongoDB, the mechanisms must be a subset of the ones the user has
        for (int code = 1; code <= MongoUser.CRED_TYPES.length; code++) {
            String type = MongoUser.credentialTypeForCode(code);
            if ((credbits & (1 << (code - 1))) != 0 && !creds.containsKey(type)) {
                throw MongoSodaException.buildException(MongoMessage.RR_INVALID_VALUE, type, "mechanisms");
            }
        }
        // Setting only the held subset drops every type outside credbits.
        h.setCredentials(username, creds);
    }

    /**
     * The user's credentials of the types in credbits, by type.
     */
    private static Map<String, String> heldCredentials(MongoSodaHandler h, String username, int credbits)
            throws MongoSodaException {
        Map<String, String> creds = new HashMap<>();
        for (int code = 1; code <= MongoUser.CRED_TYPES.length; code++) {
            String type = MongoUser.credentialTypeForCode(code);
            // A type outside credbits is not looked up at all.
            MongoUser user = (credbits & (1 << (code - 1))) == 0 ? null : h.getCredential(username, type);
            if (user != null) {
                creds.put(type, user.credential);
            }
        }
        return creds;
    }
}
