/*
 * Shiro authentication info whose primary principal is an RbacPrincipal and whose credentials are
 * a String, plus a separately supplied salt string.
 */
package com.el.core.security.auth;

import com.el.core.security.rbac.RbacPrincipal;

import org.apache.shiro.authc.AuthenticationInfo;

public interface AuthAccount extends AuthenticationInfo {

    default RbacPrincipal getPrimaryPrincipal(){
        return (RbacPrincipal) getPrincipals().getPrimaryPrincipal();
    }

    default String getCredentialsText(){
        return (String)getCredentials();
    }

    String getCredentialsSalt();
}
