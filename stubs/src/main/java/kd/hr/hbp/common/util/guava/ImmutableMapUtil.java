/*
 * Stand-in for the HR platform's Guava map helper: a raw immutable-map builder.
 */
package kd.hr.hbp.common.util.guava;

import com.google.common.collect.ImmutableMap;

public class ImmutableMapUtil {
    private ImmutableMapUtil() {
    }

    @SuppressWarnings("rawtypes")
    public static ImmutableMap.Builder builder() {
        return ImmutableMap.builder();
    }
}
