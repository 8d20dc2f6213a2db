package nl.zenvaro.util;

import java.util.regex.Pattern;

/**
 * String helpers.
 */
public class StringUtil
{
    /**
     * Returns how often pPart occurs in pText; 0 when pText is null.
     */
    public static int count(String pText, String pPart)
    {
        // Limit -1 keeps trailing empty parts, so "a,," split on "," gives 3 parts and a count of
        // 2.
        return pText == null ? 0 : pText.split(Pattern.quote(pPart), -1).length - 1;
    }
}
