/*
 * Starts the component as a node does, through NodeTestSupport, and checks two behaviours over
 * HTTP. With relative redirects not allowed, the server's root redirect and a relative Location
 * set by a deployed servlet both come back as absolute URLs on the server's actual port. With a
 * timed file cache, files in the cache directory older than the configured minutes are deleted at
 * start and on later runs, and the timer is gone once the node stops. Other cache settings, or
 * zero minutes, delete nothing.
 */
package com.tibco.ep.dtm.webserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.ep.dtm.enginenotifier.EngineNotifier;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileCacheTimeHandling;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;

/**
 * Redirects made absolute, and the timed file cache.
 */
public class RedirectAndFileCacheTest extends NodeTestSupport {

    /** A deployed service's servlet that sets a relative Location of its own. */
    public static class LocationServlet extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            // A 302 with a relative path, a query and a percent escape; the test checks that the
            // path and query come through unchanged once the server makes the URL absolute.
            response.setStatus(HttpServletResponse.SC_FOUND);
            response.setHeader("Location", "/moved/list?page=2&name=a%20b");
        }
    }

    @Test
    public void relativeRedirectLeavesAsAbsoluteUrlWhenNotAllowed() throws Exception {
        // This must be set before startNode(), because configure() reads the fields when the node
        // starts.
        relativeRedirectAllowed = false;
        startNode();
        // The root answers with a redirect to /helpui, written as a full URL built from
        // getUrl(true).
        assertEquals(webServer().getUrl(true) + "/helpui",
                get("/").headers().firstValue("Location").get());

        // The WAR's path is the engine's class path; its web.xml maps /go to LocationServlet.
        EngineNotifier.engineStarted("e1", "ep-java-fragment", war("moved.war", "moved", null,
                "<servlet><servlet-name>go</servlet-name><servlet-class>"
                + LocationServlet.class.getName() + "</servlet-class></servlet><servlet-mapping>"
                + "<servlet-name>go</servlet-name><url-pattern>/go</url-pattern>"
                + "</servlet-mapping>").getPath());
        // await() polls for up to 30 seconds because the new service is only served once the
        // deploy scan has picked it up.
        String location = await("/moved/go", 302).headers().firstValue("Location").get();
        assertTrue(location, location.matches("http://[^/]+:" + webServer().getActualPort()
                + "/moved/list\\?page=2&name=a%20b"));
    }

    /**
     * createNewFile() must return true, so a file of the same name left by an earlier test fails
     * the assertion; each test therefore deletes the files it keeps.
     */
    private static File cachedFile(String name, long ageMinutes) throws Exception {
        File directory = new File(WebServerConstants.WEB_SERVICE_CACHE_FILE_DIRECTORY);
        directory.mkdirs();
        File file = new File(directory, name);
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(System.currentTimeMillis()
                - TimeUnit.MINUTES.toMillis(ageMinutes)));
        return file;
    }

    /**
     * Threads of java.util.Timer are named "Timer-N" by default; the tests take any such thread as
     * a sign that the cache timer runs.
     */
    private static boolean timerRuns() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().startsWith("Timer-"));
    }

    @Test
    public void timedCacheDeletesOldFilesAtOnceAndEveryQuarterOfItsTime() throws Exception {
        // Against a limit of 1 minute, "old" (5 minutes) is due for deletion and "young" (0
        // minutes) is not.
        File old = cachedFile("old", 5);
        File young = cachedFile("young", 0);
        cacheTimeHandling = WebFileCacheTimeHandling.TIMED_CACHE;
        cacheTimeMinutes = 1;
        startNode();
        waitUntil(() -> !old.exists(), 5);
        assertFalse(old.exists());
        assertTrue(young.exists());
        // The next run comes a quarter of a minute after the first.
        File later = cachedFile("later", 2);
        // A run a quarter of a minute later comes about 15 seconds after the first; the 20 seconds
        // leave some slack.
        waitUntil(() -> !later.exists(), 20);
        assertFalse(later.exists());
        assertTrue(young.exists());

        // The node is stopped here so that timerRuns() can be checked; the @After call then finds
        // notifier null and only clears the web services.
        stopNode();
        assertFalse(timerRuns());
        young.delete();
    }

    @Test
    public void otherCacheHandlingOrNoTimeDeletesNothing() throws Exception {
        File old = cachedFile("old", 5);
        startNode();
        // The node started with permanent caching; switching to the timed cache with
        // cacheTimeMinutes still 0 must not start a timer.
        cacheTimeHandling = WebFileCacheTimeHandling.TIMED_CACHE;
        configure();
        // One second is time enough for a run that would start at once to delete the 5-minute-old
        // file.
        Thread.sleep(1000);
        assertTrue(old.exists());
        assertFalse(timerRuns());
        old.delete();
    }
}
