/*
 * Stand-in for the platform's transaction scopes over the in-memory store: required() joins an
 * open transaction or starts one, notSupported() runs outside it.
 */
package kd.bos.db.tx;

import kd.bos.orm.datastore.EntityStore;

public class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(EntityStore.begin(false));
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle(EntityStore.begin(true));
    }
}
