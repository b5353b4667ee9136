/*
 * AuthRealm restricted at construction to FormToken subclasses.
 */
package com.el.core.security.auth;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class FormRealm extends AuthRealm{
    protected FormRealm(Class<? extends FormToken> tokenClass) {
        super(tokenClass);
    }

}
