/*
 * Stand-in for the platform's merged list column: one column header over several fields.
 */
package kd.bos.list;

public class MergeListColumn extends ListColumn {
    public MergeListColumn(String key) {
        super(key);
    }
}
