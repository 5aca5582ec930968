/*
 * Stand-in for the platform's ORM entry: only id generation, from the in-memory store's sequence.
 */
package kd.bos.orm;

import kd.bos.orm.datastore.EntityStore;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return EntityStore.nextId();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = EntityStore.nextId();
        }
        return ids;
    }
}
