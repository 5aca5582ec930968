/*
 * Stand-in for the platform's argument assertions.
 */
package kd.bos.orm.util;

public class Assert {
    private Assert() {
    }

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("argument must not be null");
        }
    }
}
