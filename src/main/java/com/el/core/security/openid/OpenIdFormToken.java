/*
 * Form-login token that also loads an OpenId client from the session, so a form login can be
 * linked to that open id.
 */
package com.el.core.security.openid;

import com.el.core.security.auth.FormToken;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class OpenIdFormToken extends FormToken {

  private OpenIdAuthClient client;

  public Optional<OpenIdAuthClient> openIdAuthClient() {
    return Optional.ofNullable(client);
  }

  @Override
  public void parse(HttpServletRequest request) {
    super.parse(request);
    // If the session holds no client, openIdAuthClient reports empty.
    this.client = OpenIdAuthClient.loadFromSession(request.getSession());
  }

  @Override
  public String toString() {
    return "OpenIdFormToken(super=" + super.toString() + ", client=" + client + ")";
  }
  
}
