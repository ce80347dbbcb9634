/*
 * Serves as the base for command handlers: each subclass is tied to one CmdType, a MongoContext
 * and that context's response, and supplies executeCmd and copy. Most helpers pull typed fields
 * out of a BSON command document. When a required field is missing or has the wrong type, they
 * throw a MongoSodaException built by buildException, naming the command from subType. Permission
 * checks query the context, and database handlers come from the soda manager. reset() must run
 * before initializeHandler or createDatabase, because mgr stays null until reset copies it from
 * the context.
 */
package oracle.ml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonNumber;
import org.bson.BsonType;
import org.bson.BsonUndefined;
import org.bson.BsonValue;

/**
 * Class that implements access to the various command queries
 * implmented in the Oson Service.
 */
public abstract class MongoCmd implements Comparable<MongoCmd> {

    /**
     * Pairs each command with the name used on the wire; entries built with a false second
     * argument report isSupported() as false.
     */
    public enum CmdType {

        AGGREGATE("aggregate"),
        GROUP("group", false),
        COUNT("count"),
        DISTINCT("distinct"),
        MAPREDUCE("mapReduce", false),
        GETNONCE("getnonce"),
        AUTHENTICATE("authenticate"),
        LOGOUT("logout"),
        SASL_START("saslStart"),
        SASL_CONTINUE("saslContinue"),
        FIND("find"),
        FINDANDMODIFY("findAndModify"),
        GETMORE("getMore"),
        DELETE("delete"),
        INSERT("insert"),
        UPDATE("update"),
        KILLCURSORS("killCursors"),        
        EXPLAIN("explain"),
        GET_CMD_LINE_OPTS("getCmdLineOpts"),
        
        // Create DDL
        CREATE("create"),
        COLLMOD("collMod"),
        CREATEINDEXES("createIndexes"),
        CREATESEARCHINDEXES("createSearchIndexes"),
        DROP("drop"),
        DROPINDEXES("dropIndexes"),
        DROPSEARCHINDEX("dropSearchIndex"),
        COMPACT("compact"),
        LISTCOLLECTIONS("listCollections"),
        LISTDATABASES("listDatabases"),
        LISTINDEXES("listIndexes"),
        COLLSTATS("collStats"),
        DBSTATS("dbStats"),
        REINDEX("reIndex"),
        DATASIZE("dataSize"),
        DROPDATABASE("dropDatabase"),
        VALIDATE("validate"),
        REPAIRDATABASE("repairDatabase"),

        // Role commands
        CREATEROLE("createRole", false),
        DROPROLE("dropRole", false),
        DROPALLROLES("dropAllRoles", false),
        GRANTPRIVILEGES("grantPrivileges", false),
        GRANTROLESTOROLE("grantRolesToRole", false),
        INVALIDATEUSERCACHE("invalidateUserCache"),
        REVOKEPRIVILEGES("revokePrivileges", false),
        REVOKEROLESFROMROLE("revokeRolesFromRole", false),
        ROLESINFO("rolesInfo", false),
        UPDATEROLE("updateRole", false),

        // Session commands
        STARTSESSION("startSession"),
        ENDSESSIONS("endSessions"),
        REFRESHSESSIONS("refreshSessions"),
        KILLSESSIONS("killSessions"),
        KILLALLSESSIONS("killAllSessions"),
        KILLALLSESSIONSBYPATTERN("killAllSessionsByPattern"),
        COMMITTRANSACTION("commitTransaction"),
        ABORTTRANSACTION("abortTransaction"),



        // Admin and diagnostics commands
        ISMASTER("isMaster"),
        WHATSMYURI("whatsmyuri"),
        BUILDINFO("buildInfo"),
        GETLOG("getLog"),
        REPSETGETSTATUS("replSetGetStatus"),
        GETLASTERROR("getLastError"),
        PING("ping"),
        RESETERROR("resetError"),
        HOSTINFO("hostInfo"),
        CONNECTIONSTATUS("connectionStatus"),
        SERVERSTATUS("serverStatus"),
        LISTCOMMANDS("listCommands"),
        GETFREEMONITORINGSTATUS("getFreeMonitoringStatus"),
        GETPARAMETER("getParameter"),
        SETPARAMETER("setParameter"),
        HELLO("hello"),
        
