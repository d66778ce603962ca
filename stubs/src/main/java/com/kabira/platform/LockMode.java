// Stand-in for the node runtime's lock modes: the stand-in runtime takes no locks.
package com.kabira.platform;

/** The lock that a query takes on the objects that it returns. */
public enum LockMode {
    NOLOCK, READLOCK, WRITELOCK
}
