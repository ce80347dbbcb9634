package oracle.ml;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import oracle.json.common.Configuration;
import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;
import oracle.ml.generic.GrantManager;

import org.bson.BsonBinary;
import org.bson.BsonBinarySubType;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * This class implements Mongo Auth commands.
 * It handles the commands: logout, authenticate, getnonce,
 * saslStart, saslContinue
 */
public class MongoCmdAuth extends MongoCmd {

    String dbName;

    /**
     * Authentication mode strings
     */
    final static String AUTH_INTERNAL = "internal";
    final static String AUTH_EXTERNAL = "external";

    private final static BsonBinary EMPTY_PAYLOAD = 
            new BsonBinary(BsonBinarySubType.BINARY, new byte[0]);

    BsonDocument body = null;
    String username = null;
    String clientMsg = null;
    String nonce = null;
    String proof = null;
              
    /**
     * class constructor with context
     * @param ctx the protocol context for this instance.
     * @param subType the command name for this instance
     */
    private MongoCmdAuth(MongoContext ctx, CmdType subType) {
        super(ctx, subType);
    }

    /**
    * class constructor
    * @param subType the command name for this instance
    */
    public MongoCmdAuth(CmdType subType) {
        super(subType);
    }

    /**
     * Reset the internal state machine for this command instance.
     */
    @Override
    void reset() {
        super.reset();
        dbName = null;
        userid = null;
    }

    /**
     * Command Auth do not support Txn.
     * @return false
     */
    @Override
    public boolean supportTxn() {
        return false;
    }

