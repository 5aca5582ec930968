/*
 * Stand-in for the platform's entry grid: shows the entry of the view's model named by its key, and
 * knows which of its rows the user selected (set by the host).
 */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void setSelectRows(int... selectRows) {
        this.selectRows = selectRows.clone();
    }

    /** The rows of the bound entry of the view's model, as they are now. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }
}
