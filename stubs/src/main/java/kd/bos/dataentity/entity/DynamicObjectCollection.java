/*
 * Stand-in for the platform's entry and multi-select collection: a list of rows; addNew() appends
 * an empty row named after the collection property.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private final String property;

    public DynamicObjectCollection() {
        this(null);
    }

    public DynamicObjectCollection(String property) {
        this.property = property;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(property);
        add(row);
        return row;
    }
}
