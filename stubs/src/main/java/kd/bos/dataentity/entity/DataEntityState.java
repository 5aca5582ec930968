/*
 * Stand-in for the platform's data entity state: which properties (by ordinal) changed since the
 * record was loaded or made.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.BitSet;

public class DataEntityState implements Serializable {
    private static final long serialVersionUID = 1L;

    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
