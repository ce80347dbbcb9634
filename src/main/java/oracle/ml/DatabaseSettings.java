/*
 * Supplies the server version through its single getter.
 */
package oracle.ml;

public interface DatabaseSettings
{
    public MongoServerVersion getVersion();
}
