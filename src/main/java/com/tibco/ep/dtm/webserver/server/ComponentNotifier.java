package com.tibco.ep.dtm.webserver.server;

import com.kabira.platform.LockMode;
import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.tibco.ep.dtm.enginenotifier.EngineNotifier;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerAttributes;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.dtm.webserver.delegate.WebServerException;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;

/**
 * This class is the component notifier for web server.
 */
class ComponentNotifier extends Notifier {

    /**
     * Set in preConfigurationInitialize and used by the later lifecycle callbacks, which assume it
     * is non-null.
     */
    private WebServerDelegate webServerDelegate;
    private DTMAdminRealmNotifier dtmAdminRealmNotifier;

    // The preConfigurationInitialize() is expected to run in the context of the
    // System::administration engine.
    @Override
    protected void preConfigurationInitialize() {

        // Verify that we are running in the System::administration engine.
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        assert (engineName.equals("System::administration")) : engineName;

        // Reuse the existing delegate if there is one; the realm notifier below must hold the same
        // instance that is started and stopped later.
        webServerDelegate = WebServerDelegate.getWebServerDelegate();
        if (webServerDelegate == null) {
            webServerDelegate = new WebServerDelegate(WebServerConstants.WEB_SERVER_NAME);
        }

        dtmAdminRealmNotifier = new DTMAdminRealmNotifier(webServerDelegate);
        boolean registered =
                DTMAdminAuthenticator.getOrCreate().register(dtmAdminRealmNotifier);
        assert registered : "Error when registering DTMAdminRealmNotifier in DTMAdminAuthenticator";

        // get the webServer object to be registered with the engine notifier
        WebServer webServer =
                WebServer.getWebServer(WebServerConstants.WEB_SERVER_NAME, LockMode.WRITELOCK);

        // Two things are possible in this notifier:
        // 1) The web server object does not exist yet
        // 2) The web server object already exists
        //
        if (webServer == null) {
            // Create the new webServer object
            webServer = new JettyWebServer(WebServerConstants.WEB_SERVER_NAME);
            // A newly created web server object starts with default attributes; an existing one
            // keeps its stored attributes and is reloaded.
            webServer.setConfiguration(new WebServerAttributes());
        } else {
            // Reload the existing webServer object
            webServer.reload();
        }
        // register the webServer object with the engine notifier
        EngineNotifier.register((JettyWebServer) webServer);
    }

    @Override
    protected void postConfigurationInitialize() throws ComponentException {
        // Verify that we are running in the System::administration engine.
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        assert (engineName.equals("System::administration")) : engineName;

        try {
            // Starting happens only after configuration; a WebServerException is rethrown as a
            // ComponentException carrying only its message.
            webServerDelegate.startWebServerByComponentNotifier();
        } catch (WebServerException e) {
            throw new ComponentException(e.getMessage());
        }
    }

    @Override
    protected void preConfigurationTerminate() {
        // Verify that we are running in the System::administration engine.
        String engineName = System.getProperty("com.kabira.platform.engine.name");
        assert (engineName.equals("System::administration")) : engineName;

        // get the webServer object
        JettyWebServer webServer = (JettyWebServer) WebServer
                .getWebServer(WebServerConstants.WEB_SERVER_NAME, LockMode.NOLOCK);

        // unregister the webServer object from the engine notifier
        EngineNotifier.unregister(webServer);

        // The server is unregistered from the engine notifier before it is stopped.
        webServerDelegate.stopWebServerByComponentNotifier();

        assert (dtmAdminRealmNotifier != null);
        DTMAdminAuthenticator.getOrCreate().unregister(dtmAdminRealmNotifier);
        // Cleared so that a second terminate without a new initialize fails the assertion above.
        dtmAdminRealmNotifier = null;
    }
}
