package com.tibco.ep.dtm.webserver.server;

import com.kabira.internal.Pinned;
import com.kabira.platform.KeyFieldValueList;
import com.kabira.platform.KeyManager;
import com.kabira.platform.KeyQuery;
import com.kabira.platform.LockMode;
import com.kabira.platform.ManagedObject;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.ByReference;
import com.tibco.ep.dtm.discovery.DiscoveryException;
import com.tibco.ep.dtm.discovery.Publish;
import com.tibco.ep.dtm.enginenotifier.IEngineInformation;
import com.tibco.ep.dtm.enginenotifier.IEngineNotifier;
import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerException;
import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;
import com.tibco.ep.dtm.webserver.delegate.WebService;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationContextFactory;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.servlet.DispatcherType;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.deploy.providers.WebAppProvider;
import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlets.CrossOriginFilter;
import org.eclipse.jetty.util.security.Constraint;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jetty-based web server. As an engine notifier, it deploys WAR files from a starting engine's
 * class path and removes them when that engine stops.
 */
class JettyWebServer
        extends WebServer implements IEngineNotifier
{

    static private final Logger LOGGER = LoggerFactory.getLogger(JettyWebServer.class);

    /** The fragment type of the web services from the WAR files in a shared directory. */
    static private final String APPLICATION_FRAGMENT_TYPE = "ep-application";

    @ByReference
    private Server jettyServer;

    /**
     * Construct a new WebServer instance
     */
    JettyWebServer(String name)
    {
        super(name);
        // Each reload creates a fresh Jetty server. A Server instance is not reused across
        // reloads.
        doReload();
    }

    protected void doReload()
    {
        this.jettyServer = new Server();
        // Registers a JVM shutdown hook so Jetty stops when the process exits.
        jettyServer.setStopAtShutdown(true);
    }

    public void doStart() throws Exception
    {
        // make required directories
        makeDirectories();
        assert jettyServer != null;

        HandlerCollection handlers = new HandlerCollection();

        // This must run before configureHandlers. HandlerCollection calls every handler in order,
        // so deployed web app contexts come first, then the request log, the root servlet context
        // and redirection.
        configureDeploymentManager(handlers);
        configureHandlers(handlers);

        // wrap everything in the statistics handler
        JettyStatisticsHandler stats = new JettyStatisticsHandler();
        // The statistics handler wraps the whole collection so it counts every request. The
        // statistics methods find it as the server's top handler.
        stats.setHandler(handlers);

        jettyServer.setHandler(stats);

        // set up connector and start listening for connections
        //
        configureConnectors();
        assert (jettyServer.getConnectors().length > 0);

        // when the listener port is 0, retry starting on another available port
        if (getListenerPort() == 0)
        {
            boolean serverStarted = false;
            int retryTimes = 0;
            Exception startException = null;

            // At most 10 attempts. Each failed start rebuilds the connector, and the port search
            // starts again from 8008. If all attempts fail, the last failure is thrown.
            while (!serverStarted && retryTimes < 10)
            {
                try
                {
                    jettyServer.start();
                    serverStarted = true;
                }
                catch (Exception e)
                {
                    startException = e;
                    // configure the connector again so that a different port is used
                    //
                    configureConnectors();
                    ++retryTimes;
                }
            }
            if (!serverStarted)
            {
                throw startException;
            }
        }
        else
        {
            jettyServer.start();
        }

        // Read after start so the stored port is the one the connector actually bound.
        setActualPort(getServerPort());

        if (getWebFileCacheTimeHandling().equals(WebFileCacheTimeHandling.TIMED_CACHE))
        {
            FileCacheManager.startCacheFilesRemovalTask(getWebMaximumFileCacheTimeMinutes());
        }
    }

    public void doStop() throws Exception
    {
        // clear static fields of OIDCShiroIniWebEnvironment
        OIDCShiroIniWebEnvironment.resetStaticFields();

        // Remove files in temp directory when the server is stopped
        deleteDirectory(WebServerConstants.WEB_WAR_TEMP_DIRECTORY);

        // Connectors are removed before stop, so no new connections are accepted while handlers
        // shut down.
        clearConnectors();

        // stop cache removal task timer
        FileCacheManager.stopCacheFilesRemovalTaskTimer();

        jettyServer.stop();

        // Remove api doc directory when node stops

        deleteDirectory(WebServerConstants.API_DOCUMENTS_DIRECTORY);

        // Remove files in the deploy directory

        deleteDirectory(WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY);
    }

    /**
     * Delete the directory and everything below it, the deepest paths first, so that each
     * directory is empty when it is deleted.
     */
    private static void deleteDirectory(String directory) throws IOException
    {
        try (Stream<Path> paths = Files.walk(Paths.get(directory)))
        {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Get the WebServer port from the running jetty server
     *
     * @return port the port number
     */
    protected int getServerPort()
    {
        // Assumes configureConnectors installed exactly one network connector, and reads the first
        // one.
        assert jettyServer != null;
        // We should only have one connector
        Connector[] connectors = jettyServer.getConnectors();
        assert (connectors.length > 0);
        Connector connector = connectors[0];
        assert (connector instanceof NetworkConnector);
        NetworkConnector networkConnector = (NetworkConnector) connector;
        return networkConnector.getLocalPort();
    }

    private void configureHandlers(HandlerCollection handlers)
    {
        // construct and add the Request Log Handler
        handlers.addHandler(buildRequestLogHandler());
        // construct and add servlet context handlers
        handlers.addHandler(buildServletContextHandler());
        // construct and add redirection handler
        handlers.addHandler(new RedirectionHandler(isWebRelativeRedirectAllowed()));
    }

    /**
     * Construct the Request Log Handler
     */
    private RequestLogHandler buildRequestLogHandler()
    {
        RequestLogHandler requestLogHandler = new RequestLogHandler();
        requestLogHandler.setRequestLog(new JettyRequestLog());
        return requestLogHandler;
    }

    /**
     * Construct and configure the Servlet Context Handler with the use of servlets
     */
    private ContextHandler buildServletContextHandler()
    {
        // SESSIONS adds a session handler to this context.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        disableTraceMethodForHandler(context);

        // root servlet
        ServletHolder servletHolder = new ServletHolder(new RootURLServlet(getWebUIEnabled()));
        // Mapped to "/", this is the default servlet: it gets every request no other mapping in
        // this context matches.
        context.addServlet(servletHolder, "/");

        //cors filter
        FilterHolder cors = context.addFilter(CrossOriginFilter.class,"/*", EnumSet.of(DispatcherType.REQUEST));
        // Cross-origin requests are allowed from any origin, but only for GET, POST and HEAD and
        // the listed headers.
        cors.setInitParameter(CrossOriginFilter.ALLOWED_ORIGINS_PARAM, "*");
        cors.setInitParameter("Access-Control-Allow-Origin", "*");
        cors.setInitParameter(CrossOriginFilter.ALLOWED_METHODS_PARAM, "GET,POST,HEAD");
        cors.setInitParameter(CrossOriginFilter.ALLOWED_HEADERS_PARAM, "X-Requested-With,Content-Type,Accept,Origin");

        // api/json servlet
        context.addServlet(ApidocServlet.class, "/json");

        // url filter
        context.addFilter(URLValidationFilter.class,"/*", EnumSet.of(DispatcherType.REQUEST));

        // For WebUI and static files
        ServletHolder staticServlet = context.addServlet(DefaultServlet.class,"/apidoc/*");
        staticServlet.setInitParameter("resourceBase", WebServerConstants.API_DOCUMENTS_DIRECTORY);
        // With pathInfoOnly, the "/apidoc" prefix is stripped before resolving. For example,
        // "/apidoc/a.json" is served from API_DOCUMENTS_DIRECTORY/a.json.
        staticServlet.setInitParameter("pathInfoOnly", "true");

        if (getWebUIEnabled())
        {
            ServletHolder swaggerServlet = context.addServlet(DefaultServlet.class,"/helpui/*");
            String swaggerResourceBase = "";
            try
            {
                // The "dist" resource must be on this class loader's class path; requireNonNull
                // throws NullPointerException when it is absent.
                swaggerResourceBase = Objects.requireNonNull(JettyWebServer.class.getClassLoader()
                        .getResource("dist")).toURI().toString();
            }
            catch (URISyntaxException ex)
            {
                LoggingHelpers.error(LoggerFactory.getLogger(LoggingCategories.DTM.InternalError.toString()), ex);
            }
            swaggerServlet.setInitParameter("resourceBase", Objects.requireNonNull(swaggerResourceBase));
            swaggerServlet.setInitParameter("pathInfoOnly", "true");
        }

        return context;
    }

    /**
     * disable TRACE method
     *
     * @param servletContextHandler
     */
    private void disableTraceMethodForHandler(ServletContextHandler servletContextHandler)
    {
        SecurityHandler securityHandler = servletContextHandler.getSecurityHandler();

        // if the SecurityHandler is currently null, that means there is no security handler
        // currently configured for the servlet context handler - set up one in this case
        if (securityHandler == null)
        {
            // A new context has no security handler, so one is created to hold the TRACE
            // constraints.
            securityHandler = new ConstraintSecurityHandler();
            servletContextHandler.setSecurityHandler(securityHandler);
        }

        // Can only set TRACE method mappings on ConstraintSecurityHandlers
        if (securityHandler instanceof ConstraintSecurityHandler)
        {
            ConstraintSecurityHandler constraintSecurityHandler  = (ConstraintSecurityHandler) securityHandler;
            ConstraintMapping disableTraceMapping = new ConstraintMapping();
            Constraint disableTraceConstraint = new Constraint();
            disableTraceConstraint.setName("Disable TRACE");
            // An authenticated constraint with no roles lets no one through, so every TRACE
            // request under "/" is rejected.
            disableTraceConstraint.setAuthenticate(true); // no roles => disabled

            disableTraceMapping.setConstraint(disableTraceConstraint);
            disableTraceMapping.setPathSpec("/");
            disableTraceMapping.setMethod("TRACE");

            constraintSecurityHandler.addConstraintMapping(disableTraceMapping);

            // We also need to enable the other HTTP methods, as we interfere with their processing if we
            // specify a constraint for TRACE.
            ConstraintMapping enableEverythingButTraceMapping = new ConstraintMapping();
            Constraint enableEverythingButTraceConstraint = new Constraint();
            enableEverythingButTraceConstraint.setName("Enable everything but TRACE");

            enableEverythingButTraceMapping.setConstraint(enableEverythingButTraceConstraint);
            enableEverythingButTraceMapping.setMethodOmissions(new String[] {"TRACE"});
            enableEverythingButTraceMapping.setPathSpec("/");
            constraintSecurityHandler.addConstraintMapping(enableEverythingButTraceMapping);
        }
    }

    private void configureConnectors() throws WebServerException
    {
        // remove existing connectors
        clearConnectors();

        ServerConnector connector;
        // An empty profile name means plain HTTP. Any other name selects a TLS connector built
        // from that secure communication profile.
        if (getWebSecureCommunicationServerProfileName().isEmpty())
        {
            // Default version - do not send the server version; allow relative redirects only as
            // configured, as a redirect is committed before RedirectionHandler sees it.
            HttpConfiguration httpConfiguration = new HttpConfiguration();
            httpConfiguration.setSendServerVersion(false);
            // Relative redirects let responses carry Location headers without scheme and host.
            httpConfiguration.setRelativeRedirectAllowed(isWebRelativeRedirectAllowed());
            connector = new ServerConnector(jettyServer, new HttpConnectionFactory(httpConfiguration));
        }
        else
        {
            // SecureCommunication enabled; make a connector and set server config
            try
            {
                connector = getSslConnector(getWebSecureCommunicationServerProfileName());
            }
            catch (SecurityRuntimeException e)
            {
                throw new WebServerException(WebServerMessageBundle.SSL_CONNECTOR_SETTING_ERROR, e);
            }
        }

        // set Listener port
        connector.setPort((int) getListenerPort() == 0 ? findAvailablePort() : (int) getListenerPort());

        // Set idle time out
        connector.setIdleTimeout(TimeUnit.MINUTES.toMillis(getWebIdleConnectionTimeoutMinutes()));

        // With no host set, Jetty listens on all interfaces.
        if (getListenerAddress() != null && getListenerAddress().length() > 0)
            connector.setHost(getListenerAddress());

        jettyServer.addConnector(connector);
    }

    private ServerConnector getSslConnector(String webSecureCommunicationServerProfileName)
        throws SecurityRuntimeException
    {
        SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();

        /* SSL Configuration */
        SecureCommunicationServerConfig serverConfig;
        try
        {
            serverConfig = SecureCommunicationConfigRegistry.getInstance()
                                                            .getServerConfig(webSecureCommunicationServerProfileName);
        }
        catch (SecurityRuntimeException e)
        {
            // A failed profile lookup becomes an unchecked IllegalStateException. Only failures
            // from createSSLContext reach configureConnectors as SecurityRuntimeException and
            // become WebServerException.
            throw new IllegalStateException("should not happen", e);
        }

        SSLContext sslContext = SecureCommunicationContextFactory.createSSLContext(serverConfig);
        sslContextFactory.setSslContext(sslContext);

        SSLParameters contextParams = sslContext.getDefaultSSLParameters();

        // Client certificates are required only when the profile's SSL context requires them.
        sslContextFactory.setNeedClientAuth(contextParams.getNeedClientAuth());
        sslContextFactory.setIncludeCipherSuites(contextParams.getCipherSuites());
        // Setting any exclusion replaces Jetty's default exclusion list. This pattern matches no
        // real suite, so the suites come only from the profile's SSL context.
        sslContextFactory.setExcludeCipherSuites("zzzzzzzzz"); //exclude none
        LOGGER.debug("Jetty SSL context factory included cipher suites are "
            + Arrays.asList(sslContextFactory.getIncludeCipherSuites()));
        LOGGER.debug("Jetty SSL context factory excluded cipher suites are "
            + Arrays.asList(sslContextFactory.getExcludeCipherSuites()));

        sslContextFactory.setIncludeProtocols(contextParams.getProtocols());
        // Same as the cipher exclusion: this replaces Jetty's default protocol exclusions so the
        // profile's protocols are all kept.
        sslContextFactory.setExcludeProtocols("zzzzzzzzz"); //exclude none
        LOGGER.debug("Jetty SSL context factory included protocols are "
                              + Arrays.asList(sslContextFactory.getIncludeProtocols()));
        LOGGER.debug("Jetty SSL context factory excluded protocols are "
                              + Arrays.asList(sslContextFactory.getExcludeProtocols()));

        // HTTPS configuration
        HttpConfiguration https_config = new HttpConfiguration();
        https_config.setSendServerVersion(false);
        // Marks requests from this connector as secure and exposes TLS details such as client
        // certificates to the request.
        https_config.addCustomizer(new SecureRequestCustomizer());

        // HTTPS connector
        //
        return new ServerConnector(
                jettyServer,
                new SslConnectionFactory(sslContextFactory, "http/1.1"),
                new HttpConnectionFactory(https_config));
    }

    /**
     * Locking this object serializes the method with started() and stopping(), which take the same
     * lock before changing web services.
     */
    protected void startExistingWebServices()
    {
        // get write lock
        Transaction.writeLockObject(this);

        for (WebService webService : ManagedObject.extent(WebService.class, LockMode.WRITELOCK))
        {
            // Only services not yet deployed are started, so calling this twice does not start a
            // service twice.
            if (!webService.isDeployed())
            {
                startAndRegisterExistingWebService(webService);
            }
        }
    }

    protected void stopExistingWebServices()
    {
        // get write lock
        Transaction.writeLockObject(this);

        for (WebService webService : ManagedObject.extent(WebService.class, LockMode.WRITELOCK))
        {
            if (webService.isDeployed())
            {
                webService.stop();
            }
        }
    }

    private void clearConnectors()
    {
        for (Connector c : jettyServer.getConnectors())
        {
            jettyServer.removeConnector(c);
        }
    }

    /**
     * Probes ports upward from 8008 by briefly binding a ServerSocket and closing it. Another
     * process can take the port between this probe and Jetty's bind, which is why doStart retries.
     */
    private int findAvailablePort() throws WebServerException
    {
        //Start with port 8008; if not available keep on incrementing by one until an available port is found
        boolean portFound = false;
        int availablePort = 8008;
        while (!portFound)
        {
            try
            {
                ServerSocket serverSocket = new ServerSocket(availablePort);
                portFound = true;
                serverSocket.close();
            }
            catch (IOException e)
            {
                if (availablePort <= 65535)
                {
                    availablePort = availablePort + 1;
                }
                // No port available, throw an error
                else
                {
                    throw new WebServerException(WebServerMessageBundle.INVALID_PORT_RANGE_ERROR);
                }
            }
        }
        return availablePort;
    }

    private void configureDeploymentManager(HandlerCollection handlers)
    {
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        handlers.addHandler(contexts);

        DeploymentManager deploymentManager = new DeploymentManager();
        deploymentManager.setContexts(contexts);
        // These context attributes are set on every deployed web app, so the apps can read realm,
        // TLS profile and idle-timeout settings.
        deploymentManager.setContextAttribute("web-service-authentication-realm-map",
                getWebServiceAuthenticationRealmMap());
        deploymentManager.setContextAttribute("web-service-default-authentication-realm-name",
                getWebDefaultAuthenticationRealm());
        deploymentManager.setContextAttribute("web-secure-communication-server-configuration",
                getWebSecureCommunicationServerProfileName());
        deploymentManager.setContextAttribute("web-service-oidc-realm", getOIDCRealmName().orElse(""));
        deploymentManager.setContextAttribute("web-service-maximum-idle-time-minutes",
                                              getWebIdleConnectionTimeoutMinutes());

        // Do not scan the loaded jars for meta-inf info
        deploymentManager.setContextAttribute("org.eclipse.jetty.server.webapp.WebInfIncludeJarPattern", "^$");

        WebAppProvider webAppProvider = new WebAppProvider();
        webAppProvider.setMonitoredDirName(WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY);
        webAppProvider.setDefaultsDescriptor(Objects.requireNonNull(Thread.currentThread().getContextClassLoader()
                .getResource("webdefault.xml")).toExternalForm());
        // Jetty's scan interval is in seconds, so the deploy directory is checked every 10
        // seconds.
        webAppProvider.setScanInterval(10);
        webAppProvider.setTempDir(new File(
                                     WebServerConstants.WEB_WAR_TEMP_DIRECTORY));
        // always extract the WAR files
        webAppProvider.setExtractWars(true);
        // use the parent class loader first
        webAppProvider.setParentLoaderPriority(true);
        // Only these configurations are applied to deployed WAR files: WEB-INF layout, web.xml and
        // annotations.
        webAppProvider.setConfigurationClasses(new String[] { WebInfConfiguration.class.getName(),
                WebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName() });
        deploymentManager.addAppProvider(webAppProvider);


        // As a server bean, the deployment manager starts and stops with the Jetty server.
        jettyServer.addBean(deploymentManager);
    }

    /**
     * Deploys the WAR files on this process's class path as administration web services. With no
     * class path property, nothing is deployed.
     */
    protected void findAndDeployAdminWebServicesOnNodeInstall()
    {
        LOGGER.debug("starting find web services on administration engine");

        // get class path
        String classPath = System.getProperty("java.class.path");
        if (classPath == null)
        {
            classPath = "";
        }

        // get individual paths of class path
        for (String pathElement : classPath.split(File.pathSeparator))
        {
            // check if it is a WAR file and exists
            if (pathElement.endsWith(".war"))
            {
                File warFile = new File(pathElement);
                if (warFile.exists())
                {
                    // As in started(), the fallback name is the file name without ".war".
                    String webServiceName = getWebServiceName(pathElement, warFile.getName()
                            .substring(0, warFile.getName().lastIndexOf(".war")));

                    // The oidc record is still created so it exists in the extent. It is left
                    // undeployed, and startAndRegisterExistingWebService keeps skipping it while
                    // there is no OIDC realm.
                    if (webServiceName.equals("oidc") && !getOIDCRealmName().isPresent())
                    {
                        // create instance of web service and set to don't deploy
                        WebService webService = new WebService(webServiceName, "System::administration",
                                                              "System::administration", pathElement);
                        webService.setDeployed(false);
                    }
                    else
                    {
                        startAndRegisterNewWebService(pathElement, webServiceName,
                                                      "System::administration", "System::administration");
                    }
                }
                else
                {
                    LOGGER.warn(MessageFormat.format(WebServerMessageBundle.WEBSERVICE_ARCHIVE_NOT_FOUND_WARN,
                            pathElement));
                }
            }
        }
    }

    /**
     * Returns true only when no web service of this name exists yet. If one exists for the same
     * engine and fragment type, it is redeployed when not yet deployed, and false is returned. If
     * another engine or fragment type owns the name, the first owner keeps it and a warning is
     * logged.
     */
    private boolean needCopyAndDeployWAR(String warFileName, String engineName, String fragmentType)
    {
        Optional<WebService> webService = WebService.getWebService(warFileName,
                LockMode.READLOCK);
        if (!webService.isPresent())
        {
            return true;
        }

        if (webService.get().getFragmentType().equals(fragmentType)
                && webService.get().getEngineName().equals(engineName))
        {
            // not deployed yet, attempt to redeploy
            if (!webService.get().isDeployed())
            {
                startAndRegisterExistingWebService(webService.get());
            }

            return false;
        }
        else
        {
            LOGGER.warn(MessageFormat.format(WebServerMessageBundle.WEBSERVICE_EXIST_WARN,
                     warFileName, webService.get().getEngineName(), webService.get().getFragmentType(),
                     engineName,
                     fragmentType));
            return false;
        }
    }

    /**
     * Builds a new persistent web service record and starts it through the common start path.
     */
    @Pinned
    private void startAndRegisterNewWebService(String warPath, String webServiceName, String engineName,
                                               String fragmentType)
    {
        WebService webService = new WebService(webServiceName, fragmentType,
                                               engineName, warPath);
        startAndRegisterExistingWebService(webService);
    }

    /**
     * Every path that starts a web service goes through here. A service named "oidc" is never
     * started while no OIDC realm is configured, so its record stays undeployed.
     */
    private void startAndRegisterExistingWebService(WebService webService)
    {
        // do not deploy if oidc realm name not found
        if (webService.getName().equals("oidc") && !getOIDCRealmName().isPresent())
        {
            return;
        }

        // The realm is looked up by web service name. A service without an entry in the map uses
        // the default realm.
        webService.start(getUrl(true),
                         getWebServiceAuthenticationRealmMap().getOrDefault(webService.getName(),
                                                                            getWebDefaultAuthenticationRealm()));
    }

    /**
     * Recreate the cache, deploy, API document and temp directories.
     * They are temporary directories that can be removed.
     */
    private void makeDirectories()
    {
        // These directories hold only derived files, so they are recreated on every start.
        String[] webFiles = {WebServerConstants.WEB_SERVICE_CACHE_FILE_DIRECTORY,
                WebServerConstants.WEB_SERVICE_DEPLOY_DIRECTORY,
                WebServerConstants.API_DOCUMENTS_DIRECTORY,
                WebServerConstants.WEB_WAR_TEMP_DIRECTORY};
        for (String fileName : webFiles)
        {
            File file = new File(fileName);
            if (file.exists())
            {
                file.delete();
            }
            file.mkdirs();
        }
    }

    /**
     * Read the WAR file in the {@param filePath}; if the artifact id can be found inside pom.properties of
     * {@param filePath}, then set the web service name to the artifact id; otherwise use the {@param warFileName}.
     * @param filePath
     *       WAR file path
     * @param warFileName
     *       default web service name
     */
    private String getWebServiceName(String filePath, String warFileName)
    {
        String webServiceName = warFileName;
        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(filePath)))
        {
            ZipEntry entry = zipIn.getNextEntry();
            // iterate through entries
            while (entry != null)
            {
                // Matches any entry under META-INF/maven/ whose name ends in pom.properties, at
                // any depth.
                if (entry.getName().matches("(META-INF/maven/).*(pom.properties)"))
                {
                    try (Scanner sc = new Scanner(zipIn))
                    {
                        while (sc.hasNextLine())
                        {
                            String line = sc.nextLine();
                            if (line.contains("artifactId"))
                            {
                                // Takes everything after the first '='. For example,
                                // "artifactId=orders" gives "orders". A line with no '=' gives
                                // indexOf -1 + 1 = 0, so the whole line is used.
                                webServiceName = line.substring(line.indexOf("=") + 1);
                                break;
                            }
                        }
                    }

                    // Only the first matching pom.properties is read. If it has no artifactId
                    // line, the fallback name is kept.
                    break;
                }

                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
        catch (IOException e)
        {
            LOGGER.warn(MessageFormat
                    .format(WebServerMessageBundle.WEBSERVICE_ARCHIVE_CAN_NOT_READ_WARN,
                            warFileName, LoggingHelpers.throwableToString(e, true, null)));
        }

        return webServiceName;
    }


    /**
     * Return the web service request statistics map from the web server handler plugin
     */
    public Map<ResponseStatus, Map<String, Long>> getWebServicesRequestMap()
    {
        // Before doStart or whiteBoxDoStart has set the statistics handler, no handler matches and
        // the assertion fires.
        for (Handler handler : jettyServer.getHandlers())
        {
            if (handler instanceof JettyStatisticsHandler)
            {
                return ((JettyStatisticsHandler) handler).getWebServicesRequestMap();
            }
        }

        assert(false) : "no JettyStatisticsHandler instance found for " + this.toString();
        return null;
    }

    /**
     * Get the number of succeed request for a web service
     *
     * @param webServiceName name of the web service
     */
    @Pinned
    long getWebServiceSucceedRequestNumber(String webServiceName)
    {
        // The web service name must already have an entry in the statistics map, because the Long
        // is unboxed to long.
        return getWebServicesRequestMap().get(ResponseStatus.SUCCESSFUL).get(webServiceName);
    }

    /**
     * Get the number of failed request for a web service
     *
     * @param webServiceName name of the web service
     */
    @Pinned
    long getWebServiceFailedRequestNumber(String webServiceName)
    {
        return getWebServicesRequestMap().get(ResponseStatus.CLIENT_ERRORS).get(webServiceName);
    }

    /**
     * Reset the web server's request statistic
     */
    public void resetWebServicesRequestStatistic(String webServiceName)
    {
        for (Handler handler : jettyServer.getHandlers())
        {
            if (handler instanceof JettyStatisticsHandler)
            {
                ((JettyStatisticsHandler) handler).resetWebServiceRequestMap(webServiceName);
                return;
            }
        }

        assert(false) : "no JettyStatisticsHandler instance found for " + this.toString();
    }

    /**
     * Get the web server's statistics
     */
    public Map<String, Integer> getWebServerStatistics()
    {
        Map<String, Integer> statisticsMap = new HashMap<>();

        for (Handler handler : jettyServer.getHandlers())
        {
            if (handler instanceof JettyStatisticsHandler)
            {
                statisticsMap.put("Number of Requests", ((JettyStatisticsHandler) handler).getRequests());
                statisticsMap.put("Number of Requests Currently Active",
                                  ((JettyStatisticsHandler) handler).getRequestsActive());
                statisticsMap.put("Mean Time Spent Handling Requests (in us)",
                                  (int) ((JettyStatisticsHandler) handler).getRequestTimeMean());
                statisticsMap.put("Total Number of Asynchronous Requests",
                                  ((JettyStatisticsHandler) handler).getAsyncRequests());
                statisticsMap.put("Currently Waiting Asynchronous Requests",
                                  ((JettyStatisticsHandler) handler).getAsyncRequestsWaiting());
                statisticsMap.put("Number of Requests with 1xx Response Status",
                                  ((JettyStatisticsHandler) handler).getResponses1xx());
                statisticsMap.put("Number of Requests with 2xx Response Status",
                                  ((JettyStatisticsHandler) handler).getResponses2xx());
                statisticsMap.put("Number of Requests with 3xx Response Status",
                                  ((JettyStatisticsHandler) handler).getResponses3xx());
                statisticsMap.put("Number of Requests with 4xx Response Status",
                                  ((JettyStatisticsHandler) handler).getResponses4xx());
                statisticsMap.put("Number of Requests with 5xx Response Status",
                                  ((JettyStatisticsHandler) handler).getResponses5xx());

                return statisticsMap;
            }
        }

        assert(false) : "no JettyStatisticsHandler instance found for " + this.toString();
        return statisticsMap;
    }

    /**
     * Deploys every existing WAR file on the starting engine's class path as a web service owned
     * by that engine and fragment type.
     */
    public void started(IEngineInformation engineInformation)
    {
        Transaction.writeLockObject(this);

        String engineName = engineInformation.getName();

        String classPath = engineInformation.getClassPath();

        // get individual paths of class path
        for (String pathElement : classPath.split(File.pathSeparator))
        {
            // check if it is a WAR file and exists
            if (pathElement.endsWith(".war"))
            {
                File warFile = new File(pathElement);
                if (warFile.exists())
                {
                    // Strips the extension. For example, "/lib/orders.war" gives "orders".
                    String warFileName = warFile.getName().substring(0,
                                                                     warFile.getName().lastIndexOf(".war"));

                    // do not deploy LiveViewWeb if the engine is a liveview engine
                    if (engineInformation.getFragmentType().equals("ep-liveview-fragment")
                            && warFileName.contains("lvweb"))
                    {
                        LOGGER.debug("skip deploy {} in LiveView engine {}", warFileName, engineName);
                    }
                    else
                    {
                        String webServiceName = getWebServiceName(pathElement,
                                                                  warFileName);

                        // WAR files in the shared directory are registered as application web services
                        if (warFile.getParentFile().getName().equals("shared"))
                        {
                            if (needCopyAndDeployWAR(webServiceName,
                     engineName, engineInformation.getFragmentType()))
                            {
                                startAndRegisterNewWebService(pathElement, webServiceName, engineName,
                                                              APPLICATION_FRAGMENT_TYPE);
                            }
                        }
                        else
                        {
                            if (needCopyAndDeployWAR(webServiceName,
                                    engineName,
                         engineInformation.getFragmentType()))
                            {
                                startAndRegisterNewWebService(pathElement, webServiceName, engineName,
                                        engineInformation.getFragmentType());
                            }
                        }
                    }
                }
                else
                {
                    LOGGER.warn(MessageFormat
                            .format(WebServerMessageBundle.WEBSERVICE_ARCHIVE_NOT_FOUND_WARN,
                                    pathElement));
                }
            }
        }
    }

    /**
     * Undeploys and deletes every web service registered by the stopping engine.
     */
    public void stopping(IEngineInformation engineInformation)
    {
        Transaction.writeLockObject(this);

        // get all webservices whose engine matches the engine name of the engine information
        KeyManager<WebService> km = new KeyManager<>();
        KeyQuery<WebService> kq = km.createKeyQuery(WebService.class, "ByEngine");

        // "ByEngine" matches on both engine name and fragment type, so only this engine's services
        // are returned. The engine's WAR files in the shared directory were registered under its
        // name as application web services.
        Set<WebService> webServices = new LinkedHashSet<>();
        for (String fragmentType : Arrays.asList(engineInformation.getFragmentType(),
                APPLICATION_FRAGMENT_TYPE))
        {
            KeyFieldValueList fields = new KeyFieldValueList();
            fields.add("engineName", engineInformation.getName());
            fields.add("fragmentType", fragmentType);
            kq.defineQuery(fields);
            kq.getResults(LockMode.WRITELOCK).forEach(webServices::add);
        }

        for(WebService webService: webServices)
        {
            // only remove war if the web server is started
            if (this.getState().equals(WebServer.State.STARTED))
            {
                // remove the corresponding WAR files from the deploy directory
                webService.removeWARFromDeployDirectory();
                webService.removeAPIDocFromAPIDocDirectory();

                try
                {
                    // unregister the web service from discovery
                    new Publish().remove(webService.getFullName());
                }
                catch (DiscoveryException e)
                {
                    LOGGER.warn(MessageFormat
                            .format(WebServerMessageBundle.WEBSERVICE_REGISTERED_SERVICE_REMOVAL_FAILURE_WARN,
                                    webService.getFullName(), LoggingHelpers.throwableToString(e, true, null)));
                }

                LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEB_SERVICE_STOPPED_INFO, webService.getName()));
            }

            //And delete it
            ManagedObject.delete(webService);
        }
    }

    /**
     * Simple version of doStart for tests, without deployment manager, directories or file cache handling
     *
     * @throws Exception
     */
    void whiteBoxDoStart() throws Exception
    {
        // Unlike doStart, this adds no deployment manager, creates no directories and starts no
        // cache removal task. Only the built-in handlers are installed.
        assert jettyServer != null;

        HandlerCollection handlers = new HandlerCollection();

        configureHandlers(handlers);

        // wrap everything in the statistics handler
        JettyStatisticsHandler stats = new JettyStatisticsHandler();
        stats.setHandler(handlers);

        jettyServer.setHandler(stats);

        // set up connector and start listening for connections
        //
        configureConnectors();
        assert (jettyServer.getConnectors().length > 0);

        // when the listener port is 0, retry starting on another available port
        if (getListenerPort() == 0)
        {
            boolean serverStarted = false;
            int retryTimes = 0;
            Exception startException = null;

            while (!serverStarted && retryTimes < 10)
            {
                try
                {
                    jettyServer.start();
                    serverStarted = true;
                }
                catch (Exception e)
                {
                    startException = e;
                    // configure the connector again so that a different port is used
                    //
                    configureConnectors();
                    ++retryTimes;
                }
            }
            if (!serverStarted)
            {
                throw startException;
            }
        }
        else
        {
            jettyServer.start();
        }

        setActualPort(getServerPort());
    }

    /**
     * Creating a simple version of doStop in test
     *
     * @throws Exception
     */
    public void whiteBoxDoStop() throws Exception
    {
        // Clears connectors and stops Jetty without the directory cleanup or static resets of
        // doStop.
        clearConnectors();
        jettyServer.stop();
    }

    @Override
    public String toString()
    {
        return "JettyWebServer{"
            + "webServerName= " + this.getName()
            + "listenerAddress= " + this.getListenerAddress()
            + "listenerPort=" + this.getListenerPort()
            + "actualPort=" + this.getActualPort()
            + "webUIEnabled=" + this.getWebUIEnabled()
            + "jettyServer=" + jettyServer.toString() + "}";
    }

}
