package com.tibco.ep.dtm.webserver.delegate;

/**
 * The messages of the web server, as {@link java.text.MessageFormat} patterns.
 */
public final class WebServerMessageBundle {
    /** {0}: the request URI. */
    public static final String INVALID_PATH =
            "Invalid path {0}: a path may not go up to a parent directory";
    /** Taken as it is, with no arguments. */
    public static final String SSL_CONNECTOR_SETTING_ERROR =
            "Can not set up the HTTPS connector of the web server from the secure communication"
            + " server profile";
    /** Taken as it is, with no arguments. */
    public static final String INVALID_PORT_RANGE_ERROR =
            "No free port for the web server from 8008 up to 65535";
    /** {0}: the web service, {1}: its realm. */
    public static final String WEB_SERVICE_STARTED_INFO =
            "Web service {0} started with authentication realm {1}";
    /** {0}: the web service. */
    public static final String WEB_SERVICE_STOPPED_INFO = "Web service {0} stopped";
    /** {0}: the realm, {1}: the web service. */
    public static final String WEB_SERVICE_REALM_INFO =
            "Authentication realm {0} is used by web service {1}";
    /** {0}: the feature flag, {1}: its value. */
    public static final String WEB_SERVICE_AUTHENTICATION_INFO =
            "Web service authentication feature flag {0} is {1}";
    /** {0}: the WAR file. */
    public static final String WEBSERVICE_ARCHIVE_NOT_FOUND_WARN =
            "Web service archive {0} not found";
    /**
     * {0}: the web service, {1} and {2}: the engine and fragment type that own it, {3} and {4}:
     * the engine and fragment type that brought it again.
     */
    public static final String WEBSERVICE_EXIST_WARN =
            "Web service {0} already exists for engine {1} of fragment type {2}; it is not deployed"
            + " again for engine {3} of fragment type {4}";
    /** {0}: the WAR file, {1}: the failure. */
    public static final String WEBSERVICE_ARCHIVE_CAN_NOT_READ_WARN =
            "Can not read web service archive {0}: {1}";
    /** {0}: the web service, {1}: the failure. */
    public static final String WEBSERVICE_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN =
            "Can not remove web service {0} from discovery: {1}";

    private WebServerMessageBundle() {
    }
}
