/*
 * Part of the platform stand-in: a plain list column (see IListColumn).
 */
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String key;
    private boolean fixed;

    public ListColumn(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public boolean isFixed() {
        return fixed;
    }

    @Override
    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
