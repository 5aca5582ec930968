package kd.sihc.soefam.testsupport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Puts records into the in-memory store for the tests.
 */
public final class Records {
    private Records() {
    }

    /** Saves a new record of the entity with the given property/value pairs and returns it. */
    public static DynamicObject save(String entity, Object... values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject record = helper.generateEmptyDynamicObject();
        for (int i = 0; i < values.length; i += 2) {
            record.set((String) values[i], values[i + 1]);
        }
        helper.save(new DynamicObject[] {record});
        return record;
    }

    /** The stored record of the entity with this id. */
    public static DynamicObject load(String entity, Object id) {
        return new HRBaseServiceHelper(entity).loadSingle(id);
    }
}
