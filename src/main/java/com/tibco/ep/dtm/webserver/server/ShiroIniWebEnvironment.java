package com.tibco.ep.dtm.webserver.server;

import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;
import com.tibco.ep.security.comm.SecureCommunicationServerConfigImpl;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.text.MessageFormat;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.web.env.IniWebEnvironment;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.filter.authc.AnonymousFilter;
import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.FilterChainResolver;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class configures Shiro for a web service with a single realm, or with the anonymous
 * filter ("anon") when no realm name is given. The filter of the web service is applied to all
 * paths ("/**").
 */
public class ShiroIniWebEnvironment extends IniWebEnvironment {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(ShiroIniWebEnvironment.class);
    // This is the name of the Shiro Anonymous filter.
    private static final String ANONYMOUS_FILTER_NAME = "anon";
    // Store which realm name will be used in the case of one authentication, e.g. "tibuser".
    private final String webServiceRealmName;
    private final PathMatchingFilter webServiceAuthenticationFilter;
    private final String webServiceName;

    public ShiroIniWebEnvironment(String webServiceName, String webServiceRealmName,
            SecureCommunicationServerConfigImpl secureCommunicationServerConfig) {
        this.webServiceName = webServiceName;
        // The realm name must not be null. An empty name selects the anonymous filter, and "anon"
        // is then used as its filter chain name.
        if (!webServiceRealmName.isEmpty()) {
            this.webServiceAuthenticationFilter = ShiroRealmRegistry.getInstance()
                    .getFilterForRealm(webServiceRealmName, secureCommunicationServerConfig);
            this.webServiceRealmName = webServiceRealmName;
        } else {
            this.webServiceAuthenticationFilter = new AnonymousFilter();
            this.webServiceRealmName = ANONYMOUS_FILTER_NAME;
        }

        // Checked only when assertions are enabled.
        assert (this.webServiceAuthenticationFilter != null) : "Can not get AuthenticationFilter"
                + " for webservice " + webServiceName;

        LOGGER.debug("Added filter {} for web service: {}",
                webServiceAuthenticationFilter.getClass(), webServiceName);
    }

    /**
     * Same as the other constructor, but without a secure communication configuration.
     */
    public ShiroIniWebEnvironment(String webServiceName, String webServiceRealmName) {
        this.webServiceName = webServiceName;
        if (!webServiceRealmName.isEmpty()) {
            this.webServiceAuthenticationFilter = ShiroRealmRegistry.getInstance()
                    .getFilterForRealm(webServiceRealmName, null);
            this.webServiceRealmName = webServiceRealmName;
        } else {
            this.webServiceAuthenticationFilter = new AnonymousFilter();
            this.webServiceRealmName = ANONYMOUS_FILTER_NAME;
        }

        assert (this.webServiceAuthenticationFilter != null) : "Can not get AuthenticationFilter"
                + " for webservice " + webServiceName;

        LOGGER.debug("Added filter {} for web service: {}",
                webServiceAuthenticationFilter.getClass(), webServiceName);
    }

    @Override
    public void init() {
        configure();
    }

    @Override
    protected void configure() {
        // Discards objects from any earlier configuration so repeated calls start fresh.
        this.objects.clear();

        // create WebSecurityManager
        DefaultWebSecurityManager webSecurityManager = new DefaultWebSecurityManager();
        // The realm is set on the security manager before the security manager is installed.
        configureWARWithOneAuthenticationFilter(webSecurityManager);
        setSecurityManager(webSecurityManager);

        // create filter
        setFilterChainResolver(createFilterChainResolver());

        LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEB_SERVICE_STARTED_INFO,
                webServiceName, webServiceRealmName));
    }

    /**
     * This method is used to create the filter chain resolver which applies the filter of the
     * web service to all paths.
     *
     * @return {@link PathMatchingFilterChainResolver}.
     */
    @Override
    protected FilterChainResolver createFilterChainResolver() {
        final PathMatchingFilterChainResolver filterChainResolver =
                new PathMatchingFilterChainResolver();
        final DefaultFilterChainManager filterChainManager = new DefaultFilterChainManager();
        filterChainManager.addFilter(webServiceRealmName, webServiceAuthenticationFilter);
        // Every path of the web service goes through the one filter, registered under the realm
        // name or "anon".
        filterChainManager.addToChain("/**", webServiceRealmName);
        filterChainResolver.setFilterChainManager(filterChainManager);
        return filterChainResolver;
    }

    /**
     * When the web service is configured with a realm, we set the realm and the authorizer of
     * webSecurityManager. Nothing is set for the anonymous filter.
     *
     * @param webSecurityManager The {@link DefaultWebSecurityManager}.
     */
    private void configureWARWithOneAuthenticationFilter(
            DefaultWebSecurityManager webSecurityManager) {
        // The realm name doubles as the anonymous marker, so a realm actually named "anon" also
        // gets no realm or authorizer here.
        if (!this.webServiceRealmName.equals(ANONYMOUS_FILTER_NAME)) {
            AuthorizingRealm realm = ShiroRealmRegistry.getInstance().getRealm(webServiceRealmName);

            webSecurityManager.setRealm(realm);
            // The same realm both authenticates and authorizes.
            webSecurityManager.setAuthorizer(realm);
        }
        LOGGER.debug(MessageFormat.format(WebServerMessageBundle.WEB_SERVICE_REALM_INFO,
                this.webServiceRealmName, webServiceName));
    }
}
