// Stand-in for the platform's transaction scope: closing it commits, or undoes the scope's writes when marked.
package kd.bos.db.tx;

import java.sql.Savepoint;

import kd.bos.db.EntityStore;

public class TXHandle implements AutoCloseable {

    private final Savepoint savepoint;
    private boolean rollback;

    TXHandle() {
        this.savepoint = EntityStore.beginScope();
    }

    public void markRollback() {
        this.rollback = true;
    }

    @Override
    public void close() {
        EntityStore.endScope(savepoint, rollback);
    }
}
