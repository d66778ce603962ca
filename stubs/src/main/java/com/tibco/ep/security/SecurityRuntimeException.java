// Stand-in for the node's security failure.
package com.tibco.ep.security;

/** A security setting that can not be used. */
public class SecurityRuntimeException extends RuntimeException {
    private static final long serialVersionUID = -3871256430944981452L;

    /**
     * @param message What went wrong
     * @param cause The failure behind it, or null
     */
    public SecurityRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
