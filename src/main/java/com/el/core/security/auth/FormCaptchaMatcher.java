/*
 * Captcha comparison defaults that are case-insensitive unless caseSensitive is overridden.
 */
package com.el.core.security.auth;

import javax.servlet.http.HttpServletRequest;

public interface FormCaptchaMatcher {
    default boolean caseSensitive(){
        return false;
    }

    default boolean matches(FormCaptcha captcha){
        return captcha.check(caseSensitive());
    }

    default boolean matches(HttpServletRequest request){
        // Each call reads both values from the request afresh.
        return matches(new FormCaptcha(request));
    }
}
