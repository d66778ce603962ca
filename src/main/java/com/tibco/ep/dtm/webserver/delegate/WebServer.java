package com.tibco.ep.dtm.webserver.delegate;

import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.util.Map;
import java.util.Optional;

/**
 * The node's web server, a managed object that keeps its configuration while the node's
 * administration engine stops and starts. A subclass runs the actual server.
 */
public abstract class WebServer extends ManagedObject {

    /** Whether the server runs. */
    public enum State {
        STOPPED, STARTED
    }

    /** The classes of response status codes that the statistics count. */
    public enum ResponseStatus {
        INFORMATIONAL, SUCCESSFUL, REDIRECTS, CLIENT_ERRORS, SERVER_ERRORS
    }

    /** Whether the size of the files that web services take is limited. */
    public enum WebFileSizeHandling {
        LIMITED, UNLIMITED
    }

    /** Whether the cached files of web services are deleted after a time. */
    public enum WebFileCacheTimeHandling {
        TIMED_CACHE, PERMANENT_CACHE
    }

    private final String name;
    private WebServerAttributes attributes = new WebServerAttributes();
    private State state = State.STOPPED;
    private int actualPort;

    /**
     * Find a web server by name.
     *
     * @param name The web server's name
     * @param lockMode The lock to take on it
     * @return The web server, or null when there is none of that name
     */
    public static WebServer getWebServer(String name, LockMode lockMode) {
        for (WebServer webServer : ManagedObject.extent(WebServer.class, lockMode)) {
            if (webServer.name.equals(name)) {
                return webServer;
            }
        }
        return null;
    }

    protected WebServer(String name) {
        this.name = name;
    }

    /**
     * Store the configuration; a running server takes it at its next start.
     *
     * @param attributes The configuration
     */
    public void setConfiguration(WebServerAttributes attributes) {
        this.attributes = attributes;
    }

    /**
     * Make the server anew, as after the node's restart; the configuration stays.
     */
    public void reload() {
        doReload();
    }

    void start() throws WebServerException {
        try {
            doStart();
        } catch (WebServerException e) {
            throw e;
        } catch (Exception e) {
            throw new WebServerException(e.getMessage(), e);
        }
        state = State.STARTED;
    }

    void stop() throws Exception {
        // Marked first: a server that fails half way through stopping is not stopped again.
        state = State.STOPPED;
        doStop();
    }

    /** @return The web server's name */
    public String getName() {
        return name;
    }

    /** @return Whether the server runs */
    public State getState() {
        return state;
    }

    /** @return The configured port; 0 takes the first free port from 8008 */
    public long getListenerPort() {
        return attributes.listenerPort;
    }

    /** @return The address to listen on, or "" for every address */
    public String getListenerAddress() {
        return attributes.listenerAddress;
    }

    /** @return Whether a redirect may leave with a relative location */
    public boolean isWebRelativeRedirectAllowed() {
        return attributes.relativeRedirectAllowed;
    }

    /** @return Whether the help UI is served */
    public boolean getWebUIEnabled() {
        return attributes.webUIEnabled;
    }

    /** @return Whether the size of web service files is limited */
    public WebFileSizeHandling getWebFileSizeHandling() {
        return attributes.fileSizeHandling;
    }

    /** @return The limit of a web service file's size */
    public long getWebMaximumFileSizeMegabytes() {
        return attributes.maximumFileSizeMegabytes;
    }

    /** @return Whether cached files are deleted after a time */
    public WebFileCacheTimeHandling getWebFileCacheTimeHandling() {
        return attributes.fileCacheTimeHandling;
    }

    /** @return The time after which cached files are deleted; 0 keeps them */
    public int getWebMaximumFileCacheTimeMinutes() {
        return attributes.maximumFileCacheTimeMinutes;
    }

    /** @return When an idle connection is closed */
    public long getWebIdleConnectionTimeoutMinutes() {
        return attributes.idleConnectionTimeoutMinutes;
    }

    /**
     * @return The secure communication server profile, or "" for plain HTTP
     */
    public String getWebSecureCommunicationServerProfileName() {
        return attributes.secureCommunicationServerProfileName;
    }

    /**
     * @return The realm of each web service that does not take the default realm
     */
    public Map<String, String> getWebServiceAuthenticationRealmMap() {
        return attributes.authenticationRealmMap;
    }

    /**
     * @return The realm of the node's administration, which web services take by default
     */
    public String getWebDefaultAuthenticationRealm() {
        return DTMAdminAuthenticator.getOrCreate().getRealmName();
    }

    /**
     * @return The node's OpenID Connect realm, if it has one
     */
    public Optional<String> getOIDCRealmName() {
        return ShiroRealmRegistry.getInstance().getOIDCRealmName();
    }

    /** @param actualPort The port that the running server listens on */
    public void setActualPort(int actualPort) {
        this.actualPort = actualPort;
    }

    /**
     * @return The port that the running server listens on
     */
    public int getActualPort() {
        return actualPort;
    }

    /**
     * @param useActualPort Whether to name the port that the server listens on, rather than the
     *        configured one
     * @return The server's address, such as "http://localhost:8008"
     */
    public String getUrl(boolean useActualPort) {
        String scheme = getWebSecureCommunicationServerProfileName().isEmpty() ? "http" : "https";
        String host = getListenerAddress().isEmpty() ? "localhost" : getListenerAddress();
        return scheme + "://" + host + ":" + (useActualPort ? actualPort : getListenerPort());
    }

    protected abstract void doReload();

    protected abstract void doStart() throws Exception;

    protected abstract void doStop() throws Exception;

    /** Deploy the web services that are not deployed. */
    protected abstract void startExistingWebServices();

    /** Undeploy the deployed web services; their records stay. */
    protected abstract void stopExistingWebServices();

    /** Deploy the WAR files on the node's own class path. */
    protected abstract void findAndDeployAdminWebServicesOnNodeInstall();

    /**
     * @return For each class of response status, the count of each web service's responses
     */
    public abstract Map<ResponseStatus, Map<String, Long>> getWebServicesRequestMap();

    /**
     * Set a web service's response counts back to 0.
     *
     * @param webServiceName The web service
     */
    public abstract void resetWebServicesRequestStatistic(String webServiceName);

    /**
     * @return The server's request totals by name
     */
    public abstract Map<String, Integer> getWebServerStatistics();
}
