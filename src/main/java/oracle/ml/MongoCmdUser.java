/*
 * Runs the user-management commands against a database's SODA handler, plus one admin-only
 * pseudo-command that only replies ok. executeCmd first parses the arguments the subcommands share
 * into instance state: a mechanism bitmask, a role list and a password or digest. It then checks
 * the subcommand's permission and hands off to a do* method that calls the handler and writes into
 * the response body. Role changes treat the roles field as a worklist that revokeRoles and
 * grantRoles empty one database schema at a time, with updateRoles walking the databases in order.
 * usersInfo builds its "users" array through doGetInfo.
 */
package oracle.ml;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import oracle.json.util.ByteArray;
import oracle.json.util.HashFuncs;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInvalidOperationException;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Support for user commands
 * (createUser, updateUser, dropUser, grantRolesToUser, revokeRolesFromUser, 
 * dropAllUsersFromDatabase, usersInfo)
 */
public class MongoCmdUser extends MongoCmd {
	
	// Caches
	String dbName = null;
	/**
	 * Schema of the handler for the command's database; roles given as plain strings are owned by
	 * it in translateRoles.
	 */
	String schemaName = null;
	/**
	 * Pending roles for the current command, or null when no roles argument was given; grantRoles
	 * and revokeRoles remove entries as they apply them.
	 */
	List<MongoRole> roles = null;
	/**
	 * Database names fetched once per command by getDatabaseList.
	 */
	List<String> dbs = null;
	/**
	 * Response body created in executeCmd; the do* methods and doGetInfo add their fields to it.
	 */
	BsonDocument body = null;

	/**
	 * Used by copy to bind a fresh instance to a context; all caches start null.
	 */
	private MongoCmdUser(MongoContext ctx, CmdType subType) {
		super(ctx, subType);
	}
	
	/**
	 * Reports that these commands do not take part in transactions.
	 */
	@Override
	public boolean supportTxn() {
		return false;
	}

	public MongoCmdUser(CmdType subType) {
		super(subType);
	}
	
	/**
	 * Reset command 
	 */
	@Override
	void reset() {
		// Clears the per-command caches so a reused instance starts the next command without the
		// previous roles or database list.
		super.reset();
		dbName = null;
		schemaName = null;
		roles = null;
		dbs = null;
	}

	/**
	 * createUser passes false for pwd and roles where updateUser passes true, matching executeCmd,
	 * which requires both only for createUser.
	 */
	@Override
	public void getCommandInfo(MongoContext.HelpBuilder bldr) {
		switch (subType) {
			case CREATEUSER: // createUser
				bldr.addText(MongoMessage.HLP_CREATEUSER.get());
				bldr.startExample();
				bldr.addArgument(subType.getName(), "\"<user name>\"" );
				bldr.addArgument("pwd", "\"<plain password>\"", false);
				bldr.addArgument("roles", "[\n        {role: \"<role>\" , db: \"<database>\"} | <role>,  ... \n   ]", false);
				bldr.addArgument("mechanisams", "[\"<scram mechanism>\", ...]", true);
				bldr.addArgument("digestPassword", "<boolean>", true);
				bldr.endExample();
				return;
			case UPDATEUSER: // updateUser
				bldr.addText(MongoMessage.HLP_UPDATEUSER.get());
				bldr.startExample();
				bldr.addArgument(subType.getName(), "\"<user name>\"");
				bldr.addArgument("pwd", "\"<plain password>\"", true);
				bldr.addArgument("roles", "[\n        {role: \"<role>\" , db: \"<database>\"} | <role>,  ... \n   ]", true);
				bldr.addArgument("mechanisams", "[\"<scram mechanism>\", ...]", true);
				bldr.addArgument("digestPassword", "<boolean>", true);
				bldr.endExample();
				return;
			case DROPUSER: // dropUser
				bldr.addText(MongoMessage.HLP_DROPUSER.get());
				bldr.startExample();
				bldr.addArgument(subType.getName(), "\"<user name>\"");
				bldr.endExample();
				return;
			case GRANTROLESTOUSERS: 	// grantRolesToUser
				bldr.addText(MongoMessage.HLP_GRANTROLES.get());
				bldr.startExample();
				bldr.addArgument(subType.getName(), "\"<user name>\"");
				bldr.addArgument("roles", "[<roles>]", false);
				bldr.endExample();
				return;
			case REVOKEROLESFROMUSER: // revokeRolesFromUser
				bldr.addText(MongoMessage.HLP_REVOKEROLES.get());
				bldr.startExample();
				bldr.addArgument(subType.getName(), "\"<user name>\"");
				bldr.addArgument("roles", "[\n        {role: \"<role>\" , db: \"<database>\"} | <role>, ... \n   ]", false);
				bldr.endExample();
				return;
			case DROPALLUSERSFROMDATABASE: // dropAllUsersFromDatabase
				bldr.addText(MongoMessage.HLP_DROPALLUSERS.get());
				bldr.startExample();
				bldr.addArgument(subType.getName(), "1");
				bldr.endExample();
				return;
			case USERSINFO: // usersInfo
				bldr.addText(MongoMessage.HLP_USERSINFO.get());
				bldr.startExample();
				bldr.addArgument(subType.getName(), "1 | \"<user name>\" | {user: \"<user name>\", db: \"<database>\"}" +
						"\n               | [{user: \"<user name>\", db: \"<database>\"}, ...]" +
						"\n               | [\"<user name>\", ...]");
				bldr.addArgument("showCredentials", "<boolean>", true);
				bldr.addArgument("showPrivileges", "<boolean>", true);
				bldr.endExample();
				return;
			// Subtypes not handled here fall back to the base class help text.
			default:
				super.getCommandInfo(bldr);
				return;
		}
	}

