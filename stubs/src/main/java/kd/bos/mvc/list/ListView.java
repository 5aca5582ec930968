/*
 * Stand-in for the platform's list view: a form view over the records of one entity (the bill
 * form id) that answers the rows the host marked as selected.
 */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
    private final String billFormId;
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentSelectedRow;

    public ListView(String billFormId, FormShowParameter formShowParameter) {
        super(new FormDataModel(new DynamicObject(billFormId)), formShowParameter);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** The selected rows; the host adds to it. */
    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRow;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRow) {
        this.currentSelectedRow = currentSelectedRow;
    }
}