        // User management commands
        CREATEUSER("createUser", false),
        UPDATEUSER("updateUser", false),
        DROPUSER("dropUser", false),
        GRANTROLESTOUSERS("grantRolesToUser", false),
        REVOKEROLESFROMUSER("revokeRolesFromUser", false),
        DROPALLUSERSFROMDATABASE("dropAllUsersFromDatabase", false),
        USERSINFO("usersInfo"),
        
        // Internal commands
        _MERGEAUTHZCOLLECTIONS("_mergeAuthzCollections");

        private final String command;
        /**
         * False for group, mapReduce, most role commands and most user-management commands; true
         * for every entry built with the one-argument constructor.
         */
        private final boolean available;

        CmdType(String command, boolean av) {
            this.command = command;
            this.available = av;
        }

        CmdType(String command) {
            this(command, true);
        }

        public String getName() {
            return command;
        }

        /**
         * Autoboxed from a primitive field, so the result is never null.
         */
        public Boolean isSupported() {
            return available;
        }
    }

    protected final static Logger log =
            Logger.getLogger(MongoCmd.class.getName());

    protected final MongoContext ctx;
    protected final MongoResponse response;
    /**
     * Stays null until reset() copies the context's manager; initializeHandler and createDatabase
     * dereference it.
     */
    protected MongoSodaManager mgr = null;
    /**
     * Set by initializeHandler. While it is null, checkPermission(col, action) returns without any
     * check.
     */
    protected MongoSodaHandler sodaHandler = null;

    protected final CmdType subType;
    protected boolean explain = false;

    // Set explain mode
    protected void setExplain(boolean exp) {
        this.explain = exp;
    }

    // Get text of the SQL plan
    protected String getPlanText() {
        // These defaults answer null; a subclass has to override them to expose a plan, SQL text
        // or filter.
        return null;
    }

    protected String getSql() {
        return null;
    }

    protected BsonDocument getFilter() {
        return null;
    }

