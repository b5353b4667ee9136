/*
 * Holds the captcha parameter sent with a request and the value CaptchaUtil keeps in its session,
 * and compares them.
 */
package com.el.core.security.auth;

import com.el.core.security.CaptchaUtil;

import javax.servlet.http.HttpServletRequest;

public class FormCaptcha {
    private static final String P_CAPTCHA = "captcha";

    private final String captcha;
    private final String captchaInSession;

    public FormCaptcha(HttpServletRequest request) {
        captcha = request.getParameter(P_CAPTCHA);
        // getSession() creates a session if the request has none.
        captchaInSession = CaptchaUtil.captchaOf(request.getSession());
    }

    public boolean check(boolean caseSensitive){
        // False when either value is missing; "aB3x" against "AB3X" matches only when
        // caseSensitive is false.
        return captcha != null && captchaInSession != null &&
                (caseSensitive ?
                        captcha.equals(captchaInSession) :
                        captcha.equalsIgnoreCase(captchaInSession));
    }

    @Override
    public String toString() {
        // Both values appear in the text, including the one taken from the session.
        return "FormCaptcha(" +
                "captcha=" + captcha +
                ", captchaInSession=" + captchaInSession +
                ')';
    }
}
