/*
 * Stand-in for the platform's data entity: an in-memory map of property name to value that knows
 * its entity number. Getters take dotted paths; a reference holds a record (or a raw id, which is
 * resolved through the entity store by the schema resource).
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.datastore.EntityStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityNumber;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The property names that hold a value, in the order they were first set. */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public void set(String property, Object value) {
        values.put(property, value);
        int ordinal = 0;
        for (String key : values.keySet()) {
            if (key.equals(property)) {
                break;
            }
            ordinal++;
        }
        state.setBizChanged(ordinal, true);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String path) {
        List<Object> found = resolve(path, false);
        return found.isEmpty() ? null : found.get(0);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return Long.parseLong(((String) value).trim());
        }
        return 0L;
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return String.valueOf(value);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        return value instanceof Date ? (Date) value : null;
    }

    /** The referenced record; a raw id is resolved through the store by the schema. */
    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? this : getDynamicObject(path.substring(0, dot));
        return owner == null ? null : EntityStore.reference(owner.entityNumber, path.substring(dot + 1), value);
    }

    public ILocaleString getLocaleString(String path) {
        Object value = get(path);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return value == null ? null : new LocaleString(value.toString());
    }

    /** An unset collection property is created empty on first read and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        int dot = path.lastIndexOf('.');
        DynamicObject owner = dot < 0 ? this : getDynamicObject(path.substring(0, dot));
        if (owner == null) {
            return new DynamicObjectCollection();
        }
        String property = path.substring(dot + 1);
        Object value = owner.values.get(property);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(property);
            owner.values.put(property, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * The type lists only the properties set so far, in the order they were first set, and a new
     * one is built on each call. The platform's type instead comes from the entity's metadata and
     * lists every property the entity defines.
     */
    public DynamicObjectType getDataEntityType() {
        return new DynamicObjectType(entityNumber, new ArrayList<>(values.keySet()));
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /**
     * Every value the path reaches: one for a plain path, one per row where the path runs through
     * a collection. With collectionRows set, a path that ends on a collection gives its rows.
     */
    public List<Object> resolve(String path, boolean collectionRows) {
        List<Object> out = new ArrayList<>();
        collect(this, path.trim().split("\\."), 0, out, collectionRows);
        return out;
    }

    private static void collect(Object current, String[] parts, int index, List<Object> out, boolean rows) {
        if (index == parts.length) {
            if (rows && current instanceof DynamicObjectCollection) {
                out.addAll((DynamicObjectCollection) current);
            } else {
                out.add(current);
            }
            return;
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, parts, index, out, rows);
            }
            return;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject record = (DynamicObject) current;
        String part = parts[index];
        Object value = record.read(part);
        boolean last = index == parts.length - 1;
        if (!last && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection) && value != null) {
            // a raw id held in a reference
            if ("id".equals(parts[index + 1]) && index + 2 == parts.length) {
                out.add(value);
                return;
            }
            value = EntityStore.reference(record.entityNumber, part, value);
        }
        collect(value, parts, index + 1, out, rows);
    }

    private Object read(String property) {
        if (values.containsKey(property)) {
            Object value = values.get(property);
            if (value instanceof DynamicObject) {
                DynamicObject current = EntityStore.current((DynamicObject) value);
                return current == null ? value : current;
            }
            return value;
        }
        if (property.endsWith("_id")) {
            Object reference = values.get(property.substring(0, property.length() - 3));
            return reference instanceof DynamicObject ? ((DynamicObject) reference).get("id") : reference;
        }
        return null;
    }

    @Override
    public String toString() {
        return entityNumber + values;
    }
}
