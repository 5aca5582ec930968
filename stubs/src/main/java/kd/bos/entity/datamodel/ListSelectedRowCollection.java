/*
 * Stand-in for the platform's selected rows of a list, in selection order.
 */
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public Object[] getPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = get(i).getPrimaryKeyValue();
        }
        return keys;
    }
}
