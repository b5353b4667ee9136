package com.el.core.security.auth;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.subject.Subject;

public interface AuthListener {

    /**
     * When a authentication succeeds, the auth server has saved principal and roles, permissions, etc. to subject
     * @param token auth token
     * @param subject auth subject with permissions
     */
    void onSuccessfulLogin(AuthToken token, Subject subject);

    /**
     * Unlike the success callback, this receives the exception instead of a subject.
     */
    void onFailedLogin(AuthToken token, AuthenticationException ae);
}
