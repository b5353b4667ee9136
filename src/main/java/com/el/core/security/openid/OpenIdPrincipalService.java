/*
 * Principal service whose id comes from the current principal, which falls back to the daemon
 * principal when the subject has none.
 */
package com.el.core.security.openid;

import com.el.core.security.rbac.RbacPrincipalService;

import java.io.Serializable;

/**
 * <b>注意：最好要显式定义泛型参数</b>
 * <p>eg.{@code public class UserPrincipalService implements OpenIdPrincipalService<Long, UserPrincipal>}
 */
public interface OpenIdPrincipalService<U extends Serializable, P extends OpenIdPrincipal<U>> extends
    RbacPrincipalService<U, P> {

  @Override
  default U getId() {
    return getPrincipal().getId();
  }
}
