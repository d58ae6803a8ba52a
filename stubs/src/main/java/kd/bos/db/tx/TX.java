// Stand-in for the platform's transaction entry points over the one in-memory database.
package kd.bos.db.tx;

public class TX {

    public static TXHandle required() {
        return new TXHandle();
    }

    /**
     * Unlike the platform's separate new transaction, this is only a savepoint inside the current
     * one.
     */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
