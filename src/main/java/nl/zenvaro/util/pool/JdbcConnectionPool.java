package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import nl.zenvaro.util.JdbcUtil;

/**
 * A pool of JDBC connections to one database, with auto-commit off.
 */
public class JdbcConnectionPool
{
    private final String iUrl;
    private final String iUser;
    private final String iPassword;
    /**
     * Holds idle connections only; borrowed ones are not tracked, and nothing bounds how many are
     * opened.
     */
    private final Deque<Connection> iIdle = new ArrayDeque<>();

    /**
     * Creates an empty pool on the database at pUrl.
     */
    public JdbcConnectionPool(String pUrl, String pUser, String pPassword)
    {
        iUrl = pUrl;
        iUser = pUser;
        iPassword = pPassword;
    }

    /**
     * Hands out an idle connection, or opens a new one.
     */
    public synchronized Connection borrowConnection() throws SQLException
    {
        Connection lConnection = iIdle.poll();
        if (lConnection == null)
        {
            lConnection = DriverManager.getConnection(iUrl, iUser, iPassword);
            // Borrowers must commit themselves; what they leave uncommitted is rolled back on
            // return.
            lConnection.setAutoCommit(false);
        }
        return lConnection;
    }

    /**
     * Takes back a borrowed connection (null is ignored), rolling back what is left uncommitted.
     */
    public synchronized void returnConnection(Connection pConnection)
    {
        if (pConnection == null)
        {
            return;
        }
        try
        {
            // The next borrower never sees earlier uncommitted work; a connection that cannot roll
            // back is closed instead of pooled.
            pConnection.rollback();
            // push and poll both use the head, so the most recently returned connection is handed
            // out first.
            iIdle.push(pConnection);
        }
        catch (SQLException lException)
        {
            JdbcUtil.close(pConnection);
        }
    }
}
