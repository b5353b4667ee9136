/*
 * Form-login realm that, once authorization is set up, links the OpenId client carried by the form
 * token to the logged-in account through the injected binder. It then calls the subclass hook.
 * When the token has no client, nothing is bound but the hook still runs.
 */
package com.el.core.security.openid;

import com.el.core.security.auth.AuthToken;
import com.el.core.security.auth.FormRealm;

import java.security.Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class OpenIdFormRealm extends FormRealm {

  private static final Logger log = LoggerFactory.getLogger(OpenIdFormRealm.class);

  private final OpenIdAccountBinder openIdAccountBinder;

  protected OpenIdFormRealm(Class<? extends OpenIdFormToken> tokenClass, OpenIdAccountBinder openIdAccountBinder) {
    super(tokenClass);
    this.openIdAccountBinder = openIdAccountBinder;
  }

  @Override
  protected final void onAuthorizationInited(AuthToken authToken, Principal principal) {
    bindOpenId((OpenIdFormToken) authToken, (OpenIdPrincipal) principal);
    onOpenIdBound(authToken, principal);
  }

  private void bindOpenId(OpenIdFormToken formToken, OpenIdPrincipal principal) {
    // Binding goes through the binder with the client's open id, instead of being set on the
    // principal directly.
    formToken.openIdAuthClient()
        .ifPresent(client -> openIdAccountBinder.bindOpenIdToPrincipal(client.getOpenId(), principal));
  }

  protected abstract void onOpenIdBound(AuthToken authToken, Principal principal);

}