    /**
     * Get help text for command Auth commands
     * @param bldr the HelpBuilder instance
     */
    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        switch(this.subType) {
            case LOGOUT:
                bldr.addText(MongoMessage.HLP_LOGOUT.get());
                break;
            default:
                bldr.addText(MongoMessage.HLP_INTERNAL.get(this.subType.getName()));
                break;
        }
    }

    /**
     * Create a copy of the current command.
     * @param ctx the protocol context for the copy of the command.
     */
    @Override
    public MongoCmdAuth copy(MongoContext ctx){
        return new MongoCmdAuth(ctx, subType);
    }

    /**
     * Execute a command Auth command.
     * @param dbname the current database name
     * @param cmd the received message
     * @param data the message sequence (not used)
     */
    @Override
    public void executeCmd(String dbname, BsonDocument cmd, List<BsonDocument> data)
            throws  MongoSodaException {
        dbName = dbname;
        try {
            body = response.initBody();

            switch (subType) {
                case LOGOUT :
                    if (ctx.endConversation()) log.warning("logout out of sequence");
                    MongoAccessLog.RequestLog writer = ctx.getRequestLog();
                    writer.write("db", dbName);
                    if (!ctx.logout(dbname)) {
                        throw buildException(MongoMessage.RR_NOT_LOGGED_IN, dbname);
                    }
                    ctx.clearErrors();
                    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
                    break;
                case GETNONCE :
                    if (ctx.endConversation()) log.warning("getnonce out of sequence");
                    nonce = generateNonce();
                    ctx.nonce = nonce;
                    body.put("nonce", new BsonString(nonce));
                    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
                    break;
                case AUTHENTICATE :
                    if (ctx.endConversation()) log.warning("authenticate out of sequence");
                    if (AUTH_EXTERNAL.equals(ctx.getConfiguration().getAuthMode())) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    String user = getStringValue(cmd, "user", true);
                    String key = getStringValue(cmd, "key", true);
                    nonce = getStringValue(cmd, "nonce", true);
                    // only the nonce that getnonce issued on this connection, used up by the login
                    if (!nonce.equals(ctx.nonce)) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    String sdigest = lookupDigest(user);
                    if (sdigest == null) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    sdigest = nonce + user + sdigest;
                    sdigest = ByteArray.rawToHex(ctx.hasher.MD5(sdigest));
                    if (!key.equalsIgnoreCase(sdigest)) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    writer = ctx.getRequestLog();
                    writer.write("db", dbName);
                    writer.write("user", user);
                    logUserIn(dbname, user, userid);
                    ctx.nonce = null;
                    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
                    break;
                case SASL_START :
                    String mechanism = getStringValue(cmd, "mechanism", true);
                    String message = getPayload(cmd);                    
                    if (mechanism.equals("PLAIN")) {
                        runPlainLogin(message);
                        return;
                    }

                    // non plain password SASL calls should not occur w/ external auth
                    if(AUTH_EXTERNAL.equals(ctx.getConfiguration().getAuthMode())) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    
                    int credCode = MongoUser.mechNameToCode(mechanism);
                    if (credCode <= 0) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    String method = MongoUser.algorithmForCode(credCode);
                    if (!parseStartSASL(message)) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    writer = ctx.getRequestLog();
                    writer.write("db", dbName);
                    writer.write("user", username);
                    
                    nonce = nonce + generateNonce();
                    lookupScramCredential(username, credCode);
                    StringBuilder sb = new StringBuilder(100);
                    sb.append("r=");
                    sb.append(nonce);
                    sb.append(",s=");
                    sb.append(ByteArray.encode64(salt));
                    sb.append(",i=");
                    sb.append(Integer.toString(num_iters));
                    message = sb.toString();
                    byte [] payload = message.getBytes(Configuration.DEFAULT_CHARSET);
                    MongoContext.Conversation conv = ctx.startConversation(dbname, username);
                    if (conv == null) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    conv.setUserInfo(userid);
                    conv.setKeyInfo(stored_key, server_key);
                    conv.setCryptoInfo(method, nonce);
                    conv.setMessages(clientMsg.getBytes(Configuration.DEFAULT_CHARSET), payload);
                    
                    ctx.logAttr("convId", conv.id);
                    body.put("conversationId", new BsonInt32(conv.id));
                    body.put("done", BsonBoolean.FALSE);
                    body.put("payload", new BsonBinary(BsonBinarySubType.BINARY, payload));
                    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
                    break;
                case SASL_CONTINUE :
                    int conversationId = 0;
                    if (cmd.containsKey("conversationId")) {
                        BsonValue cid = cmd.get("conversationId");
                        if (cid.isInt32()) conversationId = cid.asInt32().getValue();
                        else if (cid.isNull()) conversationId = 0;
                        else throwInvalidType(cid, "conversationId");
                    }
                    
                    writer = ctx.getRequestLog();
                    writer.write("conId", conversationId);

                    conv = ctx.getConversation(conversationId);
                    if (conv == null) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    ctx.logAttr("convId", conversationId);
                    
                    if (conv.isDone()) {
                        ctx.endConversation();
                        ctx.logAttr("done", true);
                        body.put("payload", EMPTY_PAYLOAD);
                        body.put("done", BsonBoolean.TRUE);
                        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
                        break;
                    }
                    if (!dbname.equals(conv.dbname)) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    
                    message = getPayload(cmd);
                    if (!parseContinueSASL(message)) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    if (!nonce.equals(conv.nonce)) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    
                    byte [] auth_msg = buildAuthMsg(clientMsg, conv);
                    byte [] server_sig, client_sig;
                    try {
                         server_sig = ctx.hasher.hmac(conv.method, conv.server_key, auth_msg);
                         client_sig = ctx.hasher.hmac(conv.method, conv.stored_key, auth_msg);
                    } catch (GeneralSecurityException e) {
                        throw new MongoSodaException(e);
                    }
                    
                    byte [] client_proof = ByteArray.decode64(proof);
                    if (client_proof.length != client_sig.length) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    byte [] client_key = new byte[client_proof.length];
                    for (int i = 0; i < client_proof.length; i++) {
                        int x = client_proof[i] & 0xFF;
                        int y = client_sig[i] & 0xFF;
                        client_key[i] = (byte)((x ^ y) & 0xFF);
                    }
                    stored_key = ctx.hasher.computeDigest(conv.method, client_key);
                    if (!Arrays.equals(stored_key, conv.stored_key)) {
                        throw buildException(MongoMessage.RR_LOGIN_FAILED);
                    }
                    
                    logUserIn(conv.dbname, conv.username, conv.userid);
                    conv.setIsDone(true);
                    
                    sb = new StringBuilder(100);
                    sb.append("v=");
                    sb.append(ByteArray.encode64(server_sig));
                    message = sb.toString();                        
                    payload = message.getBytes(Configuration.DEFAULT_CHARSET);
                    body.put("conversationId", new BsonInt32(conv.id));
                    body.put("payload", new BsonBinary(BsonBinarySubType.BINARY, payload));
                    body.put("done", BsonBoolean.FALSE);
                    ctx.logAttr("done", false);
                    body.put("ok", MongoContext.BSON_DOUBLE_ONE);
                    break;
                default:
                    throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
            }
        } catch (MongoSodaException e) {
            ctx.endConversation();
            throw e;
        } catch (BsonInvalidOperationException e) {
            ctx.endConversation();
            throw new  MongoSodaException(e);
        } catch (NoSuchAlgorithmException e) {
            ctx.endConversation();
            throw new  MongoSodaException(e);
        }
    }

    private final static int NONCE_LENGTH = 24;
    private byte [] nonce_buf = new byte[NONCE_LENGTH];

    /**
     * Generate a random nonce
     * @return the nonce generated
     */
    private String generateNonce() {
        ctx.hasher.fillRandomBytes(nonce_buf);
        return ByteArray.encode64(nonce_buf);
    }
    
    /**
     * Run logic for SASL PLAIN login.
     * This logic takes in params user & password, looks up the account and validates.
     * @param message the message string received
     */
    private void runPlainLogin(String message) throws MongoSodaException {
        int loc1 = message.indexOf('\u0000');
        if (loc1 < 0) {
            throw buildException(MongoMessage.RR_LOGIN_FAILED);
        }
        username = message.substring(0, loc1);
        loc1++;
        int loc2 = message.indexOf('\u0000', loc1);
        if (loc2 < 0) {
            throw buildException(MongoMessage.RR_LOGIN_FAILED);
        }
        if (loc2 > loc1) {
            String zid = message.substring(loc1, loc2);
            if (!zid.equals(username)) username = zid;
        }
        MongoAccessLog.RequestLog writer = ctx.getRequestLog();
        writer.write("db", dbName);
        writer.write("user", username);
        loc2++;
        String pwd = message.substring(loc2);
        if (!dbName.equals("$external")) {
            // only supported with internal authentication
            if(AUTH_EXTERNAL.equals(ctx.getConfiguration().getAuthMode())) {
                throw buildException(MongoMessage.RR_LOGIN_FAILED);
            }

            // the SCRAM-SHA-1 credential is checked
            try {
                int credCode = MongoUser.MONGO_CRED_SHA1;
                String method = MongoUser.algorithmForCode(credCode);
                lookupScramCredential(username, credCode);
                HashFuncs hasher = ctx.hasher;
                String digest = MongoUser.computeMongoDigest(hasher, username, pwd);
                hasher.computeScramCredential(digest, method, num_iters,
                        salt, HashFuncs.CLIENT_KEY, HashFuncs.SERVER_KEY);
                if (!Arrays.equals(server_key, hasher.server_key)) {
                    throw buildException(MongoMessage.RR_LOGIN_FAILED);
                }
                logUserIn(dbName, username, userid);
            } catch (MongoSodaException e) {
                throw e;
            } catch (Exception e) {
                throw new MongoSodaException(e);
            }
        } else {
            // retreive user from DB and pull accesible DBs
            // store privileges
            if(AUTH_INTERNAL.equals(ctx.getConfiguration().getAuthMode())) {
                throw buildException(MongoMessage.RR_LOGIN_FAILED);
            }
            DatabaseServices dbServices = ctx.getDatabaseServices();
            if (!dbServices.authenticate(username, pwd.toCharArray(), writer)) {
                throw buildException(MongoMessage.RR_LOGIN_FAILED);
            };
            String currentSchema;
            boolean isRoot;
            try (Connection conn = dbServices.getConnection(username, writer)) {
                if (conn == null) {
                    throw buildException(MongoMessage.RR_LOGIN_FAILED);
                }
                // Prepare privilege info
                currentSchema = conn.getSchema();
                GrantManager grantManager = new GrantManager(conn);
                isRoot = grantManager.isDBA();
            } catch (SQLException e) {
                MongoSodaException me = buildException(MongoMessage.RR_LOGIN_FAILED);
                me.initCause(e);
                throw me;
            }

            // make priveleges
            String dbname = MongoServer.dbFromSchema(currentSchema);
            String owner = MongoServer.schemaFromDb(dbname);
            MongoRole role = new MongoRole(owner, (isRoot? "root" : "dbOwner"));
            MongoLogin l = new MongoLogin(dbname, username, null,
                    ctx.getClientAddress(), true);
            MongoPrivilege priv = new MongoPrivilege(dbname, username);
            priv.setPermissions(Collections.singletonList(role));
            l.privilege = priv;
            ctx.addLogin(l);
        }
        body.put("conversationId", new BsonInt32(1));
        body.put("payload", EMPTY_PAYLOAD);
        body.put("done", BsonBoolean.TRUE);
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }

    /**
     * parse the SASL start message including header and bare  message strings
     * @param message a SASL start message
     * @return true if the message format is recognizable
     */
    private boolean parseStartSASL(String message) {
        // get #1 header section
        int loc1 = message.indexOf(',');
        if (loc1 != 1) {
            return false;
        }
        char x = message.charAt(0);
        if (x != 'n' && x != 'y' && x != 'p') return false;
        // get #2 header section
        loc1++;
        int loc2 = message.indexOf(',', loc1);
        if (loc2 < 0) {
            return false;
        }
        // parse bare
        loc2++;
        clientMsg = message.substring(loc2);
        // get m= from bare if available
        if (message.startsWith("m=", loc2)) {
            loc2 = message.indexOf(',', loc2);
            if (loc2 < 0) return false;
            loc2 ++;
        }
        // get username
        int loc3 = message.indexOf(',', loc2);
        if (loc3 < 0) {
            return false;
        }
        if (!message.startsWith("n=", loc2)) {
            return false;
        }
        username = message.substring(loc2+2, loc3);
        // get challenge nonce
        loc3++;
        int loc4 = message.indexOf(',', loc3);
        if (!message.startsWith("r=", loc3)) {
            return false;
        }
        if (loc4 > loc3)
            nonce = message.substring(loc3+2, loc4);
        else
            nonce = message.substring(loc3+2);
        return true;
    }

    /**
     * parse the SASL continue message to extract the salted password proof
     * @param message a SASL continue message
     * @return true if the message format is recognizable
     */
    private boolean parseContinueSASL(String message) {
        // expect header section
        int loc1 = message.indexOf(',');
        if (loc1 < 0) {
            return false;
        }
        // verify correct header
        if (!message.substring(0, loc1).equals("c=biws")) {
            return false;
        }
        // get nonce field
        loc1++;
        int loc2 = message.indexOf(',', loc1);
        if (loc2 < 0) {
            return false;
        }
        if (!message.startsWith("r=", loc1)) {
            return false;
        }
        nonce = message.substring(loc1+2, loc2);
        // seek to proof
        while(true) {
            if (message.startsWith("p=", loc2 + 1)) break;
            loc2 = message.indexOf(',', loc2+1);
            if (loc2 < 0) return false;
        }
        // save off proof
        clientMsg = message.substring(0, loc2);
        proof = message.substring(loc2+3);
        return true;
    }

    /**
     * get the payload from the SASL message and convert from binary to string.
     * @param doc the SASL message
     * @return payload as a String
     * @throws MongoSodaException on field missing or bad format
     */
    private String getPayload(BsonDocument doc) throws MongoSodaException {
        BsonValue fldval = doc.get("payload");
        if (fldval == null) {
            throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "payload", subType.getName());
        }
        if (fldval.isBinary()) {
            return new String(fldval.asBinary().getData(), Configuration.DEFAULT_CHARSET);
        }
        if (fldval.isString()) {
            return new String(Base64.getDecoder().decode(fldval.asString().getValue()),
                    Configuration.DEFAULT_CHARSET);
        }
        throwInvalidType(fldval, "payload");
        return null;
    }

    /**
     * A helper to build digested information for SCRAM validation.
     * @param msg the client credentials as a String
     * @param conv the current conversation context
     * @return authoentication message as a byte array
     */
    private byte [] buildAuthMsg(String msg, MongoContext.Conversation conv) {
        byte[] wout_proof = msg.getBytes(Configuration.DEFAULT_CHARSET);
        int pos = 0;
        int sz = conv.serverMsg.length + conv.clientMsg.length + wout_proof.length + 2;
        byte[] auth_msg = new byte[sz];
        System.arraycopy(conv.clientMsg, 0, auth_msg, pos, conv.clientMsg.length);
        pos += conv.clientMsg.length;
        auth_msg[pos++] = ',';
        System.arraycopy(conv.serverMsg, 0, auth_msg, pos, conv.serverMsg.length);
        pos += conv.serverMsg.length;
        auth_msg[pos++] = ',';
        System.arraycopy(wout_proof, 0, auth_msg, pos, wout_proof.length);
        return auth_msg;
    }

    private byte [] userid = null;
    private byte [] salt = null;
    private byte [] server_key = null;
    private byte [] stored_key = null;
    private int num_iters = 0;
    
    /**
     * Note that the MD5 digest method is expected to be
     * computed from the username and password.
     * The value is either stored in the credential collection
     * as a Digest entry, or pre-computed from login info and stored
     * as a ScramSha-? entry in the credential collection.
     * This method reads the digest value stored in the credential
     * collection. The back end always stores this field as a Digest
     * @param usr the username
     * @return the stored digest
     */
    String lookupDigest(String usr) throws MongoSodaException {
        sodaHandler = mgr.getHandler(dbName);

        String credType = MongoUser.credentialTypeForCode(MongoUser.MONGO_CRED_MD5);
        MongoUser muser = sodaHandler.getCredential(usr, credType);
        if (muser == null) return null;
        userid = muser.userid;
        return muser.credential;
    }

    /**
     * Get the credential entry for the specified username and type from the credential collection.
     * The SCRAM params are extracted for authentication.
     * @param usr the username
     * @param credCode the type of credential. This value corresponds to the CODE constants
     *                 in the MongoUser class.
     */
    private void lookupScramCredential(String usr, int credCode) throws MongoSodaException {
        sodaHandler = mgr.getHandler(dbName);

        String credType = MongoUser.credentialTypeForCode(credCode);

        MongoUser muser = sodaHandler.getCredential(usr, credType);
        if (muser == null) {
            throw buildException(MongoMessage.RR_LOGIN_FAILED);
        }
        if (muser.credential == null) {
            throw buildException(MongoMessage.RR_LOGIN_FAILED);
        }
        ctx.hasher.parseScramCredential(muser.credential);
        userid = muser.userid;
        stored_key = ctx.hasher.stored_key;
        server_key = ctx.hasher.server_key;
        num_iters = ctx.hasher.num_iters;
        salt = ctx.hasher.salt;
    }

    /**
     * Record the successful login to the login cache.
     * @param dbname the database name
     * @param username the username
     * @param uid the user id
     */
    private void logUserIn(String dbname, String username, byte [] uid) throws MongoSodaException {
        dbname = ctx.nameFromCache(dbname);
        MongoLogin l = new MongoLogin(dbname, username, uid, ctx.getClientAddress(), false);
        ctx.loadRoles(sodaHandler, l);
        ctx.addLogin(l);
    }
}