	/**
	 * Carries only the subtype; no parsed state is copied.
	 */
	@Override
	public MongoCmdUser copy(MongoContext ctx) {
		return new MongoCmdUser(ctx, subType);
	}

	@Override
	public void executeCmd(String dbname, BsonDocument cmd,
			List<BsonDocument> data) throws MongoSodaException {

		// The name is lowercased for comparisons with role and userSpec databases, while the
		// handler is looked up with the name as given.
		this.dbName = dbname.toLowerCase();
		this.sodaHandler = mgr.getHandler(dbname);
		this.schemaName = sodaHandler.getSchemaName();
		
		// Internal pseudo-command
		if (subType == CmdType._MERGEAUTHZCOLLECTIONS) {
			// The pseudo-command is handled before the user-management check, so on admin it
			// succeeds even when that feature is disabled.
			if (!"admin".equals(dbName)) {
				throw buildException(MongoMessage.RR_NOT_AUTHORIZED, subType.getName(), "ADMIN");
			}
			body = response.initBody();
			body.put("ok", MongoContext.BSON_DOUBLE_ONE);
			return;
		}
		
		if (!ctx.getConfiguration().userMgtEnabled()) {
			throw buildException(MongoMessage.RR_COMMOND_DISABLED, subType.getName());
		}
		
		try {

			// Parse mechanisms
			int credbits = 0;
			// The body must exist before any subcommand runs, because every do* method and
			// doGetInfo write into it.
			body = response.initBody();
			// Each mechanism name maps to a code c > 0 that sets bit c-1: codes 1 and 2 give
			// credbits 3, and a repeated name sets the same bit again. An unknown name (code <= 0)
			// is rejected.
			BsonArray mechanisms = getArrayField(cmd, "mechanisms", false);
			if (mechanisms != null) {
				int nmech = mechanisms.size();
				for (int i = 0; i < nmech; i++) {
					BsonValue mval = mechanisms.get(i);
					if (!mval.isString()) {
						throwInvalidType(mval, "mechanisms");
					}
					String mech = mval.asString().getValue();
					int code = MongoUser.mechNameToCode(mech);
					if (code <= 0) {
						throw buildException(MongoMessage.RR_INVALID_VALUE, mech, "mechanisms");
					}
					credbits |= 1 << (code - 1);
				}
			}
			
			// Null means roles was absent and an empty list means it was empty; createUser, grant
			// and revoke each treat the two cases differently.
			this.roles = translateRoles(getArrayField(cmd, "roles", false));

			String pwd = getStringValue(cmd, "pwd", false);
			// digestPassword defaults to true for clients reporting major version 4 or later and
			// false for older ones.
			boolean defVal = (ctx.getClientMajorVersion() >= 4); 
			boolean digestPwd = BsonJsonUtils.getAsBoolean(cmd, "digestPassword", defVal);
			String digest = null;
						
			switch (subType) {
				case CREATEUSER:
					{
						checkPermission(8192L);			
						String username = getStringValue(cmd, subType.getName(), true);
						MongoAccessLog.RequestLog writer = ctx.getRequestLog();
						writer.write("db", dbName);
						writer.write("user", username);

						if (pwd == null) {
							throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "pwd", subType.getName());
						}
						if (roles == null) {
							throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "roles", subType.getName());
						}	
						
						if (digestPwd) {
							digest = MongoUser.computeMongoDigest(ctx.hasher, username, pwd);
						} else {
							// use the password as given
							digest = pwd;
							// With digesting off, the given value is used as the digest and pwd is
							// cleared, so later credential code sees only the digest.
							pwd = null;
						}
						
						doCreateUser(username, pwd, digest, credbits);
		
					}
					break;
				case UPDATEUSER:
					{
						String username = getStringValue(cmd, subType.getName(), true);
						MongoAccessLog.RequestLog writer = ctx.getRequestLog();
						writer.write("db", dbName);
						writer.write("user", username);
	
						// updateUser needs at least one of pwd, mechanisms or roles; an empty
						// roles array still counts as given.
						if (pwd != null) {
							if (digestPwd) {
								digest = MongoUser.computeMongoDigest(ctx.hasher, username, pwd);
							} else {
								// use the password as given
								digest = pwd;
								pwd = null;
							}
						} else {
							if ((credbits == 0) && (roles == null)) {
								throw buildException(MongoMessage.RR_INVALID_REQUEST, subType.getName());
							}
						}
						// No permission is checked up front here; doUpdateUser checks only when
						// credentials change or roles are touched.
						doUpdateUser(username, pwd, digest, credbits);
						break;
					}
				case DROPUSER:
					{
						checkPermission(65536L);			
						String username = getStringValue(cmd, subType.getName(), true);
						MongoAccessLog.RequestLog writer = ctx.getRequestLog();
						writer.write("db", dbName);
						writer.write("user", username);
	
						doDropUser(username);	
						// Security-changing subcommands call markSecurityOp after they succeed.
						ctx.markSecurityOp();
						break;
					}
				case GRANTROLESTOUSERS:
					{
						checkPermission(262144L);			
	
						if (roles == null) {
							throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "roles", subType.getName());
						}
						// translateRoles drops roles whose permission has the high bit set, so an
						// array holding only such roles also fails here as empty.
						if (roles.size() == 0) {
							throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "roles", subType.getName());
						}					
						String username = getStringValue(cmd, subType.getName(), true);
						MongoAccessLog.RequestLog writer = ctx.getRequestLog();
						writer.write("db", dbName);
						writer.write("user", username);
	
