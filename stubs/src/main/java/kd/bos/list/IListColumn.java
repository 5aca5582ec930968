/*
 * Stand-in for the platform's list column: its key and whether it stays fixed when the list
 * scrolls.
 */
package kd.bos.list;

public interface IListColumn {
    String getKey();

    boolean isFixed();

    void setFixed(boolean fixed);
}
