/*
 * Stand-in for the platform's event of a click on an entry cell: the field of the clicked cell.
 */
package kd.bos.form.control.events;

import java.util.EventObject;

public class CellClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String fieldKey;

    public CellClickEvent(Object source, String fieldKey) {
        super(source);
        this.fieldKey = fieldKey;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