						doGrantRoles(username);
						ctx.markSecurityOp();
						break;
					}
				case REVOKEROLESFROMUSER:
					{
						checkPermission(1048576L);			
	
						if (roles == null) {
							throw buildException(MongoMessage.RR_MISSING_ARGUMENT, "roles", subType.getName());
						}
						if (roles.size() == 0) {
							throw buildException(MongoMessage.RR_EMPTY_ARGUMENT, "roles", subType.getName());
						}					
						String username = getStringValue(cmd, subType.getName(), true);
						MongoAccessLog.RequestLog writer = ctx.getRequestLog();
						writer.write("db", dbName);
						writer.write("user", username);
	
						doRevokeRoles(username);								
						ctx.markSecurityOp();
						break;
					}
	            case DROPALLUSERSFROMDATABASE:
				{
					// Dropping all users uses the same permission bit as dropUser.
					checkPermission(65536L);			
					doDropAllUsers();
					ctx.markSecurityOp();
					break;
				}
	            case USERSINFO:
	            		{
	            			boolean showCreds = BsonJsonUtils.getAsBoolean(cmd, "showCredentials", false);
	            			boolean showPrivs = BsonJsonUtils.getAsBoolean(cmd, "showPrivileges", false);
	            			int numUsers = 0;
	            			String user_name = null;
	            			String db_name = null;
	            			BsonValue requestInfo = cmd.get(subType.getName());	            			
	            			// The empty array is placed first so doGetInfo can append to it and
	            			// the reply has "users" even when no user matches.
	            			body.put("users", new BsonArray());
	            			// A number must be exactly 1 and lists every user of the current
	            			// database; user ids come from the listing, so doGetInfo skips its
	            			// lookup.
	            			if (BsonJsonUtils.isNumber(requestInfo)) {
	            				int x = BsonJsonUtils.asNumber(requestInfo).intValue();
	            				if (x != 1) {
	                				throw buildException(MongoMessage.RR_INVALID_VALUE, Integer.toString(x), subType.getName());
	            				}
	            				checkPermission(16777216L);
	            				if (showPrivs) {
	            					throw buildException(MongoMessage.RR_INVALID_ARGUMENT, "showPrivileges", subType.getName());
	            				}
	            				List<MongoUser> users = sodaHandler.listUsers();
	            				for (MongoUser userRec : users) {
	            					if (doGetInfo(sodaHandler, dbName, userRec.username, userRec.userid, showCreds, showPrivs)) {
	            						numUsers++;
	            					}
	            				}
	            			} else if (requestInfo.isString()) {
	            				// A single string names a user in the current database.
	            				checkPermission(16777216L);
	            				user_name = requestInfo.asString().getValue();	 
	            				if (doGetInfo(sodaHandler, dbName, user_name, null, showCreds, showPrivs)) {
	            					numUsers++;
	            				}
	            			} else if (requestInfo.isDocument()) {
	            				BsonDocument userDb = requestInfo.asDocument();
	            				user_name = getStringValue(userDb, "user", true);
	            				db_name = getStringValue(userDb, "db", true);
	            				// The handler field itself is switched to the named database
	            				// before the permission check and the lookup.
	            				sodaHandler = mgr.getHandler(db_name);
	            				checkPermission(16777216L);
	            				if (doGetInfo(sodaHandler, db_name, user_name, null, showCreds, showPrivs)) {
	            					numUsers++;
	            				}
	            			} else if (requestInfo.isArray()) {
	            				// Array entries are names or {user, db}. A db equal to the current
	            				// one is treated as the current database, and its permission is
	            				// checked once, on the first such entry.
	            				BsonArray userList = requestInfo.asArray();
	            				boolean checkCurrentDb = true;
	            				MongoSodaHandler lastHandler = this.sodaHandler;
	            				for (int i = 0; i < userList.size(); i++) {
	            					BsonValue userSpec = userList.get(i);
	            					if (userSpec.isDocument()) {
	            						BsonDocument userDb = userSpec.asDocument();
	            						user_name = getStringValue(userDb, "user", true);
	            						db_name = getStringValue(userDb, "db", true);
	            						if (db_name.equals(dbName)) {
	            							db_name = null;
	            						}
	            					} else if (userSpec.isString()) {
	            						user_name = userSpec.asString().getValue();
	            						db_name = null;
	            					} else {
	            						throwInvalidType(userSpec, "userSpec");
	            						
	            					}
	            					MongoSodaHandler handler = this.sodaHandler;
	            					if (db_name != null) {
	            						handler = mgr.getHandler(db_name);
	            						// Another database's permission is checked again only when
	            						// the handler differs from the previous one checked: for
	            						// dbs a, a, b it checks a then b, while for a, b, a it
	            						// checks a three times.
	            						if (handler != lastHandler) {
	            							String owner = handler.getSchemaName();
	            							checkPermission(owner, null, 16777216L);
	            							lastHandler = handler;
	            						}
	            					} else {
		            					db_name = this.dbName;
		            					if (checkCurrentDb) {
		            						checkPermission(16777216L);
		            					}
		            					checkCurrentDb = false;	            						 
	            					}
	            					if (doGetInfo(handler, db_name, user_name, null, showCreds, showPrivs)) {
	            						numUsers++;
	            					}
	            				}
	    						
	            			} else {
	            				throwInvalidType(requestInfo, subType.getName());
	            			}
	            			// n counts users actually found; names that do not exist are skipped
	            			// without error.
	            			body.put("n", new BsonInt32(numUsers));
	            			body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	            			break;
	            		}
				default:
					throw buildException(MongoMessage.RR_NOT_IMPLEMENTED, subType.getName());
			}
		} catch (BsonInvalidOperationException e) {
			// BSON type errors and missing hash algorithms are both rethrown as
			// MongoSodaException.
			throw new MongoSodaException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new MongoSodaException(e);
		}
	}
	
	/**
	 * A null list from the context becomes an empty list so callers can always iterate; the result
	 * stays cached until reset.
	 */
	private List<String> getDatabaseList() throws MongoSodaException {
		if (dbs == null) {
			dbs = ctx.getDatabases();
		}
		if (dbs == null) {
			dbs = Collections.emptyList();
		}
		return dbs;
	}
	/**
	 * Turns the roles argument into MongoRole entries owned by a schema: null stays null, an empty
	 * array becomes an immutable empty list, and any invalid element fails the whole list.
	 */
	private List<MongoRole> translateRoles(BsonArray roles) throws MongoSodaException {	
		if (roles == null) {
			return null;
		}
		int nroles = roles.size();
		if (nroles == 0) {
			return Collections.emptyList();
		}
		
		ArrayList<MongoRole> results = new ArrayList<MongoRole>(nroles);
		try {

			for (int i = 0; i < nroles; i++) {
				BsonValue val = roles.get(i);
	
				String roleName;
				// Plain string roles are owned by the current database's schema; a {role, db}
				// document must name a database (lowercased) present in getDatabaseList.
				String ownerName = schemaName;
				if (val.isString()) {
					roleName = val.asString().getValue();
				} else if (val.isDocument()) {
					BsonDocument roleDoc = val.asDocument();
					roleName = getStringValue(roleDoc, "role", true);
					String dbn = getStringValue(roleDoc, "db", true);
					dbn = dbn.toLowerCase();
					if (!getDatabaseList().contains(dbn)) {
						throw buildException(MongoMessage.RR_INVALID_VALUE, dbn, "db");
					}
					ownerName = MongoServer.schemaFromDb(dbn);
				} else {
					// Assigned only so the variable is definitely assigned for the compiler on
					// this path.
					roleName = null;
					throwInvalidType(val, "role");
				}
				
				// Only names that give a nonzero permission from the built-in role table are
				// accepted.
				long permissions = MongoPrivilege.getBuiltInRole(roleName);
				if (permissions == 0) {
					throw buildException(MongoMessage.RR_INVALID_VALUE, roleName, "role");
				}
				// Roles with the high bit set are not recorded per database
				if ((permissions & 0x8000000000000000L) == 0) {
					results.add(new MongoRole(ownerName, roleName));
				}
			}
			return results;
		} catch (BsonInvalidOperationException ex) {
			throw new MongoSodaException(ex);
		}
	}
	// apply role updates
	private void revokeRoles(MongoSodaHandler handler, byte[] userid, List<MongoRole> oldRoles) throws MongoSodaException {
		// Handles only old roles owned by this handler's schema and removes each one from
		// oldRoles. A role also found in roles is removed from both lists, so it is neither
		// revoked nor granted again; the rest are revoked in one call.
		if (oldRoles == null) {
			return;
		}
		if (oldRoles.size() == 0) {
			return;
		}
		
		String ownerName = handler.getSchemaName();
		
		ArrayList<String> revokeList = new ArrayList<String>();
		// The index advances only when a role is skipped, because remove shifts the next element
		// into position i.
		for (int i = 0; i < oldRoles.size(); ) {
			MongoRole oldRole = oldRoles.get(i);
			if (!ownerName.equals(oldRole.owner)) {
				i++;
				continue;
			}
			
			// When roles is the immutable empty list used by doRevokeRoles, findRole returns -1,
			// so remove is never called on it.
			int pos = findRole(roles, oldRole);
			if (pos < 0) {
				revokeList.add(oldRole.rolename);		
				oldRoles.remove(i);
			} else {
				roles.remove(pos);
				oldRoles.remove(i);
			}
		}
		// The revoke permission is checked only when something is revoked for this schema.
		if (revokeList.size() > 0) {
			checkPermission(ownerName, null, 1048576L);			
			handler.revokeRoles(userid, revokeList);					
		}
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	}
	
	/**
	 * Moves every pending role owned by this handler's schema into one grant call. For example,
	 * roles [A@s1, B@s2, C@s1] on handler s1 grants [A, C] and leaves [B@s2].
	 */
	private void grantRoles(MongoSodaHandler handler, byte[] userid) throws MongoSodaException {
		ArrayList<String> grantList = new ArrayList<String>();
		
		String ownerName = handler.getSchemaName();
		for (int i = 0; i < roles.size(); ) {
			MongoRole newRole = roles.get(i);
			if (!ownerName.equals(newRole.owner)) {
				i++;
				continue;
			}
			grantList.add(newRole.rolename);
			roles.remove(i);
		}
		if (grantList.size() > 0) {
			checkPermission(ownerName, null, 262144L);			
			handler.grantRoles(userid, grantList);							
		}
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	}
	/**
	 * Starts with the current database's handler, then visits the other databases until both
	 * worklists are empty. Any role still pending afterwards has an owner that matched no listed
	 * database, and the exception comes after the grants and revokes already issued.
	 */
	private void updateRoles(byte[] userid, List<MongoRole> oldRoles) throws MongoSodaException {
		// First revoke 
		revokeRoles(sodaHandler, userid, oldRoles);
		grantRoles(sodaHandler, userid);
		// Now check others
		for (String db_name : getDatabaseList()) {
			if (db_name.equals(dbName)) {
				continue;
			}
			// Stops early once nothing remains to grant or revoke; oldRoles is null for create and
			// grant.
			if ((roles.size() == 0) && ((oldRoles == null) || (oldRoles.size() == 0))) {
				break;
			}
			MongoSodaHandler handler = mgr.getHandler(db_name);
			revokeRoles(handler, userid, oldRoles);						
			grantRoles(handler, userid);
		}
		if (roles.size() > 0) {
			throw buildException(MongoMessage.RR_INVALID_REQUEST, subType.getName());
		}
	}
	/**
	 * Collects the owner schemas into a set so each schema is checked once, however many of its
	 * roles are listed.
	 */
	private void checkRolePermissions(List<MongoRole> roleList, long perm) throws MongoSodaException {
		if (roleList == null) {
			return;
		}
		int nroles = roleList.size();
		if (nroles == 0) {
			return;
		}
		
		HashSet<String> dbList = new HashSet<String>(nroles);
		for (MongoRole r : roleList) {
			dbList.add(r.owner);
		}
		for (String owner : dbList) {
			checkPermission(owner, null, perm);
		}
	}
	/**
	 * Matches by equals and returns the first index, or -1 when absent.
	 */
	private int findRole(List<MongoRole> lst, MongoRole role) {
		for (int i = 0; i < lst.size(); i++) {
			MongoRole lrole = lst.get(i);
			if (role.equals(lrole)) {
				return i;
			}
		}
		return -1;
	}
	/**
	 * Removes roles present in both lists from both, so an update touches only the differences:
	 * new [A, B] and old [B, C] become new [A] and old [C].
	 */
	private void mergeRoles(List<MongoRole> newRoles, List<MongoRole> oldRoles) {
		if ((oldRoles == null) || (newRoles == null)) {
			return;
		}
		if ((oldRoles.size() == 0) || (newRoles.size() == 0)) {
			return;
		}
	
		// As in revokeRoles, i advances only when nothing was removed.
		for (int i = 0 ; i < oldRoles.size(); ) {
			MongoRole oldRole = oldRoles.get(i);
			int pos = findRole(newRoles, oldRole);
			if (pos >= 0) {
				newRoles.remove(pos);
				oldRoles.remove(i);
			} else {
				i++;
			}
		}
	}
	private void doCreateUser(String username, String pwd, String digest, int credbits) throws MongoSodaException {
		
		// Grant permission on every role's owner is checked before the user is created, so a
		// denied role leaves no user behind.
		if (roles != null) {
			checkRolePermissions(roles, 262144L);
		}
		
		String description = "";
		// A null id means the user already exists.
		byte[] userid = sodaHandler.createUser(username, description);
		
		if (userid == null) {
			throw buildException(MongoMessage.RR_USER_EXISTS, username, dbName);
		}
		
		// When no mechanisms were given, the context's default credential bits are used.
		if (credbits == 0) {
			// If mechanisms not provided, use defaults
			credbits = ctx.getDefaultCreds();
		}
		// update user password
		MongoServer.updateCredentials(sodaHandler, ctx.hasher, username, userid, pwd, digest, credbits, false);
		if (roles != null) {
			// Update roles
			updateRoles(userid, null);
		}
		
		// The reply carries the new user's id as a UUID.
		body.put("uid", BsonJsonUtils.makeUUID(userid));			
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);

	}
	/**
	 * Resolves a name to its user id in the current database or fails with user-not-found.
	 */
	private byte[] lookupUser(String username) throws MongoSodaException {
		byte[] userid = sodaHandler.getUserID(username);
		if (userid == null) {
			throw buildException(MongoMessage.RR_USER_NOT_FOUND, username, dbName);
		}
		return userid;
	}

	private void doUpdateUser(String username, String pwd, String digest, int credbits) throws MongoSodaException {

		byte[] userid = lookupUser(username);

		// Without a password or digest, credentials change only when mechanisms were given, and
		// are then reduced to those mechanisms.
		if ((pwd == null) && (digest == null)) {
			if (credbits != 0) {
				// Permission 512 is skipped when the context already has a login for this user on
				// this database.
				if (ctx.findLogin(dbName, username) == null) {
					checkPermission(512L);
				}
				MongoServer.reduceCredentials(sodaHandler, username, userid, credbits);
			}
		} else {
			if (ctx.findLogin(dbName, username) == null) {
				checkPermission(512L);
			}
			MongoServer.updateCredentials(sodaHandler, ctx.hasher, username, userid, pwd, digest, credbits, true);
		}
		// Roles are only touched when a roles argument was given; an empty array then revokes
		// every role the user holds in the listed databases.
		if (roles != null) {
			List<MongoRole> oldRoles = sodaHandler.getRoles(userid);
	
			// Drop roles present in both old and new lists
			mergeRoles(roles, oldRoles);
			
			// Grant permission is checked for roles being added and revoke permission for roles
			// being removed, after mergeRoles has dropped the unchanged ones.
			checkRolePermissions(roles, 262144L);	
			checkRolePermissions(oldRoles, 1048576L);		
			updateRoles(userid, oldRoles);
			ctx.markSecurityOp();

		}
		body.put("uid", BsonJsonUtils.makeUUID(userid));			
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	}
	
	/**
	 * roles is non-null here because executeCmd rejects a missing or empty list for this
	 * subcommand.
	 */
	private void doGrantRoles(String username) throws MongoSodaException {
		byte[] userid = lookupUser(username);
		if (roles != null) {
			checkRolePermissions(roles, 262144L);			
			updateRoles(userid, null);
		}
	}

	private void doRevokeRoles(String username) throws MongoSodaException {
		byte[] userid = lookupUser(username);
		if (roles != null) {
			checkRolePermissions(roles, 1048576L);
			// The requested roles become the revoke list and the pending grants become empty, so
			// updateRoles only revokes, one schema at a time.
			List<MongoRole> dropRoles = roles;
			roles = Collections.emptyList();
			updateRoles(userid, dropRoles);
		}
	}

	private void doDropUser(String username) throws MongoSodaException {
		// dropUser returns the removed user's id, or null when no such user exists.
		byte[] userid = sodaHandler.dropUser(username);
		if (userid == null) {
			throw MongoSodaException.buildException(MongoMessage.RR_USER_NOT_FOUND, username, dbName);
		}
		body.put("uid", BsonJsonUtils.makeUUID(userid));			
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	}

