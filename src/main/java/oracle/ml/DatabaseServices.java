/*
 * Contract for a database backend. It lists users, authenticates them, hands out connections per
 * database user, and exposes the host, service limits and database settings. The user-facing calls
 * take the request's access-log entry.
 */
package oracle.ml;

import java.sql.Connection;
import java.util.List;

public interface DatabaseServices
{
    public List<String> getUsers(MongoAccessLog.RequestLog requestLog)
        throws MongoSodaException;


    public Connection getConnection(
        String dbUser,
        MongoAccessLog.RequestLog requestLog)
        throws MongoSodaException;


    public void setDirty(Connection con)
        throws MongoSodaException;


    public boolean authenticate(
        String dbUser,
        char[] password,
        MongoAccessLog.RequestLog requestLog)
        throws MongoSodaException;

    public void release();


    public String getHost();


    public ServiceLimits getServiceLimits();


    public DatabaseSettings getDatabaseSettings();
}
