package com.tibco.ep.dtm.webserver.delegate;

/**
 * Names and directories of the web server. The directories are relative to the node's working
 * directory; they hold only files that the server derives, and are recreated on every start.
 */
public final class WebServerConstants {
    /** The name of the one web server object of the node. */
    public static final String WEB_SERVER_NAME = "webserver";
    /** Files that the deployed web services cache; the timed file cache cleans it. */
    public static final String WEB_SERVICE_CACHE_FILE_DIRECTORY = "webserver/cache";
    /** Jetty deploys the WAR files that it finds here. */
    public static final String WEB_SERVICE_DEPLOY_DIRECTORY = "webserver/deploy";
    /** The API documents extracted from the deployed WARs, served at /apidoc. */
    public static final String API_DOCUMENTS_DIRECTORY = "webserver/apidoc";
    /** Jetty extracts the deployed WARs here. */
    public static final String WEB_WAR_TEMP_DIRECTORY = "webserver/temp";

    private WebServerConstants() {
    }
}
