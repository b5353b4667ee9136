/*
 * Contract for reaching the current RbacPrincipal and a user id of type U.
 */
package com.el.core.security.rbac;

import java.io.Serializable;
import java.util.Optional;

import org.apache.shiro.SecurityUtils;

/**
 * 获取当前{@link RbacPrincipal}：优先取当前<i>subject</i>的<i>principal</i>，
 * 不存在时取{@link #getDaemonPrincipal()}.
 *
 * @see RbacPrincipal
 */
public interface RbacPrincipalService<U extends Serializable, P extends RbacPrincipal> {

  default P getPrincipal() {
    // The cast is checked only against RbacPrincipal, the erased bound of P.
    P principal = (P) SecurityUtils.getSubject().getPrincipal();
    // orElse evaluates getDaemonPrincipal on every call, even when a subject principal exists.
    return Optional.ofNullable(principal).orElse(getDaemonPrincipal());
  }

  /**
   * 当前<i>subject</i>没有<em>principal</em>时使用的<em>principal</em>.
   */
  P getDaemonPrincipal();

  /**
   * 用户Id.
   */
  U getId();

}
