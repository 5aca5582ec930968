/*
 * Stand-in for the platform's form control: a key on a form view.
 */
package kd.bos.form.control;

import kd.bos.form.IFormView;

public class Control {
    private final String key;
    private IFormView view;

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** The view that holds the control. */
    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
