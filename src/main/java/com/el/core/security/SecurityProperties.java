/*
 * Binds the security.* settings: the XSRF check, the allowed CORS origin, captcha checking on form
 * realms, and the obscure flag used when reporting login failures.
 */
package com.el.core.security;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("security")
public class SecurityProperties {

    private boolean xsrf;
    /**
     * Allowed CORS origin; the CORS filter is created only when security.cors is set.
     */
    private String cors;
    private boolean captcha;
    /**
     * Passed to AuthOpException.getResult when a login fails.
     */
    private boolean obscure;

    public boolean xsrfEnabled() {
        return xsrf;
    }

    public String allowedOrigin() {
        return cors;
    }

    public boolean captchaEnabled() {
        return captcha;
    }

    public void setXsrf(boolean xsrf) {
        this.xsrf = xsrf;
    }

    public void setCors(String cors) {
        this.cors = cors;
    }

    public void setCaptcha(boolean captcha) {
        this.captcha = captcha;
    }

    public void setObscure(boolean obscure) {
        this.obscure = obscure;
    }

    @Override
    public String toString() {
        return "SecurityProperties(xsrf=" + xsrf + ", cors=" + cors + ", captcha=" + captcha + ", obscure=" + isObscure() + ")";
    }

    public boolean isObscure() {
        return obscure;
    }
}
