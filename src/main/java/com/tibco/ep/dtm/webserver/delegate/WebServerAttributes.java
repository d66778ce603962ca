package com.tibco.ep.dtm.webserver.delegate;

import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileCacheTimeHandling;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileSizeHandling;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of a web server, stored with it; {@link WebServer} reads it.
 */
public class WebServerAttributes {
    final long listenerPort;
    final String listenerAddress;
    final boolean relativeRedirectAllowed;
    final boolean webUIEnabled;
    final WebFileSizeHandling fileSizeHandling;
    final long maximumFileSizeMegabytes;
    final WebFileCacheTimeHandling fileCacheTimeHandling;
    final int maximumFileCacheTimeMinutes;
    final long idleConnectionTimeoutMinutes;
    final String secureCommunicationServerProfileName;
    final Map<String, String> authenticationRealmMap;

    /**
     * The defaults: the first free port from 8008 on every address, plain HTTP, the web UI on,
     * relative redirects allowed, no file size limit, a permanent file cache and no realm map.
     */
    public WebServerAttributes() {
        this(0, "", true, true, WebFileSizeHandling.UNLIMITED, 0,
                WebFileCacheTimeHandling.PERMANENT_CACHE, 0, 30, "", new HashMap<>());
    }

    WebServerAttributes(long listenerPort, String listenerAddress, boolean relativeRedirectAllowed,
            boolean webUIEnabled, WebFileSizeHandling fileSizeHandling,
            long maximumFileSizeMegabytes, WebFileCacheTimeHandling fileCacheTimeHandling,
            int maximumFileCacheTimeMinutes, long idleConnectionTimeoutMinutes,
            String secureCommunicationServerProfileName,
            Map<String, String> authenticationRealmMap) {
        this.listenerPort = listenerPort;
        this.listenerAddress = listenerAddress;
        this.relativeRedirectAllowed = relativeRedirectAllowed;
        this.webUIEnabled = webUIEnabled;
        this.fileSizeHandling = fileSizeHandling;
        this.maximumFileSizeMegabytes = maximumFileSizeMegabytes;
        this.fileCacheTimeHandling = fileCacheTimeHandling;
        this.maximumFileCacheTimeMinutes = maximumFileCacheTimeMinutes;
        this.idleConnectionTimeoutMinutes = idleConnectionTimeoutMinutes;
        this.secureCommunicationServerProfileName = secureCommunicationServerProfileName;
        this.authenticationRealmMap = authenticationRealmMap;
    }
}
