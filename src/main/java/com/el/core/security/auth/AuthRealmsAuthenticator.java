/*
 * Authenticates a token with a realm that supports it, then has that same realm initialise
 * authorization before the info is returned. Logout is passed to every realm.
 */
package com.el.core.security.auth;

import java.util.Collection;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authc.AbstractAuthenticator;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * 使用任意一个支持该Token的Realm进行身份验证。
 *
 */
@Slf4j
public class AuthRealmsAuthenticator extends AbstractAuthenticator {
    private final Collection<AuthRealm> realms;
    AuthRealmsAuthenticator(Collection<AuthRealm> realms) {
        this.realms = realms;
    }

    @Override
    protected AuthenticationInfo doAuthenticate(AuthenticationToken token) throws AuthenticationException {
        return realms.stream()
                .filter(r -> r.supports(token))
                .findAny()
                .map(r -> {
                    // A failure here propagates, so onSuccessfulAuthenticated runs only for
                    // accounts that were found and passed.
                    AuthenticationInfo info = r.getAuthenticationInfo(token);
                    //没有报错说明身份验证通过了，但权限还没有加载进来
                    r.onSuccessfulAuthenticated(token, info);
                    return info;
                })
                .orElse(null);
    }

    @Override
    public void onLogout(PrincipalCollection principals) {
        super.onLogout(principals);
        // Every realm is told, not only the one that authenticated these principals.
        realms.forEach(r -> r.onLogout(principals));
    }
}
