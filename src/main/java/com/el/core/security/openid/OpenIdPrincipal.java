/*
 * Principal with an id of type U and an optionally bound open id. The name is the id's string
 * form, so a null id gives the name "null".
 */
package com.el.core.security.openid;

import com.el.core.DevError;
import com.el.core.security.rbac.RbacPrincipal;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import org.springframework.util.StringUtils;

/**
 * OpenId客户端{@link java.security.Principal}.
 */
public abstract class OpenIdPrincipal<U extends Serializable> implements RbacPrincipal {
  /**
   * Jackson neither writes nor reads this field.
   */
  @JsonIgnore
  private String openId;

  public abstract U getId();

  @Override
  public String getName() {
    return String.valueOf(getId());
  }

  public String getOpenId() {
    return openId;
  }

  public void bindOpenId(String openId) {
    // A null or blank open id is rejected, so a bound value always has text. Only unbindOpenId
    // clears it.
    if (!StringUtils.hasText(openId)) {
      throw DevError.unexpected("[EL-CORE] OPEN-ID can not be EMPTY.");
    }
    this.openId = openId;
  }

  public void unbindOpenId() {
    this.openId = null;
  }

}
