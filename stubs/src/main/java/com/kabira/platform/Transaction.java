// Stand-in for the node runtime's transactions: run() is executed at once, with no isolation and
// no locks, as the stand-in keeps its objects in one process's memory.
package com.kabira.platform;

/** Work on managed objects. */
public abstract class Transaction {
    /**
     * @param name What the transaction does; the stand-in keeps no log of it
     */
    public Transaction(String name) {
    }

    /** The work. */
    protected abstract void run();

    /** Do the work. */
    public void execute() {
        run();
    }

    /**
     * @param object The object to lock until the transaction ends; the stand-in takes no locks
     */
    public static void writeLockObject(Object object) {
    }
}
