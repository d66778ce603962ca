// Stand-in for the node runtime's logging categories, used as logger names.
package com.tibco.ep.dtm.logging;

/** The node's logging categories. */
public final class LoggingCategories {

    private LoggingCategories() {
    }

    /** The node's own categories. */
    public enum DTM {
        InternalError
    }
}
