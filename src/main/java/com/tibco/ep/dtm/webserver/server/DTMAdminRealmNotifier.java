package com.tibco.ep.dtm.webserver.server;

import com.kabira.platform.LockMode;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.security.dtm.admin.IDTMAdminRealmNotifier;

/**
 * The notifier is a callback for the event of DTM Admin realm changed. When a DTM admin realm
 * change event is triggered, it updates the Web Server delegate with the current Web
 * Server attributes.
 */
class DTMAdminRealmNotifier implements IDTMAdminRealmNotifier {
    /**
     * The same delegate instance that ComponentNotifier starts and stops.
     */
    private final WebServerDelegate webServerDelegate;

    DTMAdminRealmNotifier(final WebServerDelegate webServerDelegate) {
        this.webServerDelegate = webServerDelegate;
    }

    @Override
    public void notifyRealmChanges() {
        // Update the Web Server delegate for the updates to the DTM Admin realm
        WebServer webServer =
                WebServer.getWebServer(WebServerConstants.WEB_SERVER_NAME, LockMode.WRITELOCK);
        // Passes every current attribute unchanged. The enabled flag comes from the delegate, and
        // the rest comes from the stored WebServer object, read under a write lock.
        webServerDelegate.updateWebServerByConfigurationNotifier(
                webServerDelegate.isWebServerEnabled(), webServer.getListenerPort(),
                webServer.getListenerAddress(), webServer.isWebRelativeRedirectAllowed(),
                webServer.getWebUIEnabled(), webServer.getWebFileSizeHandling(),
                webServer.getWebMaximumFileSizeMegabytes(), webServer.getWebFileCacheTimeHandling(),
                webServer.getWebMaximumFileCacheTimeMinutes(),
                webServer.getWebIdleConnectionTimeoutMinutes(),
                webServer.getWebSecureCommunicationServerProfileName(),
                webServer.getWebServiceAuthenticationRealmMap());
    }
}
