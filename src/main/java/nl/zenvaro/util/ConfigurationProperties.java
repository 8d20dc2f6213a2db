package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the application, read once from configuration.properties on the classpath.
 */
public class ConfigurationProperties
{
    /**
     * Assigned only after a successful load, so a failed load leaves this null and the next get()
     * tries again.
     */
    private static ConfigurationProperties iInstance = null;
    private final Properties iProperties = new Properties();

    /**
     * Returns the shared instance, loading configuration.properties on first use.
     */
    public static synchronized ConfigurationProperties get()
    {
        if (iInstance == null)
        {
            ConfigurationProperties lInstance = new ConfigurationProperties();
            try (InputStream lStream = ConfigurationProperties.class.getResourceAsStream("/configuration.properties"))
            {
                lInstance.iProperties.load(lStream);
            }
            catch (IOException lException)
            {
                throw new IllegalStateException(lException);
            }
            iInstance = lInstance;
        }
        return iInstance;
    }

    /**
     * Returns the setting "simple class name.key"; a system property of that name
     * takes its place. Null when absent.
     */
    public String get2(Class<?> pClass, String pKey)
    {
        String lName = pClass.getSimpleName() + "." + pKey;
        // A system property wins over the file. For example, get2(JdbcConnectionPool.class,
        // "x.Url") reads "JdbcConnectionPool.x.Url".
        return System.getProperty(lName, iProperties.getProperty(lName));
    }
}
