/*
 * Checks how services deployed from WARs are guarded. Each WAR's web.xml installs Shiro through
 * the component's environment classes and listener. Realms are registered in ShiroRealmRegistry,
 * and the administration realm is set before the node starts. A service then takes its realm from
 * the configured realm map or falls back to the administration realm, and it follows later changes
 * to the administration realm. Further tests cover an OpenID Connect realm over HTTPS, a start
 * that fails on a profile without a usable key store, and the realm-name rules of
 * getAuthenticationRealmName.
 */
package com.tibco.ep.dtm.webserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.kabira.platform.component.ComponentException;
import com.tibco.ep.dtm.enginenotifier.EngineNotifier;
import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfigImpl;
import com.tibco.ep.security.dtm.admin.DTMAdminAuthenticator;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.shiro.realm.text.IniRealm;
import org.junit.Before;
import org.junit.Test;

/**
 * Realms of deployed web services, OpenID Connect, HTTPS and administration realm changes.
 */
public class SecurityTest extends NodeTestSupport {
    private static final String GUARDED_WEB_XML = "<context-param><param-name>"
            + "shiroEnvironmentClass</param-name><param-value>" + ShiroIniWebEnvironment.class
            .getName() + "</param-value></context-param><context-param><param-name>"
            + "oidcShiroEnvironmentClass</param-name><param-value>"
            + OIDCShiroIniWebEnvironment.class.getName() + "</param-value></context-param>"
            + "<listener><listener-class>" + WebServiceEnvironmentLoaderListener.class.getName()
            + "</listener-class></listener><filter><filter-name>shiro</filter-name><filter-class>"
            + "org.apache.shiro.web.servlet.ShiroFilter</filter-class></filter><filter-mapping>"
            + "<filter-name>shiro</filter-name><url-pattern>/*</url-pattern></filter-mapping>";
    /**
     * Appended after GUARDED_WEB_XML, this context parameter turns authentication off for that one
     * service.
     */
    private static final String FLAG_OFF = "<context-param><param-name>"
            + "com.tibco.ep.dtm.webservice.authentication.enabled</param-name><param-value>false"
            + "</param-value></context-param>";

    /**
     * Runs before each test, so every test has "users" (admin/secret) and "other" (carol/pw3),
     * with "users" as the administration realm.
     */
    @Before
    public void realms() throws Exception {
        realm("users", "admin = secret");
        realm("other", "carol = pw3");
        DTMAdminAuthenticator.getOrCreate().setRealmName("users");
    }

    private void realm(String name, String users) throws Exception {
        // IniRealm reads the file's [users] section, whose lines have the form "name = password".
        File ini = folder.newFile(name + ".ini");
        Files.write(ini.toPath(), ("[users]\n" + users + "\n").getBytes(StandardCharsets.UTF_8));
        ShiroRealmRegistry.getInstance().addRealm(name, new IniRealm(ini.getPath()));
    }

    /**
     * Sends a Basic Authorization header, the base64 of "user:password"; only the status is
     * returned.
     */
    private static int status(String path, String user, String password) throws Exception {
        String credentials = Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return send("GET", path, "Authorization", "Basic " + credentials).statusCode();
    }

    /**
     * Each argument is "name|extra web.xml". The split limit of 2 keeps any later '|' inside the
     * XML, and the name serves as the WAR's file name, its page text and its artifactId.
     */
    private void startEngine(String... wars) throws Exception {
        StringBuilder classPath = new StringBuilder();
        for (String war : wars) {
            String[] nameAndXml = war.split("\\|", 2);
            classPath.append(File.pathSeparator).append(war("e/" + nameAndXml[0] + ".war",
                    nameAndXml[0], nameAndXml[0], GUARDED_WEB_XML + nameAndXml[1]).getPath());
        }
        // substring(1) drops the separator in front of the first WAR, e.g.
        // ":.../e/secure.war:.../e/open.war" becomes ".../e/secure.war:.../e/open.war" where the
        // separator is ':'.
        EngineNotifier.engineStarted("e", "ep-java-fragment", classPath.substring(1));
    }

