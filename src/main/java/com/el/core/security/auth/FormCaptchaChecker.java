/*
 * Token check for AuthRealm.setTokenCheck that throws an NG_CAPTCHA AuthOpException on mismatch
 * and otherwise returns the same token.
 */
package com.el.core.security.auth;

import java.util.function.UnaryOperator;

public class FormCaptchaChecker implements UnaryOperator<AuthToken>, FormCaptchaMatcher {
    @Override
    public AuthToken apply(AuthToken token) {
        // Throws ClassCastException for any token that is not a FormToken.
        FormToken formToken = (FormToken) token;
        if(!matches(formToken.getCaptcha())){
            throw AuthOpException.of(AuthOp.NG_CAPTCHA);
        }

        return token;
    }
}
