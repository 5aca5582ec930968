/*
 * Stand-in for the platform's container control: a key and the child controls added to it.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> controls = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    public void addControls(List<Control> added) {
        controls.addAll(added);
    }

    public List<Control> getControls() {
        return controls;
    }
}
