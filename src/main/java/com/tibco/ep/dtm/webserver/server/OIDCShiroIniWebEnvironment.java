package com.tibco.ep.dtm.webserver.server;

import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationServerConfigImpl;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;

import org.apache.shiro.web.env.IniWebEnvironment;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.FilterChainResolver;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.apache.shiro.web.session.mgt.DefaultWebSessionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class configures Shiro for web services protected by the OpenID Connect realm.
 * In the "oidc" web service only the "/callback" path is filtered, using the path pattern
 * notation ('v?'); in other web services all paths are filtered.
 * The session manager is shared between all instances.
 */
public class OIDCShiroIniWebEnvironment extends IniWebEnvironment {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(OIDCShiroIniWebEnvironment.class);
    private final String webServiceName;
    private PathMatchingFilter authenticationFilter;
    /**
     * One session manager shared by all instances, so a session created in one web service is
     * valid in the others.
     */
    private static final DefaultWebSessionManager WEB_SESSION_MANAGER =
            new DefaultWebSessionManager();
    /**
     * Static: every instance must use the same realm. The first constructor sets it, and later
     * ones assert a match until resetStaticFields clears it.
     */
    private static String oidcRealmName;

    public OIDCShiroIniWebEnvironment(String webServiceName,
            String oidcRealmName) {
        this.webServiceName = webServiceName;
        if (OIDCShiroIniWebEnvironment.oidcRealmName == null) {
            OIDCShiroIniWebEnvironment.oidcRealmName = oidcRealmName;
        } else {
            assert oidcRealmName.equals(OIDCShiroIniWebEnvironment.oidcRealmName) : String
                    .format("Expected OpenID Connect realm name: %s, but got %s",
                            OIDCShiroIniWebEnvironment.oidcRealmName, oidcRealmName);
        }
        // The field is always null in a new instance, so each instance gets its own filter from
        // the registry.
        if (authenticationFilter == null) {
            authenticationFilter = ShiroRealmRegistry.getInstance().getFilterForRealm(oidcRealmName, null);
        }

    }

    public OIDCShiroIniWebEnvironment(String webServiceName, String oidcRealmName,
            SecureCommunicationServerConfigImpl secureCommunicationServerConfig) {
        this.webServiceName = webServiceName;
        if (OIDCShiroIniWebEnvironment.oidcRealmName == null) {
            OIDCShiroIniWebEnvironment.oidcRealmName = oidcRealmName;
        } else {
            assert oidcRealmName.equals(OIDCShiroIniWebEnvironment.oidcRealmName) : String
                    .format("Expected OIDC realm name: %s, but got %s",
                            OIDCShiroIniWebEnvironment.oidcRealmName, oidcRealmName);
        }
        // As in the other constructor, but the filter is built with the given secure communication
        // configuration.
        if (authenticationFilter == null) {
            authenticationFilter = ShiroRealmRegistry.getInstance().getFilterForRealm(oidcRealmName,
                    secureCommunicationServerConfig);
        }

    }

    public void init() {
        configure();
    }

    @Override
    protected void configure() {
        // Discards objects from any earlier configuration so repeated calls start fresh.
        this.objects.clear();

        // create WebSecurityManager
        DefaultWebSecurityManager webSecurityManager = new DefaultWebSecurityManager();
        webSecurityManager.setRealm(ShiroRealmRegistry.getInstance().getRealm(oidcRealmName));
        // set session Manager so that session can be shared between web services
        webSecurityManager.setSessionManager(WEB_SESSION_MANAGER);
        // The session cookie path is "/" so the browser sends it to every web service on this
        // server.
        WEB_SESSION_MANAGER.getSessionIdCookie().setPath("/");
        setSecurityManager(webSecurityManager);

        // create filter
        setFilterChainResolver(createFilterChainResolver());

        LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEB_SERVICE_STARTED_INFO,
                webServiceName, oidcRealmName));
    }

    /**
     * This method is used to create the filter chain resolver for the OpenID Connect realm
     * filter. In the case of "oidc" the filter is applied to the <i>/callback</i> path only.
     * In other web services the filter is applied to all paths.
     *
     * @return {@link PathMatchingFilterChainResolver}.
     */
    @Override
    protected FilterChainResolver createFilterChainResolver() {
        PathMatchingFilterChainResolver filterChainResolver = new PathMatchingFilterChainResolver();
        DefaultFilterChainManager filterChainManager = new DefaultFilterChainManager();
        filterChainManager.addFilter(oidcRealmName, authenticationFilter);
        // In the "oidc" service only the callback is filtered. "v?" matches one character in
        // Shiro's Ant-style paths, e.g. "/v1/callback".
        if (webServiceName.equals("oidc")) {
            filterChainManager.addToChain(String.format("/%s/%s", "v?", "callback"),
                    oidcRealmName);
        } else {
            filterChainManager.addToChain("/**", oidcRealmName);
        }
        filterChainResolver.setFilterChainManager(filterChainManager);
        return filterChainResolver;
    }

    /**
     * Clears the shared realm name so a different realm can be used next, and destroys the shared
     * session manager.
     */
    static void resetStaticFields() {
        oidcRealmName = null;
        WEB_SESSION_MANAGER.destroy();
    }
}
