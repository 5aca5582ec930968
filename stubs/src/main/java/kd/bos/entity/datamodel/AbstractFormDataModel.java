/*
 * Stand-in for the platform's form data model: it holds one data entity (the header record with
 * its entry collections) and every call acts on it. A raw id (or an array of ids for a multi-select
 * field) set into a reference field becomes the stored record that the schema resource
 * (entity-schema.properties, "ref." lines) names; a row-indexed field is looked up on the entry that
 * the "entry.<field>" lines name, else on the entry whose rows already hold the field.
 */
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.datastore.EntityStore;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The entries are always held with the header. */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return getEntryRowEntity(entryOf(key), row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        write(dataEntity, key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        write(getEntryRowEntity(entryOf(key), row), key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** The row that has the focus: the one the host set, else the first row, -1 for an empty entry. */
    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row != null) {
            return row;
        }
        return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
    }

    /** For the host: the row that has the focus in an entry. */
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        entry.addNew();
        return entry.size() - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** One new row per row of the setter, each value going to the field added at its position. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getRows().size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            Object[] values = setter.getRows().get(i);
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                write(row, setter.getFields().get(f), values[f]);
            }
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        getEntryEntity(entryKey).remove(row);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        DynamicObjectCollection entry = getEntryEntity(entryKey);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** The stand-in raises no model events, so beginInit and endInit have nothing to hold back. */
    public void beginInit() {
    }

    public void endInit() {
    }

    private String entryOf(String field) {
        String entry = EntityStore.schema("entry." + dataEntity.getEntityNumber() + "." + field);
        if (entry == null) {
            entry = EntityStore.schema("entry." + field);
        }
        if (entry != null) {
            return entry;
        }
        for (Map.Entry<String, Object> property : dataEntity.getValues().entrySet()) {
            if (property.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) property.getValue()) {
                    if (row.getValues().containsKey(field)) {
                        return property.getKey();
                    }
                }
            }
        }
        throw new IllegalArgumentException("No entry of " + dataEntity.getEntityNumber() + " holds the field " + field);
    }

    private static void write(DynamicObject record, String key, Object value) {
        Object current = record.getValues().get(key);
        if (value instanceof Object[]) {
            DynamicObjectCollection rows = record.getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : (Object[]) value) {
                DynamicObject row = rows.addNew();
                DynamicObject referenced = EntityStore.reference(record.getEntityNumber(), key, id);
                row.set("fbasedataid", referenced != null ? referenced : id);
                row.set("fbasedataid_id", id);
            }
        } else if (value == null && current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).clear();
        } else if (value instanceof Number || value instanceof String) {
            DynamicObject referenced = EntityStore.reference(record.getEntityNumber(), key, value);
            record.set(key, referenced != null ? referenced : value);
        } else {
            record.set(key, value);
        }
    }
}
