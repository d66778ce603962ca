/*
 * Starts engines whose class paths name WAR files, then checks which of them become web services,
 * the warnings for missing or duplicate WARs, the served content and API documents, and the
 * per-service response statistics. A second test covers the cleanup when engines stop, and WARs on
 * the node's own class path that are deployed under the administration engine. Engine handles are
 * kept in fields because they are created inside a lambda and used later to stop the engines.
 */
package com.tibco.ep.dtm.webserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kabira.platform.LockMode;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.enginenotifier.EngineNotifier;
import com.tibco.ep.dtm.enginenotifier.IEngineInformation;
import com.tibco.ep.dtm.webserver.delegate.WebServer.ResponseStatus;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;
import com.tibco.ep.dtm.webserver.delegate.WebService;

import java.io.File;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import org.junit.Test;

/**
 * Web services that engines bring, and those on the node's own class path.
 */
public class EngineWebServicesTest extends NodeTestSupport {
    /**
     * Assigned inside the stderrOf lambda, where a local variable could not be reassigned, and
     * read later by engineStopping.
     */
    private IEngineInformation javaEngine;
    private IEngineInformation liveViewEngine;

    private static Optional<WebService> webService(String name) {
        return WebService.getWebService(name, LockMode.NOLOCK);
    }

    /**
     * A service with no response yet in that status class has no entry and reads as 0.
     */
    private static long count(ResponseStatus status, String service) {
        return webServer().getWebServicesRequestMap().get(status).getOrDefault(service, 0L);
    }

    @Test
    public void engineWarsAreDeployedCountedAndRemovedWhenEngineStops() throws Exception {
        startNode();
        String orders = war("lib/orders-1.0.war", "orders", "orders", "").getPath();
        // This file is never created, so it must draw the archive-not-found warning.
        String missing = new File(folder.getRoot(), "lib/missing.war").getPath();
        String classPath = String.join(File.pathSeparator, orders,
                war("lib/inventory.war", "inventory", null, "").getPath(),
                war("shared/common.war", "common", null, "").getPath(), missing);
        // The LiveView engine repeats orders, which e1 already owns, so the duplicate warning must
        // name e1 as the owner and lv as the second engine.
        String liveViewClassPath = war("lv/lvweb.war", "lvweb", null, "").getPath()
                + File.pathSeparator + orders;
        String log = stderrOf(() -> {
            javaEngine = EngineNotifier.engineStarted("e1", "ep-java-fragment", classPath);
            liveViewEngine = EngineNotifier.engineStarted("lv", "ep-liveview-fragment",
                    liveViewClassPath);
            return null;
        }, "lv");
        assertTrue(log, log.contains(MessageFormat.format(
                WebServerMessageBundle.WEBSERVICE_ARCHIVE_NOT_FOUND_WARN, missing)));
        assertTrue(log, log.contains(MessageFormat.format(
                WebServerMessageBundle.WEBSERVICE_EXIST_WARN, "orders", "e1", "ep-java-fragment",
                "lv", "ep-liveview-fragment")));
        assertEquals("e1", webService("orders").get().getEngineName());
        // The WAR under shared/ is recorded with the fragment type "ep-application" instead of its
        // engine's type, and lvweb from the LiveView engine gets no record at all.
        assertEquals("ep-application", webService("common").get().getFragmentType());
        assertFalse(webService("lvweb").isPresent());

        // await is used because deployment happens only once Jetty's scan finds the copied WAR.
        assertEquals("orders", await("/orders/", 200).body());
        assertEquals("inventory", await("/inventory/", 200).body());
        assertEquals("common", await("/common/", 200).body());
        // /json joins each service's API document address with commas: orders, inventory, then
        // common.
        assertEquals("/apidoc/orders/orders.json,/apidoc/inventory/inventory.json,"
                + "/apidoc/common/common.json", get("/json").body());
        assertEquals("{\"title\":\"orders\"}", get("/apidoc/orders/orders.json").body());
        assertTrue(get("/helpui/").body().contains("swagger-ui"));
        assertTrue(get("/helpui/swagger-initializer.js").body().contains("fetch(\"/json\")"));

        // Statistics: two successes and a client error, then orders' counts reset.
        long successes = count(ResponseStatus.SUCCESSFUL, "orders");
        // Baselines are read first, since the await polling above has already been counted.
        long clientErrors = count(ResponseStatus.CLIENT_ERRORS, "inventory");
        int requests = webServer().getWebServerStatistics().get("Number of Requests");
        get("/orders/");
        get("/orders/index.html");
        get("/inventory/nothing");
        // After three requests, orders has two more successes, inventory one more client error,
        // and the totals three more requests. Resetting orders zeroes only its own counts;
        // inventory's stay as they were.
        waitUntil(() -> count(ResponseStatus.CLIENT_ERRORS, "inventory") > clientErrors, 5);
        assertEquals(successes + 2, count(ResponseStatus.SUCCESSFUL, "orders"));
        assertEquals(clientErrors + 1, count(ResponseStatus.CLIENT_ERRORS, "inventory"));
        Map<String, Integer> totals = webServer().getWebServerStatistics();
        assertEquals(requests + 3, (int) totals.get("Number of Requests"));
        webServer().resetWebServicesRequestStatistic("orders");
        assertEquals(0, count(ResponseStatus.SUCCESSFUL, "orders"));
        assertEquals(clientErrors + 1, count(ResponseStatus.CLIENT_ERRORS, "inventory"));

        // Stopping the engines removes each record, the deployed WAR and the API document folder.
        // Publish.remove throwing DiscoveryException proves e1/orders is no longer published.
        EngineNotifier.engineStopping(javaEngine);
        EngineNotifier.engineStopping(liveViewEngine);
        assertFalse(webService("orders").isPresent());
        assertFalse(webService("inventory").isPresent());
        assertFalse(
                new File(WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY, "orders.war").exists());
        assertFalse(new File(WebServerConstants.API_DOCUMENTS_DIRECTORY, "orders").exists());
        try {
            new Publish().remove("e1/orders");
            throw new AssertionError("orders is still published");
        } catch (DiscoveryException e) {
            // removed when its engine stopped
        }
        // The shared WAR's application web service goes with the engine that brought it.
        assertFalse(webService("common").isPresent());
        // With every service gone, /json is empty again, and /orders/ turns to 404 once Jetty
        // notices the WAR is gone.
        assertEquals("", get("/json").body());
        assertEquals(404, await("/orders/", 404).statusCode());
    }

    @Test
    public void adminWarsAreDeployedAndOidcWaitsForItsRealm() throws Exception {
        // The two admin WARs are added to java.class.path only while the node starts; the finally
        // block restores the property even if the start fails.
        String classPath = System.getProperty("java.class.path");
        System.setProperty("java.class.path", String.join(File.pathSeparator, classPath,
                war("admin/status.war", "status", null, "").getPath(),
                war("admin/sign-in.war", "oidc", "oidc", "").getPath()));
        try {
            startNode();
        } finally {
            System.setProperty("java.class.path", classPath);
        }
        assertEquals("status", await("/status/", 200).body());
        // status is owned by System::administration, while oidc is recorded but left undeployed,
        // so only status has an API document.
        assertEquals("System::administration", webService("status").get().getEngineName());
        assertFalse(webService("oidc").get().isDeployed());
        assertEquals("/apidoc/status/status.json", get("/json").body());
    }
}
