/*
 * Shiro web security manager wired to an AuthRealmsAuthenticator over the given realms and an
 * RbacAuthorizer built from the permission resolver. It accepts only AuthToken tokens. After each
 * login attempt, it passes the outcome to every registered listener. The two create methods can be
 * overridden to substitute other authenticator or authorizer instances.
 */
package com.el.core.security.auth;

import com.el.core.DevError;
import com.el.core.security.rbac.RbacAuthorizer;

import java.util.Collection;
import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.permission.PermissionResolver;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.mgt.DefaultWebSecurityManager;

@Slf4j
public class AuthRealmsSecurityManager extends DefaultWebSecurityManager {

    private final Collection<AuthListener> listeners;

    public AuthRealmsSecurityManager(Collection<AuthRealm> realms, PermissionResolver permissionResolver, Collection<AuthListener> listeners) {
        // The authenticator keeps its own reference to the realms collection it was given here.
        setAuthenticator(createAuthenticator(realms));
        setAuthorizer(createAuthorizer(permissionResolver));
        // The manager gets an unmodifiable view, so it cannot change the collection, though the
        // caller still can.
        setRealms(Collections.unmodifiableCollection(realms));
        // Listeners are stored as passed and notified in that collection's iteration order.
        this.listeners = listeners;
    }

    protected AuthRealmsAuthenticator createAuthenticator(Collection<AuthRealm> realms) {
        return new AuthRealmsAuthenticator(realms);
    }

    protected RbacAuthorizer createAuthorizer(PermissionResolver permissionResolver) {
        return new RbacAuthorizer(permissionResolver);
    }

    @Override
    public AuthenticationInfo authenticate(AuthenticationToken token) throws AuthenticationException {
        // Checking here guarantees that the casts to AuthToken in the login callbacks below hold.
        if (token instanceof AuthToken) {
            return super.authenticate(token);
        } else
            throw DevError.unexpected("[CORE-AUTH] All tokens MUST extend `AuthToken`");
    }

    @Override
    protected void onSuccessfulLogin(AuthenticationToken token, AuthenticationInfo info, Subject subject) {
        // Called after the subject has been built with the principal, so listeners can read it;
        // the AuthenticationInfo is not passed on.
        listeners.forEach(listener -> listener.onSuccessfulLogin((AuthToken) token, subject));
    }

    @Override
    protected void onFailedLogin(AuthenticationToken token, AuthenticationException ae, Subject subject) {
        // Listeners get the token and the exception, which may be an AuthOpException carrying an
        // OpResult; the subject is not passed.
        listeners.forEach(listener -> listener.onFailedLogin((AuthToken) token, ae));
    }
}
