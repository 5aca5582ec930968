/*
 * Stand-in for the HR platform's array helpers.
 */
package kd.hr.hbp.common.util;

public class HRArrayUtils {
    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
