/*
 * Stand-in for the platform's batch of entry rows: the field keys in order, then one value array
 * per row in that order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    /** Adds a column; the values given here are not used, rows come from addRow. */
    public void addField(String key, Object... values) {
        fields.add(key);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }
}
