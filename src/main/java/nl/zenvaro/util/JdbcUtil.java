package nl.zenvaro.util;

/**
 * JDBC helpers.
 */
public class JdbcUtil
{
    /**
     * Closes a ResultSet, Statement or Connection when not null; never throws.
     */
    public static void close(AutoCloseable pResource)
    {
        try
        {
            if (pResource != null)
            {
                // Failures are swallowed so a close in a finally block cannot mask an earlier
                // exception.
                pResource.close();
            }
        }
        catch (Exception lException)
        {
            // Nothing more can be done with it.
        }
    }
}
