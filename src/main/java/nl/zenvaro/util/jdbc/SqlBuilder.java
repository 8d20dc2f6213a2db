package nl.zenvaro.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Builds an SQL statement from parts.
 */
public class SqlBuilder
{
    private final StringBuilder iSql = new StringBuilder();

    /**
     * Appends pSql to the statement.
     */
    public void append(String pSql)
    {
        // Parts are joined as given, with no separator, so callers supply their own spaces.
        iSql.append(pSql);
    }

    /**
     * Prepares the statement on pConnection.
     */
    public PreparedStatement createPreparedStatement(Connection pConnection) throws SQLException
    {
        // Each call prepares a new statement, which the caller must close.
        return pConnection.prepareStatement(iSql.toString());
    }
}