    protected BsonDocument getOriginalFilter() {
        return null;
    }

    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        // Adds only a generic "no documentation" text that names this command.
        bldr.addText(MongoMessage.HLP_NO_DOCUMENTATION.get(subType.getName()));
    }

    /**
     * Allocate a MongoCmd associated with a MongoContext.
     *
     * @param ctx MongoContext
     * @param subType the type of the command
     */
    protected MongoCmd(MongoContext ctx, CmdType subType) {
        this.ctx = ctx;
        this.subType = subType;
        // A command built without a context has a null ctx and a null response, so reset and the
        // permission checks need a non-null ctx.
        this.response = ctx == null ? null : ctx.getResponse();
    }

    /**
     * Allocate a MongoCmd without a MongoContext.
     *
     * @param subType the type of the command
     */
    public MongoCmd(CmdType subType) {
        this(null, subType);
    }

    protected boolean isLogged() {
        return true;
    }

    protected boolean supportTxn() {
        return true;
    }

    /**
     * Clears per-request state: drops the handler picked earlier, takes the manager from the
     * context again and turns explain off.
     */
    void reset() {
        this.sodaHandler = null;
        this.mgr = ctx.getSodaManager();
        this.explain = false;
    }

    String dbNameFromMsg(BsonDocument msg) throws MongoSodaException {
        try {
            // A missing $db yields null rather than an error, leaving the caller to decide on a
            // default.
            if (!msg.containsKey(DB_FIELD_NAME)) {
                return null;
            }
            // A $db that is not a string makes getString throw BsonInvalidOperationException,
            // which the catch below rewraps as MongoSodaException.
            return msg.getString(DB_FIELD_NAME).getValue();
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }
    
    static final String DB_FIELD_NAME = "$db";
    static final String LSID_FIELD_NAME = "lsid";
    
    /**
     * Acts only when lsid is present. In that case lsid must be a document holding a binary id,
     * and those bytes become the context's session together with dbname. A wrong type, or a
     * missing id, raises BsonInvalidOperationException and surfaces as MongoSodaException.
     */
    protected void setSessionFromMsg(String dbname, BsonDocument msg) throws MongoSodaException {
    	
        try {
        
        if (msg.containsKey(LSID_FIELD_NAME)) {
        	BsonDocument lsid = msg.getDocument(LSID_FIELD_NAME);
        	ctx.setSession(lsid.getBinary("id").getData(), dbname);
        }
        } catch (BsonInvalidOperationException e) {
            throw new MongoSodaException(e);
        }
    }

    /**
     * Execute a MongoDB command.
     *
     * @param dbName The name of the database. (Could also be extracted from
     * command message.)
     * @param cmd A BSON containing the command body.
     * @param docs A map of addition BSON argument documents.
     * @throws MongoSodaException
     */
    public abstract void executeCmd(String dbName, BsonDocument cmd,
                                    List<BsonDocument> docs)
            throws MongoSodaException;

    /**
     * Make a copy of this command for another Mongo context.
     *
     * @param ctx New MongoContext
     * @return A copy of this command associated with the new context
     */
    public abstract MongoCmd copy(MongoContext ctx);

    static protected final int BSON_ANY_TYPE_FIELD = 0;
    static protected final int BSON_DOCUMENT_FIELD = 1;
    static protected final int BSON_ARRAY_FIELD = 2;
    static protected final int BSON_STRING_FIELD = 3;
    static protected final int BSON_NUMBER_FIELD = 4;
    static protected final int BSON_LONG_FIELD = 5;
    static protected final int BSON_INT_FIELD = 6;
    static protected final int BSON_DOUBLE_FIELD = 7;
    static protected final int BSON_BOOLEAN_FIELD = 8;

    /**
     * The collection-not-exist message maps to a shared prebuilt exception, so params are ignored
     * for it. Every other message is formatted with params and tagged with its key.
     */
    public static MongoSodaException buildException(MongoMessage msg,
                                                    Object... params) {

        if (msg == MongoMessage.RR_COLL_NOT_EXIST) {
            return MongoSodaException.MONGO_ERROR_NSNOTFOUND;
        }
        return new MongoSodaException(msg.get(params), msg.getKey());
    }

    /**
     * Has three empty outcomes: null when key is missing or BSON null, an immutable empty list for
     * an empty array, and otherwise a new list. A non-array value or a non-document element
     * throws. With skipNulls, [null, {a:1}] yields one document; without it, the null element
     * throws.
     */
    List<BsonDocument> getDocuments(BsonDocument cmd, String key, boolean skipNulls)
            throws MongoSodaException, BsonInvalidOperationException {

        ArrayList<BsonDocument> documents = null;

        BsonValue aval = cmd.get(key);
        if (aval == null) {
            return documents;
        }

        if (aval.isNull()) {
            return documents;
        }

        if (!aval.isArray()) {
            throwInvalidType(aval, key);
        }

        BsonArray docArray = aval.asArray();
        int sz = docArray.size();

        if (sz == 0) {
            // Immutable, so a caller cannot add to the list returned for an empty array.
            return Collections.emptyList();
        }

        documents = new ArrayList<>(sz);

        for (BsonValue bval :
                docArray) {

            // Skipped nulls make the result shorter than the array, so list positions may not
            // match array indexes.
            if (bval.isNull() && skipNulls) {
                continue;
            }

            if (!bval.isDocument()) {
                throwInvalidType(bval, key);
            }

            documents.add(bval.asDocument());
        }

        return documents;
    }

    /**
     * Appends a document holding index pos and the formatted error fields to body.writeErrors. The
     * array is created on first use, so repeated calls accumulate errors in call order.
     */
    protected void addError(BsonDocument body, int pos, MongoSodaException ex) {

        BsonArray errors;

        try {
            if (body.containsKey("writeErrors")) {
                errors = body.getArray("writeErrors");
            } else {
                errors = new BsonArray();
                body.put("writeErrors", errors);
            }
        } catch (BsonInvalidOperationException e) {
            // If writeErrors exists but is not an array, the error is only logged and then
            // dropped.
            if (log.isLoggable(Level.SEVERE)) {
                log.severe(e.getMessage());
            }
            return;
        }

        BsonDocument err = new BsonDocument();
        err.put("index", new BsonInt32(pos));
        MongoContext.formatError(err, ex);
        errors.add(err);
    }

    // Look up key, falling back to its lower case form
    protected BsonValue getIgnoreCase(BsonDocument cmd, String key)
            throws BsonInvalidOperationException {

        if (cmd.containsKey(key)) {
            return cmd.get(key);
        } else {
            // Only two spellings are tried, the exact key and its fully lower-cased form; for
            // "maxTimeMS" that is "maxtimems", not other mixed-case variants.
            key = key.toLowerCase();
            if (cmd.containsKey(key)) {
                return cmd.get(key);
            }
        }

        // Not found
        return null;
    }

    /**
     * Input field has an invalid type
     *
     * @param fldval - field value
     * @param fldname - field name
     * @throws MongoSodaException
     */
    static void throwInvalidType(BsonValue fldval,
                                 String fldname)
            throws MongoSodaException {
        // Never returns normally, which lets callers fall through to the asX() conversion after a
        // failed type check. The message carries the field name and the BSON type name.
        throw buildException(MongoMessage.RR_INVALID_TYPE, 
        		fldname, fldval.getBsonType().toString());
           
    }

    protected String getStringIgnoreCase(BsonDocument cmd, String fldname)
            throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = getIgnoreCase(cmd, fldname);

        // Null only when neither spelling exists; a present non-string value throws rather than
        // being converted.
        if (fldval == null) {
            return null;
        }

        if (!fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asString().getValue();
    }

    /**
     * Get string field value
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @param required if true throw exception when field is missing
     * @return field value
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected String getStringValue(BsonDocument doc, String fldname, boolean required)
            throws MongoSodaException, BsonInvalidOperationException {
        // The command name used in the missing-argument message comes from subType.
        return getStringValue(doc, fldname, required, subType.getName());
    }

    protected static String getStringValue( BsonDocument doc, String fldname, boolean required, String commandName )
            throws MongoSodaException, BsonInvalidOperationException {

        // BSON undefined counts as absent, so {x: undefined} behaves like a missing field. BSON
        // null is not treated that way and fails the string check instead.
        BsonValue fldval = doc.get(fldname);
        if (fldval != null
                && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, fldname, commandName);
            } else {
                return null;
            }
        }

        if (!fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asString().getValue();
    }

    /**
     * Get boolean field value
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @return boolean field value or null if does not exist
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected static Boolean getBooleanValue(BsonDocument doc, String fldname)
            throws MongoSodaException, BsonInvalidOperationException {

        // Same undefined-as-absent rule as the string getter; there is no default, so a missing
        // field gives null.
        BsonValue fldval = doc.get(fldname);
        if (fldval != null
                && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            return null;
        }

        if (!fldval.isBoolean()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asBoolean().getValue();
    }
    
    /**
     * Get int field value
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @return always null; the field value is not read
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected static Integer getIntValue(BsonDocument doc, String fldname)
            throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if (fldval == null) {
            return null;
        }
          
        return null; // stub
    }
    
    /**
     * Get numeric field value ignoring its real type
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @param required if true throw exception when field is missing
     * @return numeric field value
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected Long getLongValue(BsonDocument doc, String fldname, boolean required)
            throws MongoSodaException, BsonInvalidOperationException {

        // Accepts any value BsonJsonUtils treats as a number, whatever its BSON type, and converts
        // it with BsonNumber.longValue(). Missing and undefined both count as absent, and throw
        // only when required.
        BsonValue fldval = doc.get(fldname);
        if (fldval != null
                && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, fldname, subType.getName());
            } else {
                return null;
            }
        }

        if (!BsonJsonUtils.isNumber(fldval)) {
            throwInvalidType(fldval, fldname);
        }

        BsonNumber bnum = BsonJsonUtils.asNumber(fldval);
        return bnum.longValue();
    }
    
    /**
     * Get numeric field value ignoring its real type
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @return numeric field value
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected Double getDoubleValue(BsonDocument doc, String fldname)
            throws MongoSodaException, BsonInvalidOperationException {

        // Optional-only version of the numeric getter: absent gives null, and a present non-number
        // throws.
        BsonValue fldval = doc.get(fldname);
        if (fldval != null
                && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            return null;
        }

        if (!BsonJsonUtils.isNumber(fldval)) {
            throwInvalidType(fldval, fldname);
        }

        BsonNumber bnum = BsonJsonUtils.asNumber(fldval);
        return bnum.doubleValue();
    }

    /**
     * Returns the raw bytes of a binary field without checking the binary subtype; undefined
     * counts as absent.
     */
    protected byte[] getBinaryValue(BsonDocument doc, String fldname, boolean required)
            throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);
        if (fldval != null
                && (fldval instanceof BsonUndefined)) {
            fldval = null;
        }

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, fldname, subType.getName());
            } else {
                return null;
            }
        }

        if (!fldval.isBinary()) {
            throwInvalidType(fldval, fldname);
        }

        return fldval.asBinary().getData();
    }

    /**
     * Get field value as document
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @param required if true throw exception when field is missing
     * @param allowNull if true set field value to empty document when it is
     * null or undefined
     * @return possibly null document
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected BsonDocument getDocumentField(BsonDocument doc,
                                            String fldname,
                                            boolean required,
                                            boolean allowNull)
            throws MongoSodaException, BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, allowNull, subType.getName());
    }

    public static BsonDocument getDocumentField(BsonDocument doc,  String fldname,
                                                boolean required,
                                                boolean allowNull,
                                                String cmdName)
            throws MongoSodaException, BsonInvalidOperationException {

        // Unlike the scalar getters, undefined is not treated as absent here. With allowNull, null
        // or undefined become a fresh empty document; without it, they fail the document check. A
        // missing required field throws with cmdName.
        BsonValue fldval = doc.get(fldname);

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, fldname, cmdName);
            } else {
                return null;
            }
        }

        if (allowNull && (fldval.isNull() || fldval.getBsonType() == BsonType.UNDEFINED)) {
            return new BsonDocument();
        }

        if (!fldval.isDocument()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asDocument();
    }
    

    /**
     * Get field value as document or array
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @param required if true throw exception when field is missing
     * @param allowNull if true set field value to empty document when it is
     * null or undefined
     * @return possibly null field value
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected BsonValue getDocumentOrArrayField(BsonDocument doc, 
                                                String fldname,
                                    		    boolean required,
                                    		    boolean allowNull)
    		throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, fldname, subType.getName());
            } else {
                return null;
            }
        }

        // A null or undefined value yields an empty document even though an array is also
        // accepted, so callers must handle either shape.
        if (allowNull && (fldval.isNull() || fldval.getBsonType() == BsonType.UNDEFINED)) {
            return new BsonDocument();
        }

        if (!fldval.isDocument() && !fldval.isArray()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval;

    }

    protected BsonDocument getDocumentField(BsonDocument doc,
                                            String fldname,
                                            boolean required)
            throws MongoSodaException, BsonInvalidOperationException {
        return getDocumentField(doc, fldname, required, false);
    }

    protected BsonArray getArrayField(BsonDocument doc, String fldname,
                                      boolean required,
                                      boolean allowNull)
            throws MongoSodaException, BsonInvalidOperationException {
        return getArrayField(doc, fldname, required, allowNull, subType.getName());
    }

    public static BsonArray getArrayField(BsonDocument doc,  String fldname,
                                          boolean required,
                                          boolean allowNull,
                                          String cmdName)
            throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);

        if (fldval == null) {
            if (required) {
                throw buildException(MongoMessage.RR_MISSING_ARGUMENT, fldname, cmdName);
            } else {
                return null;
            }
        }

        // Only BSON null becomes an empty array; undefined still fails the array check, unlike in
        // getDocumentField.
        if (allowNull && fldval.isNull()) {
            return new BsonArray();
        }

        if (!fldval.isArray()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asArray();

    }

    /**
     * Get field value as array
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @param required if true throw exception when field is missing
     *
     * @return possibly null array
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected BsonArray getArrayField(BsonDocument doc,
                                      String fldname,
                                      boolean required)
            throws MongoSodaException, BsonInvalidOperationException {

        return getArrayField(doc, fldname, required, false);
    }

    /**
     * Get field value as boolean taking into account default value
     *
     * @param doc - the document that contains field
     * @param fldname - field name
     * @param defaultVal - default value
     * @return boolean value it the field exists or defaultVal
     * @throws MongoSodaException
     * @throws BsonInvalidOperationException
     */
    protected boolean getBooleanDefaulted(BsonDocument doc,
                                          String fldname,
                                          boolean defaultVal)
            throws MongoSodaException, BsonInvalidOperationException {

        // Null and undefined count as present values here and fail the boolean check; only a
        // missing key yields defaultVal.
        BsonValue fldval = doc.get(fldname);
        if (fldval == null) {
            return defaultVal;
        }

        if (!fldval.isBoolean()) {
            throwInvalidType(fldval, fldname);
        }
        return fldval.asBoolean().getValue();
    }

    /**
     * A null array passes. Each element must be a document, or null when allowNull is set, and the
     * first element that is neither throws with the array's field name.
     */
    protected void checkDocArray(String fldname, BsonArray arr, boolean allowNull)
            throws MongoSodaException, BsonInvalidOperationException {

        if (arr == null) {
            return;
        }

        for (BsonValue bval : arr) {
            if ((allowNull && bval.isNull())
                    || bval.isDocument()) {
                continue;
            }
            throwInvalidType(bval, fldname);
        }
    }

    /**
     * Check the collation setting.
     * @param collation
     * @return true if the collation is supported
     * @throws BsonInvalidOperationException
     * @throws MongoSodaException
     */
    protected boolean checkCollation(BsonDocument collation) throws BsonInvalidOperationException, MongoSodaException {
    
        return checkCollation(collation, subType.getName());
    }

    /**
     * Rejects any caseFirst and a true numericOrdering first, then accepts locale "simple".
     * Because locale is required, a collation without it throws a missing-argument error instead
     * of returning false. Example: {locale:"simple", numericOrdering:true} returns false before
     * locale is read.
     */
    protected static boolean checkCollation(BsonDocument collation, String commandName) throws BsonInvalidOperationException, MongoSodaException {
        //By default simple locale
        if (getStringValue(collation, "caseFirst", false, commandName) != null) {
            return false;
        }

        Boolean norder = getBooleanValue(collation, "numericOrdering");
        if (norder != null && norder) {
            return false;
        }

        if (getStringValue(collation, "locale", true, commandName).equals("simple")) {
            return true;
        }

        Integer level = getIntValue(collation, "strength");
        if (level != null) {
            if (level == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses int32 whenever the value fits. For example, 42 becomes Int32, while 3000000000 exceeds
     * Integer.MAX_VALUE (2147483647) and becomes a Double.
     */
    protected BsonValue makeFlexibleNumber(long num) {
        if (num > Integer.MAX_VALUE || num < Integer.MIN_VALUE) {
            return new BsonDouble(num);
        }
        return new BsonInt32((int) num);

    }

    protected void checkKeyAndType(BsonDocument doc,
                                   String fldname,
                                   boolean required,
                                   int btype)
            throws MongoSodaException, BsonInvalidOperationException {

        BsonValue fldval = doc.get(fldname);
        if (!fldval.isString()) {
            throwInvalidType(fldval, fldname);
        }
    }
    
    protected boolean checkPermission(String owner, String col,
                                      long action,
                                      boolean throwException)
            throws MongoSodaException {
    	
        // For a specific owner, that schema's grant is tried first and then the grant stored under
        // the empty-string owner. When owner is the ANY_SCHEMA constant itself, only the
        // ANY_SCHEMA grant is consulted.
        if (owner != MongoPrivilege.ANY_SCHEMA){

            if(ctx.findPermission(owner, col, action)){
                return true;
            }

            if(ctx.findPermission("", col, action)){
                return true;
            }

        } else {
            if(ctx.findPermission(MongoPrivilege.ANY_SCHEMA, col, action)){
                return true;
            }
        }

        if (throwException) {
            String oper = MongoPrivilege.getAction(action);

            // Only the error message shows a null owner as "*"; the lookups above used null as
            // given.
            if (owner == null) {
                owner = "*";
            }
            throw buildException(MongoMessage.RR_NOT_AUTHORIZED, oper, owner);
        }

        // Reached only when no grant matched and throwException is false.
        return false;
    }

    protected void checkPermission(String owner, String col,
                                   long action)
            throws MongoSodaException {

        checkPermission( owner,  col,
                                   action,
                                   true);
    }

    protected void checkPermission(String col, long action)
            throws MongoSodaException {

        // Until initializeHandler sets a handler, this overload allows the action without asking
        // the context.
        if (sodaHandler == null) {
            return;
        }
        checkPermission(sodaHandler.getSchemaName(), col, action);
    }

    protected void checkPermission(long action) throws MongoSodaException {
        // Passes a null collection, so the check is against the handler's schema as a whole.
        checkPermission(null, action);
    }

    protected boolean createDatabase(String dbName) throws MongoSodaException {
        // Needs a DBA login that carries a database name; without one the method returns false
        // without checking anything.
        MongoLogin login = ctx.getDBALogin();
        String dbaName = (login == null) ?  null : login.dbname;

        if (dbaName == null){
        	return false;
        }

        // create database
        checkPermission(MongoServer.schemaFromDb(dbaName),
                       null,
                       1099511627776L, true);

        // The DBA's own schema must grant the create action, which the throwing check above
        // enforces. Then a handler for the DBA database creates the schema derived from dbName,
        // and its result is returned; with no handler the result is false.
        MongoSodaHandler tempHandler = mgr.getHandler(dbaName);
        if (tempHandler == null) {
            return false;
        }

        return tempHandler.createSchema(MongoServer.schemaFromDb(dbName));
    }

    protected void returnCount(BsonDocument body, int n) {
        if (body != null) {
            // Zero and negative counts both put MongoContext.BSON_ZERO in the body while the log
            // records raw n, so n = -1 appears as the zero constant in the reply but as -1 in the
            // log.
            BsonInt32 cnt = MongoContext.BSON_ZERO;
            if (n > 0) {
                cnt = new BsonInt32(n);
            }

            body.put("n", cnt);
            body.put("ok",
                     MongoContext.BSON_ONE);

            ctx.logAttr("n", n);
        }
    }

    @Override
    public int compareTo(MongoCmd o) {
        // Orders commands by wire name, and any command sorts before null. Two commands with the
        // same subType compare equal, whatever their context.
        return o == null ? -1 :
               subType.getName().compareTo(o.subType.getName());
    }

    public MongoContext getMongoContext() {
        return ctx;
    }

    protected void initializeHandler(String dbName) throws MongoSodaException {
        try {
            // If the manager cannot supply a handler, the code tries once to create the database
            // and then fetches the handler again. When createDatabase returns false, the original
            // exception is rethrown. Exceptions thrown by createDatabase or by the retry propagate
            // unchanged.
            sodaHandler = mgr.getHandler(dbName);
        } catch (MongoSodaException e) {
            if (createDatabase(dbName)) {
                sodaHandler = mgr.getHandler(dbName);
            } else {
                throw e;
            }
        }
    }

    /*
     * Validate the collation field.
     */
    public static void validateCollation(BsonDocument d, String commandName) throws BsonInvalidOperationException,
            MongoSodaException {

        // A missing collation passes. A present non-document throws invalid type, and a document
        // that checkCollation rejects throws not-supported, naming the command and "collation".
        BsonDocument collation = getDocumentField(d, "collation", false, false, commandName);

        if (collation != null && !checkCollation(collation, commandName)) {
            throw buildException(MongoMessage.RR_NOT_SUPPORT_OPTION, commandName, "collation");
        }
    }

    public BsonValue getHint() throws MongoSodaException {
        // The base command carries no hint.
        return null;
    }
}
