/*
 * Serializable holder of an openId, stored in the session under one fixed attribute, so a session
 * holds at most one client. saveFromSession writes this instance there, replacing any earlier one.
 * loadFromSession reads it back and gives null when none is stored.
 */
package com.el.core.security.openid;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

/**
 * OpenId客户端, kept in the session until its openId is bound.
 */
public class OpenIdAuthClient implements Serializable {

  private static final String SA_CLIENT = OpenIdAuthClient.class.getName();

  private final String openId;

  public OpenIdAuthClient(String openId) {
    this.openId = openId;
  }

  public String getOpenId() {
    return openId;
  }

  public void saveFromSession(HttpSession session) {
    session.setAttribute(SA_CLIENT, this);
  }

  public static OpenIdAuthClient loadFromSession(HttpSession session) {
    return (OpenIdAuthClient) session.getAttribute(SA_CLIENT);
  }

  @Override
  public String toString() {
    return "OpenIdAuthClient(openId=" + openId + ")";
  }
}
