/*
 * Holds one login form's input read from a single request. parse fills the username, the password
 * and a captcha object built from the same request. ready is true only when both username and
 * password have non-blank text. toString leaves the password out, and the captcha is transient, so
 * it is not serialized with the token.
 */
package com.el.core.security.auth;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/**
 * Token of a login form: parameters {@code username}, {@code password} and {@code captcha}.
 */
public class FormToken implements AuthToken {
    private static final String P_USERNAME = "username";
    private static final String P_PASSWORD = "password";

    private String username;
    private String password;
    private transient FormCaptcha captcha;

    @Override
    public void parse(HttpServletRequest request) {
        username = request.getParameter(P_USERNAME);
        password = request.getParameter(P_PASSWORD);
        captcha = new FormCaptcha(request);
    }

    @Override
    public boolean ready() {
        return StringUtils.hasText(username) && StringUtils.hasText(password);
    }

    @Override
    public Object getPrincipal() {
        return username;
    }

    @Override
    public Object getCredentials() {
        return password;
    }

    public FormCaptcha getCaptcha() {
        return captcha;
    }

    @Override
    public String toString() {
        return "FormToken(username=" + username + ", captcha=" + captcha + ")";
    }
}
