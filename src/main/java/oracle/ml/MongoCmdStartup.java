/*
 * Answers the first commands a client sends. One class serves hello, isMaster, ping, buildInfo and
 * listCommands, choosing by the subType that each registered prototype carries and copy keeps.
 * executeCmd fills the body for its subtype and then always adds ok 1. isLogged returns false, so
 * these commands are not logged as requests. getHostName is a separate static helper.
 */
package oracle.ml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDateTime;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;

/**
 * The commands a client sends first: hello and isMaster, ping, buildInfo and listCommands.
 */
public class MongoCmdStartup extends MongoCmd {

    /** The wire versions of MongoDB 7.0. */
    private static final int MAX_WIRE_VERSION = 21;

    public MongoCmdStartup(CmdType subType) {
        super(subType);
    }

    private MongoCmdStartup(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    @Override
    public MongoCmdStartup copy(MongoContext ctx) {
        return new MongoCmdStartup(ctx, subType);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        // Any subtype other than the first four gets the listCommands help text.
        MongoMessage help = subType == CmdType.HELLO ? MongoMessage.HLP_HELLO
                : subType == CmdType.ISMASTER ? MongoMessage.HLP_ISMASTER
                : subType == CmdType.PING ? MongoMessage.HLP_PING
                : subType == CmdType.BUILDINFO ? MongoMessage.HLP_BUILDINFO : MongoMessage.HLP_LISTCOMMANDS;
        bldr.addText(help.get());
    }

    @Override
    protected boolean isLogged() {
        // MongoContext.execute ends the request log entry only for commands that return true, so
        // these commands leave no request record.
        return false;
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docs) throws MongoSodaException {
        BsonDocument body = response.initBody();
        switch (subType) {
        case HELLO:
        case ISMASTER:
            // Only a document-valued client field is passed on; setClientMetadata takes a version
            // from it only for the legacy shell.
            if (cmd.isDocument("client")) {
                ctx.setClientMetadata(cmd.getDocument("client"));
            }
            ServiceLimits limits = ctx.getDatabaseServices().getServiceLimits();
            body.put("helloOk", BsonBoolean.TRUE);
            // hello answers with isWritablePrimary, isMaster with ismaster, both true.
            body.put(subType == CmdType.HELLO ? "isWritablePrimary" : "ismaster", BsonBoolean.TRUE);
            body.put("msg", new BsonString("isdbgrid"));
            body.put("maxBsonObjectSize", new BsonInt32(limits.getMaxBsonObjectSize()));
            body.put("maxMessageSizeBytes", new BsonInt32(limits.getMaxMessageSizeBytes()));
            body.put("maxWriteBatchSize", new BsonInt32(limits.getMaxWriteBatchSize()));
            body.put("localTime", new BsonDateTime(System.currentTimeMillis()));
            body.put("logicalSessionTimeoutMinutes", new BsonInt32(MongoCmdSessions.SESSION_TIMEOUT));
            body.put("minWireVersion", MongoContext.BSON_ZERO);
            body.put("maxWireVersion", new BsonInt32(MAX_WIRE_VERSION));
            body.put("readOnly", BsonBoolean.FALSE);
            // Mechanisms are listed only when the client names a user as a string.
            if (cmd.isString("saslSupportedMechs")) {
                putSaslMechanisms(body, cmd.getString("saslSupportedMechs").getValue());
            }
            break;
        case BUILDINFO:
            MongoServerVersion version = ctx.getVersion();
            BsonArray versionArray = new BsonArray();
            for (int part : version.getVersionArray()) {
                versionArray.add(new BsonInt32(part));
            }
            body.put("version", new BsonString(version.getVersion()));
            body.put("versionArray", versionArray);
            body.put("bits", new BsonInt32(64));
            body.put("maxBsonObjectSize",
                     new BsonInt32(ctx.getDatabaseServices().getServiceLimits().getMaxBsonObjectSize()));
            break;
        case LISTCOMMANDS:
            BsonDocument commands = new BsonDocument();
            // getCommands lists each command once under its exact wire name, skipping the
            // lower-case aliases, sorted; each one fills a fresh HelpBuilder.
            for (MongoCmd command : MongoContext.getCommands()) {
                MongoContext.HelpBuilder help = new MongoContext.HelpBuilder();
                command.getCommandInfo(help);
                commands.put(command.subType.getName(), help.toBson());
            }
            body.put("commands", commands);
            break;
        default:
            break;
        }
        // Added after the switch, so every subtype, ping included, replies with ok 1.
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * Adds saslSupportedMechs: the SCRAM mechanisms whose credentials the user "db.user" has. An
     * unknown user or database adds nothing.
     */
    private void putSaslMechanisms(BsonDocument body, String dbUser) {
        // For "admin.alice", dot is 5, giving database "admin" and user "alice". Without a dot,
        // dot is -1, the database is null and substring(0) keeps the whole string as the user.
        int dot = dbUser.indexOf('.');
        BsonArray mechanisms = new BsonArray();
        try {
            MongoSodaHandler handler = mgr.getHandler(dot < 0 ? null : dbUser.substring(0, dot));
            // A null handler skips the loop; codes run from the SHA-1 code through the SHA-256
            // code inclusive, and each name is found at index code minus one.
            for (int code = MongoUser.MONGO_CRED_SHA1; handler != null && code <= MongoUser.MONGO_CRED_SHA256; code++) {
                if (handler.getCredential(dbUser.substring(dot + 1), MongoUser.credentialTypeForCode(code)) != null) {
                    mechanisms.add(new BsonString(MongoUser.SCRAM_NAMES[code - 1]));
                }
            }
        } catch (MongoSodaException e) {
            // A failure drops any mechanisms already found, so an error adds nothing, just like an
            // unknown user.
            mechanisms.clear();
        }
        // An empty list is left out instead of being sent as an empty array.
        if (!mechanisms.isEmpty()) {
            body.put("saslSupportedMechs", mechanisms);
        }
    }

    /**
     * The name of this machine, as the server reports it.
     */
    public static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            // When the local host name cannot be resolved, "localhost" is reported.
            return "localhost";
        }
    }
}
