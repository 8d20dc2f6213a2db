package nl.zenvaro.passwordreset;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.securityfilter.SecurityFilterJDBC;
import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.ExceptionUtil;
import nl.zenvaro.util.JdbcUtil;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.StringUtil;
import nl.zenvaro.util.jdbc.SqlBuilder;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 *
 * A servlet that resets a user's password by means of a configurable SQL statement.
 *
 * The Jdbc pool and the SQL are taken from the SecurityFilterJDBC configuration
 * (JdbcPoolName and PasswordResetSQL). The SQL must contain three parameter bindings:
 * username, email and context. The first column of its result is passed back as "result".
 *
 * This servlet is called using "post" and the following parameters:
 *
 * username: a required parameter.
 * email: a required parameter.
 * context: an optional parameter.
 *
 * The caller is redirected back to its referer with either "error=..." or "result=..." appended.
 */

public class PasswordResetServlet extends HttpServlet
{
    // ============================= Fields =================================

    private static final long serialVersionUID = 1L;
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
    static Logger log4j = Log4jUtil.createLogger();

    private ConfigurationProperties iConfigurationProperties = null;
    private String iJdbcPoolName = null;
    private String iPwdResetSQL = null;

    /**
     * Jdbc connection pool
     */
    private JdbcConnectionPool iPool = null;

    // ============================== methods ===============================

    public static final String SESSIONATTRIBUTE_REASON = "PWRESET_FAIL_REASON" ;

    @Override
    protected void doPost(HttpServletRequest pReq, HttpServletResponse pResp)
                   throws ServletException, IOException
    {
        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;
        ResultSet lResultSet = null;
        Integer lResult = null;

        // Validate the referer before anything else. A bad or missing referer throws instead of
        // redirecting, so no parameter check or database work happens.
        String lScript = getValidatedRedirectUrl(pReq);

        /* Parameter username is obliqatory.
           If not present return error
        */
        String lUsername = pReq.getParameter("username");
        if (lUsername == null)
        {
            // Error codes: 1 means username is missing, 2 means email is missing, 3 means a
            // database error.
            pResp.sendRedirect(lScript + "error=1");
            return;
        }

        /* Parameter email is obliqatory.
           If not present return error
        */
        String lEmail = pReq.getParameter("email");
        if (lEmail == null)
        {
            pResp.sendRedirect(lScript + "error=2");
            return;
        }

        /*
         * Parameter context is optional.
         */
        String lContext = pReq.getParameter("context");

        try
        {
            lConnection = iPool.borrowConnection();

            SqlBuilder lPwdResetStmt = new SqlBuilder();
            lPwdResetStmt.append(iPwdResetSQL);
            lPreparedStatement = lPwdResetStmt.createPreparedStatement(lConnection);

            // The binding order must match the three "?" that init counts in PasswordResetSQL.
            // lContext is null when the parameter is absent.
            lPreparedStatement.setString(1, lUsername);
            lPreparedStatement.setString(2, lEmail);
            lPreparedStatement.setString(3, lContext);

            lResultSet = lPreparedStatement.executeQuery();
            if ( lResultSet.next() )
            {
              // Only the first row is read. A SQL NULL arrives as 0, following the JDBC getInt
              // rules.
              lResult = lResultSet.getInt(1);
            }
            // Commit even when no row came back, so any change the statement made is kept.
            lConnection.commit();
            if ( lResult != null )
            {
              pResp.sendRedirect(lScript+  "result="+lResult.toString());
            }
        }
        catch (SQLException lException)
        {
            log4j.error(ExceptionUtil.getStacktrace(lException));
            // getSession() creates a session if none exists, so the reason is available to the
            // page that receives error=3.
            pReq.getSession().setAttribute(SESSIONATTRIBUTE_REASON, "Database problems");
            pResp.sendRedirect(lScript + "error=3");
        }
        finally
        {
            JdbcUtil.close(lResultSet);
            JdbcUtil.close(lPreparedStatement);
            iPool.returnConnection(lConnection);
        }
    }

    /**
     * Validates and constructs the redirect URL based on the referer header.
     * 
     * @param pReq the HTTP servlet request
     * @return the validated redirect URL prefix (ending with "?" or "&")
     * @throws ServletException if the referer header is missing or invalid
     */
    private String getValidatedRedirectUrl(HttpServletRequest pReq) throws ServletException {
        String referer = pReq.getHeader("referer");
        if (referer == null) {
            throw new ServletException("Missing referer header");
        }

        // Check for directory traversal attempts
        if (referer.contains("/../") || referer.contains("/./") || referer.endsWith("/..") || referer.endsWith("/.")) {
            // This runs on the raw referer, before the prefix check, so a path like
            // "/app/../other" cannot pass as being under the context.
            log4j.warn("Directory traversal attempt detected in referer: " + referer);
            throw new ServletException("Invalid referer: contains directory traversal");
        }

        // Construct expected base URL from servlet context
        StringBuilder expectedUrl = new StringBuilder();
        expectedUrl.append(pReq.getScheme()).append("://").append(pReq.getServerName());
        
        // Add port if it's not the default port
        int serverPort = pReq.getServerPort();
        if ((pReq.getScheme().equals("http") && serverPort != 80) ||
            (pReq.getScheme().equals("https") && serverPort != 443)) {
            expectedUrl.append(":").append(serverPort);
        }
        
        // Add context path
        String contextPath = pReq.getContextPath();
        if (contextPath != null && !contextPath.isEmpty()) {
            expectedUrl.append(contextPath);
        }

        // Verify the referer is within the expected context; the prefix must end at a URL boundary
        String expected = expectedUrl.toString();
        boolean validPrefix = referer.startsWith(expected)
                && (referer.length() == expected.length() || "/?#".indexOf(referer.charAt(expected.length())) >= 0);
        if (!validPrefix) {
            log4j.warn("Invalid referer detected: " + referer);
            throw new ServletException("Invalid referer");
        }

        // Construct the redirect URL: append referer with appropriate separator
        String script;
        String separator = referer.indexOf('?') < 0 ? "?" : "&";
        if (pReq.getQueryString() != null) {
            script = referer + separator + pReq.getQueryString() + "&";
        } else {
            script = referer + separator;
        }
        return script;
    }

    // =================== Servlet overridden methods =======================

    /**
     * Initializes this servlet
     */
    @Override
    public void init(ServletConfig pConfig) throws ServletException
    {
        super.init(pConfig);
        iConfigurationProperties = ConfigurationProperties.get();
        // Both settings are read under the SecurityFilterJDBC keys, so this servlet uses the same
        // pool as that filter.
        iJdbcPoolName = iConfigurationProperties.get2(
                         SecurityFilterJDBC.class, "JdbcPoolName");
        iPwdResetSQL = iConfigurationProperties.get2(
                         SecurityFilterJDBC.class, "PasswordResetSQL");

        if (log4j.isDebugEnabled()) log4j.debug("JdbcPoolName=" + iJdbcPoolName);
        if (log4j.isDebugEnabled()) log4j.debug("PasswordResetSQL=" + iPwdResetSQL);

        // Check the PasswordResetSQL.
        if (StringUtil.count(iPwdResetSQL, "?") != 3)
        {
            // Failing in init keeps the servlet out of service, so doPost never binds against a
            // statement with a different parameter count.
            throw new ServletException("The PasswordResetSQL must contain 3 "
                    + "parameter bindings (username, email, context).");
        }
        // Create the connection pool
        iPool = JdbcConnectionPoolFactory.createConnectionPool(iJdbcPoolName);
    }
}