// DROP ALL USERS FROM DATABASE
	private void doDropAllUsers() throws MongoSodaException {
		// No per-user check is made; the reply is ok once the handler returns.
		sodaHandler.dropAllUsers();
		body.put("ok", MongoContext.BSON_DOUBLE_ONE);
	}
	
	/*
	 * Adds the user's record to the "users" array; returns false if the user does not exist
	 */
	private boolean doGetInfo(MongoSodaHandler handler, String db_name, String username, byte [] userid, 
			boolean showCreds, boolean showPrivs) throws MongoSodaException {

		// usersInfo passes an id only when listing all users; otherwise the name is looked up in
		// the given handler.
		if (userid == null) {			
			userid = handler.getUserID(username);
		}
		if (userid == null) {
			// User does not exist, don't add to array
			return false;
		}
		// Relies on executeCmd having already put the "users" array into the body.
		BsonArray userList = body.getArray("users");
		
		BsonDocument userRecord = new BsonDocument();
		userRecord.put("user", new BsonString(username));
		userRecord.put("db", ctx.stringToBson(db_name));
		userRecord.put("uid", BsonJsonUtils.makeUUID(userid));
		if (showCreds) {
			BsonDocument credDoc =  new BsonDocument();
			userRecord.put("credentials", credDoc);
			// Walks the credential kinds by index, pairing CRED_TYPES[i] with SCRAM_NAMES[i]; a
			// missing credential is skipped.
			for (int i = 0; i < MongoUser.SCRAM_NAMES.length; i++) {
				String credType = MongoUser.CRED_TYPES[i];
				// Get password
				MongoUser muser = handler.getCredential(username, credType);
				if (muser == null) {
					continue;
				}
				if (muser.credential != null) {
					String credential = muser.credential;
					String mechKey = MongoUser.SCRAM_NAMES[i];
					// The first kind is copied as stored; the others are parsed into iteration
					// count, salt, stored key and server key.
					if (i == 0) {
						credDoc.put(mechKey, new BsonString(credential));					
					} else {
						// Get scram password parts
						HashFuncs hasher = ctx.hasher;
						// The parse leaves its results in fields of the context's shared hasher,
						// so they are read right after each call.
						hasher.parseScramCredential(credential);
						BsonDocument mechDoc = new BsonDocument();
						mechDoc.put("iterationCount", new BsonInt32(hasher.num_iters));						
						mechDoc.put("salt", new BsonString(ByteArray.encode64(hasher.salt)));
						mechDoc.put("storedKey", new BsonString(ByteArray.encode64(hasher.stored_key)));
						mechDoc.put("serverKey", new BsonString(ByteArray.encode64(hasher.server_key)));
						credDoc.put(mechKey, mechDoc);
					}
				}
			}
		}
		// Each role is reported with the database name resolved just above and a canonical BSON
		// name when its code is known, falling back to the raw stored name.
		if (showPrivs) {
			BsonArray roleArray = new BsonArray();
			userRecord.put("roles", roleArray);
			List<MongoRole> userRoles = handler.getRoles(userid);
			for (MongoRole role : userRoles) {
				String owner_db;
				// Roles owned by the schema of the user's database are reported under the requested
				// db name; others map their schema back to a database name.
				if (handler.getSchemaName().equals(role.owner)) {
					owner_db = db_name;
				} else {
					owner_db = MongoServer.dbFromSchema(role.owner);
				}
				BsonString role_name = null;
				int role_code = MongoRole.roleNameToCode(role.rolename);
				if (role_code > 0) {
					role_name = MongoRole.getBsonRoleName(role_code);
				}
				if (role_name == null) {
					role_name = ctx.stringToBson(role.rolename);
				}
				BsonDocument roleDoc = new BsonDocument();
				roleDoc.put("role", role_name);
				roleDoc.put("db", ctx.stringToBson(owner_db));
				roleArray.add(roleDoc);				
			}
		}
		// The record is appended only after it is complete, and the true result is what usersInfo
		// counts into n.
		userList.add(userRecord);
		return true;
	}
}
