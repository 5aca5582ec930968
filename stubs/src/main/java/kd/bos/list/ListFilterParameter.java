/*
 * Stand-in for the platform's filter of a list form: one filter and a list of further filters.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private QFilter filter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The further filters; callers add to this list. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
