package nl.zenvaro.passwordreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

/**
 * Tests the password reset through the webapp as web.xml deploys it in Jetty.
 */
public class PasswordResetServletTest
{
    /**
     * The system property with this name overrides the file's setting, because get2 checks system
     * properties first.
     */
    private static final String SQL = "SecurityFilterJDBC.PasswordResetSQL";
    private static final String ALICE = "username=alice&email=alice@example.com";
    private Server iServer;
    private WebAppContext iContext;
    private String iBase;

    private void start() throws Exception
    {
        // Port 0 lets the server pick a free port; the real port is read from the connector after
        // start.
        iServer = new Server(0);
        // Relative path, so tests must run from the project directory.
        iContext = new WebAppContext("src/main/webapp", "/");
        iServer.setHandler(iContext);
        iServer.start();
        iBase = "http://localhost:" + ((ServerConnector) iServer.getConnectors()[0]).getLocalPort();
    }

    /**
     * Stops the server and drops the settings a test made.
     */
    @After
    public void stop() throws Exception
    {
        iServer.stop();
        // System properties outlive a test and would override the settings of the next one.
        System.clearProperty(SQL);
    }

    private HttpURLConnection post(String pReferer, String pBody) throws Exception
    {
        HttpURLConnection lConnection = (HttpURLConnection) new URL(iBase + "/passwordreset").openConnection();
        // Redirects are not followed, so the Location header itself can be checked.
        lConnection.setInstanceFollowRedirects(false);
        if (pReferer != null)
        {
            lConnection.setRequestProperty("Referer", pReferer);
        }
        lConnection.setDoOutput(true);
        // Writing a body makes HttpURLConnection send a POST.
        lConnection.getOutputStream().write(pBody.getBytes());
        return lConnection;
    }

    private String location(String pBody) throws Exception
    {
        return post(iBase + "/login", pBody).getHeaderField("Location");
    }

    /**
     * A matching user is reset and the count is passed back; a context that does not match resets nobody,
     * and a referer with a query string keeps it.
     */
    @Test
    public void reset() throws Exception
    {
        start();
        assertEquals(iBase + "/login?result=1", location(ALICE));
        // A named in-memory H2 database is shared within the JVM, so this sees the webapp's table.
        try (Connection lConnection = DriverManager.getConnection("jdbc:h2:mem:users", "sa", "");
             ResultSet lResult = lConnection.createStatement().executeQuery("SELECT PASSWORD FROM USERS WHERE USERNAME = 'alice'"))
        {
            lResult.next();
            assertNull(lResult.getString(1));
        }
        // The referer's query string is kept and result is appended with &; no user matches, so
        // the count is 0.
        assertEquals(iBase + "/login?error=1&result=0",
                     post(iBase + "/login?error=1", "username=bob&email=bob@example.com&context=web").getHeaderField("Location"));
    }

    /**
     * A missing username or email is reported back as error 1 or 2.
     */
    @Test
    public void missingField() throws Exception
    {
        start();
        assertEquals(iBase + "/login?error=1", location("email=alice@example.com"));
        assertEquals(iBase + "/login?error=2", location("username=alice"));
    }

    /**
     * A missing referer, one on another host and one with directory traversal are refused.
     */
    @Test
    public void refererRefused() throws Exception
    {
        start();
        // null sends no Referer header at all.
        for (String lReferer : new String[] {null, "http://other.example/login", iBase + "/a/../login"})
        {
            assertEquals(500, post(lReferer, ALICE).getResponseCode());
        }
    }

    /**
     * A PasswordResetSQL without three parameter bindings keeps the servlet from starting.
     */
    @Test
    public void badSettings() throws Exception
    {
        // Set before start, since the servlet reads its settings when it starts; this has two
        // bindings instead of three.
        System.setProperty(SQL, "SELECT ?, ?");
        start();
        assertEquals(500, post(iBase + "/login", ALICE).getResponseCode());
    }

    /**
     * A failing statement leaves the reason in the session and is reported back as error 3.
     */
    @Test
    public void databaseFailure() throws Exception
    {
        // Three bindings pass the check, but the missing table makes the statement fail in the
        // database.
        System.setProperty(SQL, "UPDATE NOSUCH SET A = ? WHERE B = ? AND C = ?");
        start();
        HttpURLConnection lConnection = post(iBase + "/login", ALICE);
        assertEquals(iBase + "/login?error=3", lConnection.getHeaderField("Location"));
        String lCookie = lConnection.getHeaderField("Set-Cookie");
        // The session id sits between '=' and the node suffix, e.g. "JSESSIONID=abc.node0" gives
        // "abc".
        String lId = lCookie.substring(lCookie.indexOf('=') + 1, lCookie.indexOf(".node0"));
        assertEquals("Database problems", iContext.getSessionHandler().getSession(lId).getAttribute(PasswordResetServlet.SESSIONATTRIBUTE_REASON));
    }
}
