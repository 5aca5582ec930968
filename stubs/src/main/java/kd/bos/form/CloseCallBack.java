/*
 * Stand-in for the platform's close callback: the action id that the plug-in is told when the form
 * that was shown closes.
 */
package kd.bos.form;

public class CloseCallBack {
    private final String actionId;

    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
