// Stand-in for the node, the host that loads this component into its administration engine. It
// does the node's part and no more: it reads the node's configuration from a properties file (see
// README), calls the component's notifier around it, and then reads from standard input what
// happens to the node: engines that start and stop, administration realm changes and requests
// for the web server's statistics. At the end of input the node stops.
package com.kabira.platform.component;

import com.kabira.platform.LockMode;
import com.tibco.ep.dtm.enginenotifier.EngineNotifier;
import com.tibco.ep.dtm.enginenotifier.IEngineInformation;
import com.tibco.ep.dtm.webserver.delegate.WebServer;
import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;
import com.tibco.ep.dtm.webserver.delegate.WebServerDelegate;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfigImpl;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.shiro.realm.text.IniRealm;

/** Runs the web server component as the node does. */
public final class Node {
    private static final String COMPONENT_NOTIFIER =
            "com.tibco.ep.dtm.webserver.server.ComponentNotifier";

    private Node() {
    }

    /**
     * @param args The node's properties file
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Node <properties file>");
            System.exit(2);
        }
        System.setProperty("com.kabira.platform.engine.name", "System::administration");
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            properties.load(reader);
        }
        loadSecurity(properties);

        Constructor<?> constructor = Class.forName(COMPONENT_NOTIFIER).getDeclaredConstructor();
        constructor.setAccessible(true);
        Notifier notifier = (Notifier) constructor.newInstance();
        notifier.preConfigurationInitialize();
        WebServer webServer =
                WebServer.getWebServer(WebServerConstants.WEB_SERVER_NAME, LockMode.NOLOCK);
        configure(properties, webServer);
        try {
            notifier.postConfigurationInitialize();
        } catch (ComponentException e) {
            System.err.println("The node can not start: " + e.getMessage());
            System.exit(1);
        }
        System.out.println("Web server " + webServer.getState() + " at " + webServer.getUrl(true));

        Map<String, IEngineInformation> engines = new LinkedHashMap<>();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+", 4);
            if (words[0].equals("start") && words.length == 4) {
                engines.put(words[1], EngineNotifier.engineStarted(words[1], words[2], words[3]));
            } else if (words[0].equals("stop") && words.length == 2
                    && engines.containsKey(words[1])) {
                EngineNotifier.engineStopping(engines.remove(words[1]));
            } else if (words[0].equals("adminrealm") && words.length == 2) {
                DTMAdminAuthenticator.getOrCreate().setRealmName(words[1]);
            } else if (words[0].equals("statistics") && words.length == 1) {
                System.out.println(webServer.getWebServicesRequestMap());
                System.out.println(webServer.getWebServerStatistics());
            } else if (words[0].equals("reset") && words.length == 2) {
                webServer.resetWebServicesRequestStatistic(words[1]);
            } else if (!words[0].isEmpty()) {
                System.err.println("unknown command: " + line + " (commands: start ENGINE"
                        + " FRAGMENT-TYPE CLASS-PATH, stop ENGINE, adminrealm REALM, statistics,"
                        + " reset SERVICE)");
            }
        }
        for (IEngineInformation engine : engines.values()) {
            EngineNotifier.engineStopping(engine);
        }
        notifier.preConfigurationTerminate();
    }

    /** The node's realms and secure communication profiles. */
    private static void loadSecurity(Properties properties) {
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key);
            if (key.startsWith("realm.")) {
                ShiroRealmRegistry.getInstance().addRealm(key.substring(6), new IniRealm(value));
            } else if (key.equals("oidcRealm")) {
                ShiroRealmRegistry.getInstance().addRealm(value, new OIDCRealm());
            } else if (key.startsWith("secureProfile.") && key.endsWith(".keyStore")) {
                String profile = key.substring(14, key.length() - 9);
                SecureCommunicationConfigRegistry.getInstance().addServerConfig(profile,
                        new SecureCommunicationServerConfigImpl(value, properties.getProperty(
                                "secureProfile." + profile + ".keyStorePassword", "")));
            }
        }
        DTMAdminAuthenticator.getOrCreate().setRealmName(properties.getProperty("adminRealm", ""));
    }

    /** The web server's configuration; what the file leaves out keeps the stored value. */
    private static void configure(Properties properties, WebServer current) {
        WebServerDelegate delegate = WebServerDelegate.getWebServerDelegate();
        Map<String, String> realmMap = new HashMap<>();
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith("authenticationRealm.")) {
                realmMap.put(key.substring(20), properties.getProperty(key));
            }
        }
        delegate.updateWebServerByConfigurationNotifier(
                Boolean.parseBoolean(get(properties, "enabled", delegate.isWebServerEnabled())),
                Long.parseLong(get(properties, "port", current.getListenerPort())),
                get(properties, "address", current.getListenerAddress()),
                Boolean.parseBoolean(get(properties, "relativeRedirectAllowed",
                        current.isWebRelativeRedirectAllowed())),
                Boolean.parseBoolean(get(properties, "webUIEnabled", current.getWebUIEnabled())),
                WebServer.WebFileSizeHandling.valueOf(get(properties, "fileSizeHandling",
                        current.getWebFileSizeHandling())),
                Long.parseLong(get(properties, "maximumFileSizeMegabytes",
                        current.getWebMaximumFileSizeMegabytes())),
                WebServer.WebFileCacheTimeHandling.valueOf(get(properties, "fileCacheTimeHandling",
                        current.getWebFileCacheTimeHandling())),
                Integer.parseInt(get(properties, "maximumFileCacheTimeMinutes",
                        current.getWebMaximumFileCacheTimeMinutes())),
                Long.parseLong(get(properties, "idleConnectionTimeoutMinutes",
                        current.getWebIdleConnectionTimeoutMinutes())),
                get(properties, "secureCommunicationServerProfileName",
                        current.getWebSecureCommunicationServerProfileName()),
                realmMap);
    }

    private static String get(Properties properties, String key, Object currentValue) {
        return properties.getProperty(key, String.valueOf(currentValue)).trim();
    }
}
