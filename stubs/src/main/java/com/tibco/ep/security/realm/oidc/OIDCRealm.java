// Stand-in for the node's OpenID Connect realm. The sign-in service that it asks is not part of
// this project, so the stand-in knows no one: every sign-in is refused.
package com.tibco.ep.security.realm.oidc;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/** A realm whose users sign in with an OpenID Connect provider. */
public class OIDCRealm extends AuthorizingRealm {

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) {
        return null;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        return null;
    }
}
