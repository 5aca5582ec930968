/*
 * Stand-in for the platform's metadata of a flex panel: its key, from which a container control
 * is made; its grow factor is layout, which the stand-in does not rebuild.
 */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FlexPanelAp {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setGrow(int grow) {
    }

    /** A new container with the panel's current key. */
    public Control createControl() {
        return new Container(key);
    }
}
