/*
 * Principal that carries its own authorization info. Role checks are exact lookups in getRoles().
 */
package com.el.core.security.rbac;

import java.security.Principal;

import org.apache.shiro.authz.AuthorizationInfo;

/**
 * 待获取角色{@link #getRoles()}及权限{@link #getObjectPermissions()}信息的<i>subject</i>.
 */
public interface RbacPrincipal extends Principal, AuthorizationInfo {

  default boolean hasRole(String role) {
    return getRoles().contains(role);
  }

}
