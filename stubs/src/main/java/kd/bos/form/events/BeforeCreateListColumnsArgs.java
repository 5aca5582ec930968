/*
 * Stand-in for the platform's event before a list creates its columns: the columns it will show
 * (the host adds them), which a plug-in may change.
 */
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.list.IListColumn;
import kd.bos.list.MergeListColumn;

public class BeforeCreateListColumnsArgs {
    private final List<IListColumn> listColumns = new ArrayList<>();
    private final List<MergeListColumn> mergeListColumns = new ArrayList<>();

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }

    /** The column of that key, or null. */
    public IListColumn getListColumn(String key) {
        for (IListColumn column : listColumns) {
            if (column.getKey().equals(key)) {
                return column;
            }
        }
        return null;
    }

    /** The merged columns; the host adds to this list. */
    public List<MergeListColumn> getMergeListColumns() {
        return mergeListColumns;
    }
}
