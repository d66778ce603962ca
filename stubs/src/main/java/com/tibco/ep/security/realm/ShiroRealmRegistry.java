// Stand-in for the node's registry of Shiro realms, filled by Node from its properties. Shiro's
// own classes do the work: the node's realms are Shiro realms, and each is guarded by HTTP Basic
// authentication.
package com.tibco.ep.security.realm;

import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.realm.oidc.OIDCRealm;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;

/** The node's authentication realms, by name. */
public final class ShiroRealmRegistry {
    private static final ShiroRealmRegistry INSTANCE = new ShiroRealmRegistry();
    private final Map<String, AuthorizingRealm> realms = new ConcurrentHashMap<>();

    private ShiroRealmRegistry() {
    }

    /** @return The node's registry */
    public static ShiroRealmRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @param name The realm's name
     * @param realm The realm, such as an IniRealm of a file's users
     */
    public void addRealm(String name, AuthorizingRealm realm) {
        realm.setName(name);
        realms.put(name, realm);
    }

    /**
     * @param name The realm's name
     * @return The realm, or null when there is none of that name
     */
    public AuthorizingRealm getRealm(String name) {
        return realms.get(name);
    }

    /**
     * @param name The realm's name
     * @param serverConfig The profile for the filter's own connections; the stand-in's filter
     *        makes none
     * @return A new filter that asks for the realm's credentials, or null for an unknown realm
     */
    public PathMatchingFilter getFilterForRealm(String name,
            SecureCommunicationServerConfig serverConfig) {
        if (!realms.containsKey(name)) {
            return null;
        }
        BasicHttpAuthenticationFilter filter = new BasicHttpAuthenticationFilter();
        filter.setApplicationName(name);
        return filter;
    }

    /** @return The name of the OpenID Connect realm, if there is one */
    public Optional<String> getOIDCRealmName() {
        return realms.values().stream().filter(realm -> realm instanceof OIDCRealm)
                .map(AuthorizingRealm::getName).findFirst();
    }
}
