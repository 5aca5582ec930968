/*
 * Stand-in for the platform's helper that builds show parameters.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    /** A show parameter for the list of a form, with an empty filter. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        return parameter;
    }
}
