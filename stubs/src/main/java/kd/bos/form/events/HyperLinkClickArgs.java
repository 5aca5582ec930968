/*
 * Stand-in for the platform's event of a click on a link cell; a plug-in may cancel it.
 */
package kd.bos.form.events;

public class HyperLinkClickArgs {
    private boolean cancel;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
