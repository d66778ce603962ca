package com.tibco.ep.dtm.webserver.server;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.component.ComponentException;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileCacheTimeHandling;
import com.tibco.ep.dtm.webserver.delegate.WebServer.WebFileSizeHandling;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.dtm.webserver.delegate.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the component as the node does, through ComponentNotifier, and asks its server over HTTP.
 */
abstract class NodeTestSupport {
    static final HttpClient CLIENT = trustingClient();
    ComponentNotifier notifier;

    // The server's configuration, as the next configure() hands it to the delegate.
    boolean enabled = true;
    long port = 0;
    String address = "";
    boolean webUIEnabled = true;
    boolean relativeRedirectAllowed = true;
    WebFileCacheTimeHandling cacheTimeHandling = WebFileCacheTimeHandling.PERMANENT_CACHE;
    int cacheTimeMinutes = 0;
    String profileName = "";
    Map<String, String> realmMap = new HashMap<>();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A client that trusts the test's own self-signed certificates. */
    private static HttpClient trustingClient() {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] {trustAll}, null);
            return HttpClient.newBuilder().sslContext(sslContext).build();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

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
                port, address, relativeRedirectAllowed, webUIEnabled,
                WebFileSizeHandling.UNLIMITED, 0, cacheTimeHandling, cacheTimeMinutes, 30,
                profileName, realmMap);
    }

    @After
    public void stopNode() {
        if (notifier != null) {
            notifier.preConfigurationTerminate();
            notifier = null;
        }
        // The next test's node starts with no web services.
        for (WebService webService : ManagedObject.extent(WebService.class)) {
            ManagedObject.delete(webService);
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

    /** What the work logs, once the log holds the expected text or 5 seconds have passed. */
    static String stderrOf(Callable<?> work, String expected) throws Exception {
        PrintStream standardError = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            work.call();
            waitUntil(() -> log.toString().contains(expected), 5);
        } finally {
            System.setErr(standardError);
        }
        return log.toString();
    }

    static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send("GET", path);
    }

    /**
     * Make a WAR with a page that names the service, an API document, a pom.properties when an
     * artifactId is given, and the given web.xml body.
     */
    File war(String path, String service, String artifactId, String webXmlBody)
            throws IOException {
        File war = new File(folder.getRoot(), path);
        war.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
            entry(zip, "WEB-INF/web.xml", "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\""
                    + " version=\"3.1\">" + webXmlBody + "</web-app>");
            entry(zip, "index.html", service);
            entry(zip, "apidoc/" + service + ".json", "{\"title\":\"" + service + "\"}");
            if (artifactId != null) {
                entry(zip, "META-INF/maven/test/" + artifactId + "/pom.properties",
                        "groupId=test\nartifactId=" + artifactId + "\n");
            }
        }
        return war;
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes("UTF-8"));
        zip.closeEntry();
    }

    /** Wait for Jetty's deploy scan, which runs every 10 seconds, to give the status. */
    static HttpResponse<String> await(String path, int status) throws Exception {
        waitUntil(() -> get(path).statusCode() == status, 30);
        return get(path);
    }

    /** Wait until the condition holds, asking every 100 ms, for the seconds at most. */
    static void waitUntil(Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && !condition.call(); i++) {
            Thread.sleep(100);
        }
    }
}
