/*
 * Stand-in for the platform's list view: a form view that shows records and knows which of them
 * are selected. kd.bos.mvc.list.ListView is the plain implementation.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    /** The row that has the focus, or null. */
    ListSelectedRow getCurrentSelectedRowInfo();

    ListSelectedRowCollection getSelectedRows();
}
