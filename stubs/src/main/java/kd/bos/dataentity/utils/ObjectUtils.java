/*
 * Stand-in for the platform's object helper, on commons-lang3: null, an empty text, array,
 * collection or map is empty.
 */
package kd.bos.dataentity.utils;

public class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
