/*
 * Stand-in for the platform's base of form plug-ins: the view the plug-in is bound to (the host
 * binds it).
 */
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

public abstract class AbstractFormPlugin implements IFormPlugin {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
