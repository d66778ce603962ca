package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileCacheTimeHandling;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileSizeHandling;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts, stops and configures the web server for the node's component and configuration
 * notifiers.
 */
public class WebServerDelegate {
    private static final Logger LOGGER = LoggerFactory.getLogger(WebServerDelegate.class);
    /** The engine that owns the web services found on the node's own class path. */
    private static final String ADMINISTRATION_ENGINE = "System::administration";
    private static WebServerDelegate webServerDelegate;

    private final String webServerName;
    private boolean enabled = true;

    /**
     * @return The delegate made before, or null when there is none yet
     */
    public static WebServerDelegate getWebServerDelegate() {
        return webServerDelegate;
    }

    /**
     * @param webServerName The web server that this delegate runs
     */
    public WebServerDelegate(String webServerName) {
        this.webServerName = webServerName;
        webServerDelegate = this;
    }

    /**
     * @return Whether the configuration lets the web server run
     */
    public boolean isWebServerEnabled() {
        return enabled;
    }

    /**
     * Start the web server, when it is enabled, with the administration web services and the web
     * services that engines brought before.
     *
     * @throws WebServerException When the server can not start
     */
    public void startWebServerByComponentNotifier() throws WebServerException {
        if (!enabled) {
            return;
        }
        WebServer webServer = getWebServer();
        webServer.start();
        webServer.findAndDeployAdminWebServicesOnNodeInstall();
        webServer.startExistingWebServices();
    }

    /**
     * Stop the web server. The administration web services are forgotten, as the next start
     * finds them again; the other engines' web services are deployed again then.
     */
    public void stopWebServerByComponentNotifier() {
        stop(getWebServer());
        for (WebService webService : ManagedObject.extent(WebService.class, LockMode.WRITELOCK)) {
            if (webService.getEngineName().equals(ADMINISTRATION_ENGINE)) {
                ManagedObject.delete(webService);
            }
        }
    }

    /**
     * Store the configuration; a running web server is restarted with it, unless it is no longer
     * enabled.
     */
    public void updateWebServerByConfigurationNotifier(boolean enabled, long port, String address,
            boolean relativeRedirectAllowed, boolean webUIEnabled,
            WebFileSizeHandling fileSizeHandling, long maximumFileSizeMegabytes,
            WebFileCacheTimeHandling fileCacheTimeHandling, int maximumFileCacheTimeMinutes,
            long idleConnectionTimeoutMinutes, String secureCommunicationServerProfileName,
            Map<String, String> authenticationRealmMap) {
        this.enabled = enabled;
        WebServer webServer = getWebServer();
        boolean running = webServer.getState() == WebServer.State.STARTED;
        stop(webServer);
        webServer.setConfiguration(new WebServerAttributes(port, address, relativeRedirectAllowed,
                webUIEnabled, fileSizeHandling, maximumFileSizeMegabytes, fileCacheTimeHandling,
                maximumFileCacheTimeMinutes, idleConnectionTimeoutMinutes,
                secureCommunicationServerProfileName, authenticationRealmMap));
        if (running && enabled) {
            // A Jetty server is not started twice: the restart takes a new one.
            webServer.reload();
            try {
                webServer.start();
                webServer.startExistingWebServices();
            } catch (WebServerException e) {
                LoggingHelpers.error(LOGGER, e);
            }
        }
    }

    private WebServer getWebServer() {
        return WebServer.getWebServer(webServerName, LockMode.WRITELOCK);
    }

    private void stop(WebServer webServer) {
        if (webServer.getState() != WebServer.State.STARTED) {
            return;
        }
        webServer.stopExistingWebServices();
        try {
            webServer.stop();
        } catch (Exception e) {
            LoggingHelpers.error(LOGGER, e);
        }
    }
}
