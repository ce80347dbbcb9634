package oracle.ml;

/**
 * Index names: a database index name is the MongoDB name prefixed with its collection's name
 * (MongoSodaHandler.prependCollectionName).
 */
public class MongoIndex {

    private MongoIndex() {
    }

    /**
     * The MongoDB name of a database index of the collection: the name without the collection
     * prefix, or the name as it is when it has none.
     */
    public static String getMongoIndexName(String oracleIndexName, String collName) {
        // The prefix is what prependCollectionName gives for an empty index name, so stripping it
        // undoes that call.
        String prefix = MongoSodaHandler.prependCollectionName(collName, "");
        return oracleIndexName.startsWith(prefix) ? oracleIndexName.substring(prefix.length())
                                                  : oracleIndexName;
    }
}
