/*
 * Stand-in for the sibling module's message-template form helper: on a message-send page, each
 * channel's template has a label that lists the template's variables (emailvariables,
 * smsvariables, sysvariables); clearing the templates clears those labels.
 */
package kd.sihc.soebs.business.formservice;

import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

public class MsgTemplateFormService {
    private static final String[] VARIABLE_LABELS = {"emailvariables", "smsvariables", "sysvariables"};

    private MsgTemplateFormService() {
    }

    public static void clearMsgTempVariablesLabelData(IFormView view) {
        for (String key : VARIABLE_LABELS) {
            Label label = view.getControl(key);
            label.setText(null);
        }
    }
}
