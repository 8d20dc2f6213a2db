package nl.zenvaro.util;

import org.apache.log4j.Logger;

/**
 * Log4j helpers.
 */
public class Log4jUtil
{
    /**
     * Returns the logger of the class that calls this method.
     */
    public static Logger createLogger()
    {
        // The caller's class names the logger; getCallerClass needs RETAIN_CLASS_REFERENCE.
        return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