    @Test
    public void servicesTakeTheirRealmAndFollowAdminRealmChanges() throws Exception {
        // Mapping "open" to an empty realm name leaves it with no authentication: /open/ answers
        // 200 without credentials.
        realmMap.put("open", "");
        startNode();
        // "secure" has no entry in the map, so it takes the administration realm "users";
        // "flagoff" is open through its own context parameter.
        startEngine("secure|", "open|", "flagoff|" + FLAG_OFF);
        assertEquals(200, await("/open/", 200).statusCode());
        assertEquals(200, await("/flagoff/", 200).statusCode());
        assertEquals(401, await("/secure/", 401).statusCode());
        assertEquals(401, status("/secure/", "admin", "wrong"));
        assertEquals(200, status("/secure/", "admin", "secret"));

        // Changing the administration realm must leave the actual port and the configured realm
        // map unchanged.
        int port = webServer().getActualPort();
        DTMAdminAuthenticator.getOrCreate().setRealmName("other");
        assertEquals(port, webServer().getActualPort());
        assertEquals(realmMap, webServer().getWebServiceAuthenticationRealmMap());
        assertEquals(200, await("/open/", 200).statusCode());
        // The services pick up the new realm some time after the change; once carol is accepted,
        // admin's credentials from "users" give 401.
        waitUntil(() -> status("/secure/", "carol", "pw3") == 200, 30);
        assertEquals(200, status("/secure/", "carol", "pw3"));
        assertEquals(401, status("/secure/", "admin", "secret"));
    }

    @Test
    public void openIdConnectRealmOverHttpsFiltersOnlyTheOidcCallback() throws Exception {
        File keyStore = new File(folder.getRoot(), "server.p12");
        // The running JDK's keytool writes a self-signed RSA key for localhost into a PKCS12
        // store; the shared CLIENT accepts it because it trusts every certificate.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost", "-storetype", "PKCS12", "-keystore",
                keyStore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // Naming profile "tls" in profileName makes the server listen over HTTPS, as the URL's
        // scheme shows.
        SecureCommunicationConfigRegistry.getInstance().addServerConfig("tls",
                new SecureCommunicationServerConfigImpl(keyStore.getPath(), "changeit"));
        ShiroRealmRegistry.getInstance().addRealm("sign-in", new OIDCRealm());
        profileName = "tls";
        realmMap.put("oidc", "sign-in");
        realmMap.put("orders", "sign-in");
        startNode();
        assertEquals("https", webServer().getUrl(true).substring(0, 5));
        startEngine("oidc|", "orders|");
        // Under the OpenID Connect realm, the service's page answers 200 while its /v1/callback
        // path gets 401.
        assertEquals(200, await("/oidc/", 200).statusCode());
        assertEquals(401, get("/oidc/v1/callback").statusCode());
        assertEquals(401, await("/orders/", 401).statusCode());
        // A service mapped to "sign-in" does not accept the Basic credentials that "users" holds.
        assertEquals(401, status("/orders/", "admin", "secret"));
    }

    @Test
    public void profileWithoutSslContextFailsTheStart() throws Exception {
        // The key store file does not exist, so the start is expected to throw a
        // ComponentException with SSL_CONNECTOR_SETTING_ERROR.
        SecureCommunicationConfigRegistry.getInstance().addServerConfig("broken",
                new SecureCommunicationServerConfigImpl("no-such-key-store.p12", "changeit"));
        profileName = "broken";
        try {
            // notifier is set before the exception is thrown, so the @After stopNode() still
            // terminates it.
            startNode();
            fail("started without a key store");
        } catch (ComponentException e) {
            assertEquals(WebServerMessageBundle.SSL_CONNECTOR_SETTING_ERROR, e.getMessage());
        }
    }

    /**
     * As the assertions show: with the flag unset, a mapped service takes its realm, an unmapped
     * one takes the administration realm, and a null mapping gives "". With the flag on, a null
     * mapping falls back to the administration realm and a mapped one keeps its realm. With the
     * flag off, a mapped service and an unmapped one both give "".
     */
    @Test
    public void realmNameRules() {
        WebServiceEnvironmentLoaderListener listener = new WebServiceEnvironmentLoaderListener();
        Map<String, String> map = new HashMap<>();
        map.put("mapped", "ldap");
        map.put("none", null);
        Optional<Boolean> unset = Optional.empty();
        Optional<Boolean> on = Optional.of(true);
        Optional<Boolean> off = Optional.of(false);
        assertEquals("ldap", listener.getAuthenticationRealmName(map, "mapped", "admin", unset));
        assertEquals("admin", listener.getAuthenticationRealmName(map, "unmapped", "admin", unset));
        assertEquals("", listener.getAuthenticationRealmName(map, "none", "admin", unset));
        assertEquals("admin", listener.getAuthenticationRealmName(map, "none", "admin", on));
        assertEquals("ldap", listener.getAuthenticationRealmName(map, "mapped", "admin", on));
        assertEquals("", listener.getAuthenticationRealmName(map, "mapped", "admin", off));
        assertEquals("", listener.getAuthenticationRealmName(map, "unmapped", "admin", off));
    }
}
