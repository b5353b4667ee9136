package com.el.core.security.auth;

import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.authc.AuthenticationToken;

/**
 * Implementations need a public no-arg constructor, because AuthRealm.recognizeToken creates them
 * reflectively.
 */
public interface AuthToken extends AuthenticationToken {
    /**
     * Parse request
     */
    void parse(HttpServletRequest request);

    /**
     * If ready for processing. {@link AuthToken#parse(HttpServletRequest)} MUST have been called.
     */
    boolean ready();
}
