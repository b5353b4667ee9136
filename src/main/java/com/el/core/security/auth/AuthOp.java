package com.el.core.security.auth;

import com.el.core.web.OpResult;

/**
 * Results of authentication.
 */
public enum AuthOp implements OpResult {
    /** no token recognized */
    NG_UNSUPPORTED,
    /** unknown principal */
    NG_PRINCIPAL,
    /** wrong credential */
    NG_CREDENTIAL,
    /** unknown principal or wrong credential, obscured */
    NG_ACCOUNT,
    /** wrong captcha */
    NG_CAPTCHA
}
