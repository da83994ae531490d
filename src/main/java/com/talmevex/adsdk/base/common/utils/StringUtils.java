package com.talmevex.adsdk.base.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.regex.Pattern;

public final class StringUtils
{
    public static final SecureRandom secureRandom = new SecureRandom();

    public static final Pattern emailPattern =
            Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0," +
                    "64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Convert null string to empty string
     */
    public static String nullToEmpty(String str)
    {
        return (str == null) ? "" : str;
    }

    /**
     * Replaces all occurrences of a string in the target given by {@code source} by the {@code replacement} string and returns the result.
     */
    public static String replaceAll(String target, String source, String replacement, boolean caseInsensitive)
    {
        // An empty target or source, or a null replacement, gives "", not the original target.
        if (isEmpty(target) || isEmpty(source) || replacement == null) {return "";}
        StringBuilder output = new StringBuilder();
        int lastIndexToRemove = target.length() - 1;
        for (int pos; !isEmpty(target) && !isEmpty(source) && (pos = (caseInsensitive ? (target.toLowerCase().indexOf(source.toLowerCase())) : (target.indexOf(source)))) != -1;)
        {
            // Copies the text before the match plus the replacement, then continues after the
            // match, e.g. "a-b-c" with "-" to "+" gives "a+b+c".
            output.append(target.substring(0, pos)).append(replacement);
            target = (pos < lastIndexToRemove) ? target.substring(pos + source.length()) : "";
        }
        return output.append(target).toString();
    }

    /**
     * String.format with {@code Locale.ENGLISH}
     */
    public static String formatEnglish(String format, Object... args)
    {
        return String.format(Locale.ENGLISH, format, args);
    }
    /**
     * Returns {@code true} if the character sequence length is 0 or it is {@code null}
     */
    public static boolean isEmpty(CharSequence str)
    {
        return (str == null) || (str.length() == 0);
    }

    /**
     * Returns {@code true} if the character sequence length is greater than 0 and it is not {@code null}
     */
    public static boolean isNotEmpty(CharSequence str)
    {
        return !isEmpty(str);
    }
    /**
     * Tells if the string is null, empty or whitespace only
     */
    public static boolean isBlank(String string)
    {
        if (string == null || isEmpty(string)) {return true;}
        String whitespaceRegex = "\\s*";
        // True when only whitespace remains, e.g. " \t\n".
        return isEmpty(string.replaceAll(whitespaceRegex, ""));
    }

    /**
     * @return -1 if the parsing fails for any reason, otherwise the parsed integer value.
     */
    public static int parseIntOrDefault(String str)
    {
        // A literal "-1" gives the same result as a parse failure.
        try { return Integer.parseInt(str); }
        catch (Throwable ignored) { return -1; }
    }

    /**
     * Tries to safely call toLowerCase
     */
    public static String toLowerCaseSafe(String str)
    {
        // Uses the default locale. Null and "" come back unchanged.
        return (isEmpty(str)) ? str : str.toLowerCase();
    }

    /**
     * Attempts to URL decode the string.
     */
    public static String urlDecode(String rawString)
    {
        try
        {
            // '+' decodes to a space. Only an unsupported encoding returns the input unchanged.
            rawString = URLDecoder.decode(rawString, "utf-8");
        }
        catch (UnsupportedEncodingException ignored) {}
        return rawString;
    }
}
