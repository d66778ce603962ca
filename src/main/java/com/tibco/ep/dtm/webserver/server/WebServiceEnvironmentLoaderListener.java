package com.tibco.ep.dtm.webserver.server;

import com.tibco.ep.dtm.webserver.delegate.WebServerMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationConfigRegistry;
import com.tibco.ep.security.comm.SecureCommunicationServerConfigImpl;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import javax.servlet.ServletContext;

import org.apache.shiro.util.ClassUtils;
import org.apache.shiro.util.UnknownClassException;
import org.apache.shiro.web.env.EnvironmentLoaderListener;
import org.apache.shiro.web.env.WebEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Custom environment loader for web services The environment loader can load either OIDC realm or standard auth realm provided by shiro
 *
 */
public class WebServiceEnvironmentLoaderListener extends EnvironmentLoaderListener
{

    private static final Logger LOGGER = LoggerFactory.getLogger(WebServiceEnvironmentLoaderListener.class);

    /**
     * for this implementation always return a new instance of the configured environment class
     *
     * @param servletContext
     *            the servlet context.
     *
     * @return a new {@link WebEnvironment} instance.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected WebEnvironment determineWebEnvironment(final ServletContext servletContext)
    {
        // This map must be present, because getAuthenticationRealmName calls containsKey on it
        // without a null check.
        Map<String, String> webServiceAuthenticationRealmMap = (Map<String, String>) servletContext.getAttribute("web-service-authentication-realm-map");
        Optional<SecureCommunicationServerConfigImpl> serverConfig = getSecureCommunicationServerConfig(servletContext);

        // Every slash is removed, so "/orders" becomes "orders" and "/a/b" becomes "ab". The
        // result is the key looked up in the realm map.
        String webServiceName = servletContext.getContextPath().replace("/", "");
        String defaultWebServiceRealmName = (String)servletContext.getAttribute("web-service-default-authentication-realm-name");
        assert !defaultWebServiceRealmName.isEmpty() : "default web service authentication realm name is not found";

        // check if feature flag is set for authentication
        final Optional<Boolean> isAuthenticationEnabled = getAuthenticationEnabledConfiguration(servletContext);

        // get realm name either default or the one specific to web service
        String webServiceRealmName = getAuthenticationRealmName(webServiceAuthenticationRealmMap, webServiceName, defaultWebServiceRealmName, isAuthenticationEnabled);

        // Get the realm for web service name
        boolean isOIDCRealm = !webServiceRealmName.isEmpty()
            && ShiroRealmRegistry.getInstance().getRealm(webServiceRealmName) instanceof OIDCRealm;

        // Point to the right environment class. Standard or OIDC
        Class<? extends WebEnvironment> webEnvironmentClass = webEnvironmentClassFromServletContext(servletContext, isOIDCRealm);
        assert webEnvironmentClass != null : servletContext;

        if (serverConfig.isPresent())
        {
            // With a secure config, the environment class needs a constructor taking the service
            // name, the realm name and that config. Without one, the two-argument constructor
            // below is used instead.
            return (WebEnvironment) ClassUtils.newInstance(webEnvironmentClass, webServiceName, webServiceRealmName, serverConfig.get());
        }

        return (WebEnvironment) ClassUtils.newInstance(webEnvironmentClass, webServiceName, webServiceRealmName);
    }


    /**
     * Lookup and return the environment class, OIDC or standard depending on the realm
     *
     * @param servletContext
     * @param isOIDCRealm
     * @return the environment class
     */
    @SuppressWarnings("unchecked")
    private Class<? extends WebEnvironment> webEnvironmentClassFromServletContext(final ServletContext servletContext, boolean isOIDCRealm)
    {
        String className;
        if (isOIDCRealm)
        {
            className = servletContext.getInitParameter("oidcShiroEnvironmentClass");
        }
        else
        {
            className = servletContext.getInitParameter("shiroEnvironmentClass");
        }
        try
        {
            return (Class<? extends WebEnvironment>) ClassUtils.forName(className);
        }
        catch (UnknownClassException ex)
        {
            // A missing or unloadable environment class name in the init parameters stops startup
            // here as an AssertionError.
            throw new AssertionError(ex.getMessage());
        }
    }


    private Optional<SecureCommunicationServerConfigImpl> getSecureCommunicationServerConfig(final ServletContext servletContext)
    {
        // An absent attribute means no secure communication. A registry lookup that returns null
        // also gives empty.
        if (servletContext.getAttribute("web-secure-communication-server-configuration") == null)
        {
            return Optional.empty();
        }
        try
        {
            return Optional.ofNullable((SecureCommunicationServerConfigImpl)SecureCommunicationConfigRegistry.getInstance()
                .getServerConfig((String)servletContext.getAttribute("web-secure-communication-server-configuration")));
        }
        catch (SecurityRuntimeException e)
        {
            throw new IllegalStateException("should not happen", e);
        }
    }

    /**
     * "" means no realm, and therefore never OIDC. If the flag is unset, the result is the map
     * entry, or the default for a missing key, or "" for a null entry. If the flag is true, a null
     * entry also falls back to the default. If the flag is false, the result is always "". Example
     * with map {orders=null} and default "ldap": unset gives "", true gives "ldap".
     */
    String getAuthenticationRealmName(final Map<String, String> webServiceAuthenticationRealmMap, final String webServiceName, String defaultWebServiceRealmName,
        final Optional<Boolean> isAuthenticationEnabled)
    {
        Optional<String> webServiceRealmName;

        if (!webServiceAuthenticationRealmMap.containsKey(webServiceName))
        {
            webServiceRealmName = Optional.of(defaultWebServiceRealmName);
        }
        else
        {
            // A key present with a null value gives empty here, which differs from a missing key,
            // which took the default above.
            webServiceRealmName = Optional.ofNullable(webServiceAuthenticationRealmMap.get(webServiceName));
        }

        if (!isAuthenticationEnabled.isPresent())
        {
            // authentication flag is unknown so return the web service realm name either "" or specific to webservice
            return webServiceRealmName.orElse("");
        }

        if (isAuthenticationEnabled.get())
        {
            LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEB_SERVICE_AUTHENTICATION_INFO, "com.tibco.ep.dtm.webservice.authentication.enabled", "true"));
            // authentication flag is true, so return the webservice specific or default webservice realm name
            return webServiceRealmName.orElse(defaultWebServiceRealmName);
        }

        LOGGER.info(MessageFormat.format(WebServerMessageBundle.WEB_SERVICE_AUTHENTICATION_INFO, "com.tibco.ep.dtm.webservice.authentication.enabled", "false"));
        // authentication flag is false, so it doesn't matter if web service specific realm name is set, we return ""
        return "";
    }


    /**
     * Get the value for feature flag if any is specified as an init parameter
     *
     * @param servletContext
     * @return the flag value, empty if not set
     */
    private Optional<Boolean> getAuthenticationEnabledConfiguration(final ServletContext servletContext)
    {
        if (servletContext.getInitParameter("com.tibco.ep.dtm.webservice.authentication.enabled") == null)
        {
            return Optional.empty();
        }

        // Boolean.valueOf gives true only for "true" in any letter case. Values such as "yes" or
        // "1" give false, which turns authentication off.
        return Optional.of(Boolean.valueOf(servletContext.getInitParameter("com.tibco.ep.dtm.webservice.authentication.enabled")));
    }

}
