/*
 * Stand-in for the platform's string helper (kd.bos.util), on commons-lang3.
 */
package kd.bos.util;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }
}
