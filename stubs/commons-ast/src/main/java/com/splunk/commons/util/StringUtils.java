// Stand-in for the syntax-tree library: string helpers of the formatter.
package com.splunk.commons.util;

public class StringUtils {
    /** Pads with spaces, or cuts, to exactly the given length. */
    public static String fixedLengthString(String s, int length) {
        return String.format("%-" + length + "." + length + "s", s);
    }

    /** Whether a field name must be single-quoted: anything but letters, digits, _ and *. */
    public static boolean isQuoteNeeded(String name) {
        return !name.matches("[A-Za-z0-9_*]+");
    }

    public static String join(String separator, Object[] parts) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            b.append(i == 0 ? "" : separator).append(parts[i]);
        }
        return b.toString();
    }
}
