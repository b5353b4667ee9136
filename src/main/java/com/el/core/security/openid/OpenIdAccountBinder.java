/*
 * Contract for linking an open id to a principal's account, and for removing that link.
 */
package com.el.core.security.openid;

/**
 * OpenId帐号绑定或解绑.
 */
public interface OpenIdAccountBinder {

  void bindOpenIdToPrincipal(String openId, OpenIdPrincipal openIdPrincipal);

  void unbindOpenId(OpenIdPrincipal openIdPrincipal);

}
