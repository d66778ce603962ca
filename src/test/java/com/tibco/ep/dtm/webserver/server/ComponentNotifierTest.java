/*
 * Drives a node through start, stop, restart and reconfiguration, checking the web server's state,
 * its bound port and the HTTP answers it gives without any web service deployed. The tests set
 * fields such as address, port, enabled, webUIEnabled, cacheTimeMinutes and realmMap before
 * calling startNode() or configure(). freePort finds the ports the tests expect, and assertRefused
 * proves that nothing listens any more.
 */
package com.tibco.ep.dtm.webserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.kabira.platform.component.ComponentException;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.http.HttpResponse;
import java.text.MessageFormat;

import org.junit.Test;

/**
 * The node's start and stop, the configuration, and what the server answers by itself.
 */
public class ComponentNotifierTest extends NodeTestSupport {

    /**
     * Tries each port upward from the given one by binding a ServerSocket and closing it straight
     * away, and returns the first that binds; a port that is in use throws IOException and is
     * skipped.
     */
    static int freePort(int from) {
        for (int port = from;; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken
            }
        }
    }

    /**
     * Passes only if the connection is refused. Any HTTP answer, even an error status, reaches
     * fail(), and exceptions other than ConnectException propagate.
     */
    static void assertRefused(String path) throws Exception {
        try {
            get(path);
            fail("the server still answers");
        } catch (ConnectException e) {
            // stopped
        }
    }

    @Test
    public void nodeStartsOnFirstFreePortStopsAndStartsAgainByReload() throws Exception {
        // Holds the first free port from 8008 while the node starts, so that freePort and the
        // server both skip it; if 8008 is free, taken holds 8008 and both expect 8009.
        try (ServerSocket taken = new ServerSocket(freePort(8008))) {
            int expectedPort = freePort(8008);
            startNode();
            assertEquals(expectedPort, webServer().getActualPort());
        }
        // With no web service deployed, /json answers 200 with an empty body.
        HttpResponse<String> noServices = get("/json");
        assertEquals(200, noServices.statusCode());
        assertEquals("", noServices.body());

        WebServer first = webServer();
        // A file that no web service put in the API document directory must be gone once the node
        // has stopped.
        File leftover = new File(WebServerConstants.API_DOCUMENTS_DIRECTORY, "leftover.json");
        assertTrue(leftover.createNewFile());
        stopNode();
        assertEquals(WebServer.State.STOPPED, first.getState());
        assertFalse(leftover.exists());
        assertRefused("/json");

        startNode();
        // The restart uses the same managed WebServer object rather than a new one, and its state
        // goes back to STARTED.
        assertSame(first, webServer());
        assertEquals(WebServer.State.STARTED, first.getState());
        assertEquals(200, get("/json").statusCode());
    }

    @Test
    public void startOnFirstFreePortFailsWhenNoAttemptCanBind() throws Exception {
        // Names under .invalid never resolve, so no bind attempt can succeed; startNode must throw
        // ComponentException and leave the server STOPPED.
        address = "unresolved.invalid";
        try {
            startNode();
            fail("the server started");
        } catch (ComponentException e) {
            assertEquals(WebServer.State.STOPPED, webServer().getState());
        }
    }

    @Test
    public void configurationRestartsRunningServerAndDisabledKeepsItStopped() throws Exception {
        startNode();
        // Searching from 20000 keeps the new port clear of the 8008 range used by the running
        // server; the restart must then bind exactly the configured port.
        port = freePort(20000);
        webUIEnabled = false;
        cacheTimeMinutes = 60;
        realmMap.put("orders", "users");
        configure();
        WebServer webServer = webServer();
        assertEquals(port, webServer.getListenerPort());
        assertFalse(webServer.getWebUIEnabled());
        assertEquals(60, webServer.getWebMaximumFileCacheTimeMinutes());
        assertEquals(realmMap, webServer.getWebServiceAuthenticationRealmMap());
        assertEquals(WebServer.State.STARTED, webServer.getState());
        assertEquals(port, webServer.getActualPort());
        // With the web UI off, the root redirects to /json instead of /helpui, and /helpui/ is not
        // found.
        assertEquals("/json", get("/").headers().firstValue("Location").get());
        assertEquals(404, get("/helpui/").statusCode());

        // The server is running but no longer enabled, so it is stopped and not started again.
        enabled = false;
        configure();
        assertEquals(WebServer.State.STOPPED, webServer.getState());
        assertRefused("/json");
    }

    @Test
    public void rootRedirectsToHelpUIAndOtherPathsAreNotFound() throws Exception {
        startNode();
        HttpResponse<String> root = get("/");
        assertEquals(302, root.statusCode());
        assertEquals("/helpui", root.headers().firstValue("Location").get());
        assertEquals(404, get("/nothing").statusCode());
    }

    @Test
    public void requestGuards() throws Exception {
        startNode();
        // A cross-origin GET gets its Origin echoed back. A preflight allows only GET, POST and
        // HEAD, so a DELETE preflight gets no Allow-Methods header at all.
        HttpResponse<String> crossOrigin = send("GET", "/json", "Origin", "http://elsewhere");
        assertEquals("http://elsewhere",
                crossOrigin.headers().firstValue("Access-Control-Allow-Origin").get());
        HttpResponse<String> preflight = send("OPTIONS", "/json", "Origin", "http://elsewhere",
                "Access-Control-Request-Method", "POST");
        assertEquals("GET,POST,HEAD",
                preflight.headers().firstValue("Access-Control-Allow-Methods").get());
        HttpResponse<String> deletePreflight = send("OPTIONS", "/json", "Origin",
                "http://elsewhere", "Access-Control-Request-Method", "DELETE");
        assertFalse(deletePreflight.headers().firstValue("Access-Control-Allow-Methods")
                .isPresent());

        // TRACE is refused with 403 instead of being answered.
        assertEquals(403, send("TRACE", "/json").statusCode());

        // %5c is an encoded backslash, so the path tries to climb out through it; the 400 body
        // quotes the raw URI in the INVALID_PATH message.
        HttpResponse<String> traversal = get("/json/..%5c");
        assertEquals(400, traversal.statusCode());
        assertTrue(traversal.body().contains(
                MessageFormat.format(WebServerMessageBundle.INVALID_PATH, "/json/..%5c")));
    }

    @Test
    public void eachRequestWritesOneAuditLine() throws Exception {
        startNode();
        // The line is written after the response has gone.
        String log = stderrOf(() -> get("/json?x=1").statusCode() + get("/nothing").statusCode(),
                "/nothing");
        // Exactly one line per request: the query follows the path after a space in place of '?',
        // and the client address is 127.0.0.1.
        String[] lines = log.trim().split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].endsWith("audit - 127.0.0.1 \"GET /json x=1 HTTP/1.1\" 200"));
        assertTrue(lines[1], lines[1].endsWith("\"GET /nothing HTTP/1.1\" 404"));
    }
}
