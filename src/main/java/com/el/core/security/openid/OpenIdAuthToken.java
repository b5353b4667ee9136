/*
 * Token whose principal is an OpenId client resolved from the request. parse asks the subclass for
 * a client, passes it the session through saveFromSession, and keeps it. ready reports whether a
 * client was found.
 */
package com.el.core.security.openid;

import com.el.core.DevError;
import com.el.core.security.auth.AuthToken;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

/**
 * OpenId客户端`token`.
 */
public abstract class OpenIdAuthToken implements AuthToken {

  private OpenIdAuthClient client;

  public Optional<OpenIdAuthClient> client() {
    return Optional.ofNullable(client);
  }

  @Override
  public void parse(HttpServletRequest request) {
    // When no client is found the field is reset to null, so parsing the token again does not keep
    // an earlier client.
    this.client = fetchOpenIdClient(request)
        .map(client -> {
          client.saveFromSession(request.getSession());
          return client;
        })
        .orElse(null);
  }

  /**
   * 解析<em>OpenId</em>客户端.
   */
  protected abstract Optional<OpenIdAuthClient> fetchOpenIdClient(HttpServletRequest request);

  @Override
  public boolean ready() {
    return client != null;
  }

  public Object getPrincipal() {
    return client;
  }

  public Object getCredentials() {
    // This token has no credentials, so any read of them throws.
    throw DevError.unexpected();
  }

  @Override
  public String toString() {
    return "OpenIdAuthToken(client=" + client + ")";
  }

}
