/*
 * Stand-in for the platform's transaction handle: markRollback() makes the transaction undo its
 * writes to the in-memory store when it ends.
 */
package kd.bos.db.tx;

import kd.bos.orm.datastore.EntityStore;

public class TXHandle implements AutoCloseable {
    private final EntityStore.Scope scope;
    private boolean closed;

    TXHandle(EntityStore.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            EntityStore.end(scope);
        }
    }
}
