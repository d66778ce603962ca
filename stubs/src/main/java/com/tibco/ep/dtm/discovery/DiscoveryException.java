// Stand-in for the node runtime's service discovery failure.
package com.tibco.ep.dtm.discovery;

/** A service that discovery can not publish or remove. */
public class DiscoveryException extends Exception {
    private static final long serialVersionUID = 6409327744707512734L;

    /**
     * @param message What went wrong
     */
    public DiscoveryException(String message) {
        super(message);
    }
}
