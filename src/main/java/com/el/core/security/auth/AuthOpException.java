/*
 * Authentication failure that carries an OpResult, whose text becomes the exception message.
 */
package com.el.core.security.auth;

import com.el.core.web.OpResult;

import lombok.ToString;

import org.apache.shiro.authc.AuthenticationException;

@ToString
public class AuthOpException extends AuthenticationException {
    private final OpResult result;

    @Override
    public String getMessage() {
        return result.toString();
    }

    /**
     * With obscure true, NG_PRINCIPAL and NG_CREDENTIAL both become NG_ACCOUNT, so callers cannot
     * tell which one failed; every other result is returned as is.
     */
    public OpResult getResult(boolean obscure){
        if(obscure && (result == AuthOp.NG_PRINCIPAL || result == AuthOp.NG_CREDENTIAL) )
            return AuthOp.NG_ACCOUNT;
        else
            return result;
    }

    private AuthOpException(OpResult result) {
        this.result = result;
    }

    public static AuthOpException of(OpResult result) {
        return new AuthOpException(result);
    }
}
