package nl.zenvaro.util.pool;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * Creates JDBC connection pools from the settings JdbcConnectionPool.name.Driver, .Url, .User and .Password.
 */
public class JdbcConnectionPoolFactory
{
    /**
     * Loads the driver of pool pName and returns a new pool on its database.
     */
    public static JdbcConnectionPool createConnectionPool(String pName)
    {
        ConfigurationProperties lProperties = ConfigurationProperties.get();
        try
        {
            // Loading the driver class lets it register with DriverManager before the pool opens
            // connections.
            Class.forName(lProperties.get2(JdbcConnectionPool.class, pName + ".Driver"));
        }
        catch (ClassNotFoundException lException)
        {
            throw new IllegalStateException("JDBC driver of pool " + pName + " not found", lException);
        }
        // No connection is opened here, so a wrong Url or password first fails in
        // borrowConnection.
        return new JdbcConnectionPool(lProperties.get2(JdbcConnectionPool.class, pName + ".Url"),
                lProperties.get2(JdbcConnectionPool.class, pName + ".User"),
                lProperties.get2(JdbcConnectionPool.class, pName + ".Password"));
    }
}
