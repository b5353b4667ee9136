/*
 * Permission made of a resource code and an action code, where action "*" means full control over
 * the resource.
 */
package com.el.core.security.rbac;

import java.util.Objects;

import org.apache.shiro.authz.Permission;

public interface RbacPermission extends Permission {

  /**
   * 全控.
   */
  String ACT_FULL_CTL = "*";

  String getResCode();

  default String getActCode() {
    return ACT_FULL_CTL;
  }

  default boolean isFullControl() {
    return ACT_FULL_CTL.equals(getActCode());
  }

  default boolean implies(Permission p) {
    RbacPermission perm = (RbacPermission) p;
    // Resource codes must match exactly, and then "*" covers any action. For example,
    // ("order","*") implies ("order","read"), but the reverse does not hold.
    return getResCode().equals(perm.getResCode()) && (isFullControl()
        || Objects.equals(getActCode(), perm.getActCode()));
  }
}
