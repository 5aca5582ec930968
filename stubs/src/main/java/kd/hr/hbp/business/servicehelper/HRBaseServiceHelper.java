/*
 * Stand-in for the HR platform's entity data helper: reads and writes one entity in the in-memory
 * entity store. Every read returns copies; a change reaches the store only through a save, update
 * or delete.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.datastore.EntityStore;
import kd.bos.orm.query.QFilter;

/**
 * Wraps one entity name and sends every query, save, update and delete through the in-memory
 * EntityStore.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    /**
     * This stub ignores selectFields and returns whole records, unlike the platform helper, which
     * loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return EntityStore.query(entityName, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : query(selectFields, filters, null)) {
            rows.add(record);
        }
        return rows;
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] found = query(selectFields, filters, null);
        return found.length == 0 ? null : found[0];
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, new QFilter[] {filter});
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(selectFields, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public DynamicObject queryOne(Object pk) {
        return queryOne(null, pk);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(null, pk);
    }

    /**
     * Counts in the entity passed in, not this helper's own, by loading every matching record.
     */
    public int count(String entityName, QFilter[] filters) {
        return EntityStore.query(entityName, filters, null).size();
    }

    public Object[] save(DynamicObject[] records) {
        EntityStore.save(entityName, records);
        return records;
    }

    public Object saveOne(DynamicObject record) {
        return save(new DynamicObject[] {record})[0];
    }

    public DynamicObject[] update(DynamicObject[] records) {
        EntityStore.save(entityName, records);
        return records;
    }

    public DynamicObject updateOne(DynamicObject record) {
        return update(new DynamicObject[] {record})[0];
    }

    /** Deletes by primary key. */
    public void delete(Object[] pks) {
        List<Long> ids = new ArrayList<>();
        for (Object pk : pks) {
            if (pk instanceof Number) {
                ids.add(((Number) pk).longValue());
            } else if (pk instanceof String) {
                ids.add(Long.parseLong(((String) pk).trim()));
            }
        }
        EntityStore.delete(entityName, ids);
    }

    public void deleteByFilter(QFilter[] filters) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject record : EntityStore.query(entityName, filters, null)) {
            ids.add(record.getLong("id"));
        }
        EntityStore.delete(entityName, ids);
    }
}
