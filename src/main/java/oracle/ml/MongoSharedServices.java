/*
 * Holds the configuration, database services and access log it is given, and builds one JSON
 * factory provider, one Oracle JSON factory and one BSON–OSON codec factory of its own; each
 * getter returns the same object on every call, so all holders of one instance share them.
 */
package oracle.ml;

import oracle.json.common.JsonFactoryProvider;
import oracle.ml.oson.BsonOsonCodecFactory;
import oracle.sql.json.OracleJsonFactory;

/**
 * The services every client connection shares: settings, database access, access log and the
 * JSON factories.
 */
public class MongoSharedServices {

    private final MongoConfiguration conf;
    private final DatabaseServices dbServices;
    private final MongoAccessLog accessLog;
    /**
     * These three are made with the instance rather than passed in, so two instances never share
     * them.
     */
    private final JsonFactoryProvider jsonProvider = new JsonFactoryProvider();
    private final OracleJsonFactory jsonFactory = new OracleJsonFactory();
    private final BsonOsonCodecFactory codecFactory = new BsonOsonCodecFactory();

    /**
     * The arguments are stored as given, with no null check; a null shows up only when its
     * getter's caller uses it.
     */
    public MongoSharedServices(MongoConfiguration conf, DatabaseServices dbServices, MongoAccessLog accessLog) {
        this.conf = conf;
        this.dbServices = dbServices;
        this.accessLog = accessLog;
    }

    public MongoConfiguration getMongoConfiguration() {
        return conf;
    }

    public DatabaseServices getDatabaseServices() {
        return dbServices;
    }

    public MongoAccessLog getAccessLog() {
        return accessLog;
    }

    public JsonFactoryProvider getJsonFactoryProvider() {
        return jsonProvider;
    }

    public OracleJsonFactory getJsonFactory() {
        return jsonFactory;
    }

    public BsonOsonCodecFactory getCodecFactory() {
        return codecFactory;
    }
}
