package nl.zenvaro.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception helpers.
 */
public class ExceptionUtil
{
    /**
     * Returns the printed stack trace of pThrowable.
     */
    public static String getStacktrace(Throwable pThrowable)
    {
        StringWriter lWriter = new StringWriter();
        // The text includes causes and suppressed exceptions, as printStackTrace prints them.
        pThrowable.printStackTrace(new PrintWriter(lWriter));
        return lWriter.toString();
    }
}
