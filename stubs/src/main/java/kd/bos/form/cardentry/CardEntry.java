/*
 * Stand-in for the platform's card entry: an entry shown as cards, whose child controls can be
 * shown or hidden per row.
 */
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    private final Map<String, Boolean> childVisible = new HashMap<>();

    public CardEntry(String key) {
        super(key);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + ":" + key, visible);
        }
    }

    /** Whether a child control of a row was last shown or hidden, null if never set. */
    public Boolean getChildVisible(int row, String key) {
        return childVisible.get(row + ":" + key);
    }
}
