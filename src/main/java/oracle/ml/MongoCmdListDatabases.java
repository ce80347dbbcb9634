/*
 * Handles listDatabases: the caller must first pass a check for any schema. It then walks the
 * manager's database cursor and keeps admin plus each database whose schema the logins may list.
 * The kept entries are returned under databases with ok 1.
 */
package oracle.ml;

import java.util.List;

import org.bson.BsonArray;
import org.bson.BsonDocument;

/**
 * Implementation of MongoDB command "listDatabases": the databases of the schemas the logins
 * may list, and admin, by name.
 */
public class MongoCmdListDatabases extends MongoCmd {

    /**
     * The same action value is checked for all schemas and again for each database's schema.
     */
    private static final long LIST_DATABASES = 137438953472L;

    public MongoCmdListDatabases() {
        super(CmdType.LISTDATABASES);
    }

    private MongoCmdListDatabases(MongoContext ctx) {
        super(ctx, CmdType.LISTDATABASES);
    }

    @Override
    public MongoCmd copy(MongoContext ctx) {
        return new MongoCmdListDatabases(ctx);
    }

    @Override
    public void getCommandInfo(MongoContext.HelpBuilder bldr) {
        bldr.addText(MongoMessage.HLP_LISTDATABASES.get());
        bldr.startExample();
        bldr.addArgument(subType.getName(), "1");
        bldr.endExample();
    }

    @Override
    public void executeCmd(String dbName, BsonDocument cmd, List<BsonDocument> docs) throws MongoSodaException {
        checkPermission(MongoPrivilege.ANY_SCHEMA, null, LIST_DATABASES);
        MongoCursor cursor = mgr.listDatabases(ctx);
        BsonArray databases = new BsonArray();
        try {
            BsonDocument db;
            while ((db = cursor.next()) != null) {
                String name = db.getString("name").getValue();
                if (name.equals("admin")
                        || checkPermission(MongoServer.schemaFromDb(name), null, LIST_DATABASES, false)) {
                    databases.add(db);
                }
            }
        } finally {
            // Closed in finally, so a failure while reading or checking leaves no cursor open.
            mgr.closeCursor(cursor);
        }
        BsonDocument body = response.initBody();
        body.put("databases", databases);
        body.put("ok", MongoContext.BSON_DOUBLE_ONE);
    }
}
