package com.tibco.ep.dtm.webserver.server;

import com.kabira.platform.LockMode;
import com.kabira.platform.component.ComponentException;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileCacheTimeHandling;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileSizeHandling;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;

/**
 * Runs the component as the node does, through ComponentNotifier, and asks its server over HTTP.
 */
abstract class NodeTestSupport {
    static final HttpClient CLIENT = HttpClient.newHttpClient();
    ComponentNotifier notifier;

    // The server's configuration, as the next configure() hands it to the delegate.
    boolean enabled = true;
    long port = 0;
    boolean webUIEnabled = true;
    boolean relativeRedirectAllowed = true;
    WebFileCacheTimeHandling cacheTimeHandling = WebFileCacheTimeHandling.PERMANENT_CACHE;
    int cacheTimeMinutes = 0;
    String profileName = "";
    Map<String, String> realmMap = new HashMap<>();

    @BeforeClass
    public static void administrationEngine() {
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
    }

    /** Initialize, configure and start the component, as the node does. */
    void startNode() throws ComponentException {
        notifier = new ComponentNotifier();
        notifier.preConfigurationInitialize();
        configure();
        notifier.postConfigurationInitialize();
    }

    /** Hand the configuration fields to the delegate, as the configuration notifier does. */
    void configure() {
        WebServerDelegate.getWebServerDelegate().updateWebServerByConfigurationNotifier(enabled,
                port, "", relativeRedirectAllowed, webUIEnabled, WebFileSizeHandling.UNLIMITED, 0,
                cacheTimeHandling, cacheTimeMinutes, 30, profileName, realmMap);
    }

    @After
    public void stopNode() {
        if (notifier != null) {
            notifier.preConfigurationTerminate();
            notifier = null;
        }
    }

    static WebServer webServer() {
        return WebServer.getWebServer(WebServerConstants.WEB_SERVER_NAME, LockMode.NOLOCK);
    }

    static HttpResponse<String> send(String method, String path, String... headers)
            throws IOException, InterruptedException {
        HttpRequest.Builder request =
                HttpRequest.newBuilder(URI.create(webServer().getUrl(true) + path))
                        .method(method, HttpRequest.BodyPublishers.noBody());
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send("GET", path);
    }
}
