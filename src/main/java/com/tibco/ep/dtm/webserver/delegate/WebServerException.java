package com.tibco.ep.dtm.webserver.delegate;

/**
 * Thrown when the web server can not be configured or started.
 */
public class WebServerException extends Exception {
    private static final long serialVersionUID = 4134870417524683925L;

    /**
     * @param message What went wrong
     */
    public WebServerException(String message) {
        super(message);
    }

    /**
     * @param message What went wrong
     * @param cause The failure behind it
     */
    public WebServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
