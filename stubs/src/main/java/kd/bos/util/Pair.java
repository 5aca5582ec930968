/*
 * Stand-in for the platform's key/value pair, on commons-lang3's immutable pair.
 */
package kd.bos.util;

import org.apache.commons.lang3.tuple.ImmutablePair;

public class Pair<A, B> extends ImmutablePair<A, B> {
    private static final long serialVersionUID = 1L;

    public Pair(A key, B value) {
        super(key, value);
    }
}
