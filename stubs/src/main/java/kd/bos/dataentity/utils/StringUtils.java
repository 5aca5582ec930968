/*
 * Stand-in for the platform's string helper (kd.bos.dataentity.utils), on commons-lang3.
 */
package kd.bos.dataentity.utils;

public class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static String substringAfter(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(text, separator);
    }
}
