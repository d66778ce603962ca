// Stand-in for the node runtime's failure of a component.
package com.kabira.platform.component;

/** A component that can not go on; the node's start fails. */
public class ComponentException extends Exception {
    private static final long serialVersionUID = -2393853658713021537L;

    /**
     * @param message What went wrong
     */
    public ComponentException(String message) {
        super(message);
    }
}
