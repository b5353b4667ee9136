/*
 * Realm for logins made with an OpenId client token. The account is looked up through the client
 * the token carries. Once authorization is set up, that client's open id is stored on the
 * principal, and then the subclass hook runs.
 */
package com.el.core.security.openid;

import com.el.core.security.auth.AuthAccount;
import com.el.core.security.auth.AuthRealm;
import com.el.core.security.auth.AuthToken;

import java.security.Principal;
import java.util.Optional;

/**
 * OpenId客户端的`Realm`.
 */
public abstract class OpenIdAuthRealm extends AuthRealm {

  public OpenIdAuthRealm(Class<? extends OpenIdAuthToken> tokenClass) {
    super(tokenClass);
  }

  @Override
  protected final Optional<? extends AuthAccount> fetchAccount(AuthToken token) {
    OpenIdAuthToken openIdAuthToken = (OpenIdAuthToken) token;
    // A token without a client gives an empty result, so fetchAccountByOpenId is not called.
    return openIdAuthToken.client().flatMap(this::fetchAccountByOpenId);
  }

  protected abstract Optional<? extends AuthAccount> fetchAccountByOpenId(OpenIdAuthClient openIdClient);

  @Override
  protected final void onAuthorizationInited(AuthToken authToken, Principal principal) {
    // Binding comes before the hook, so onOpenIdBound already sees the open id on the principal.
    bindOpenId((OpenIdAuthToken) authToken, (OpenIdPrincipal) principal);
    onOpenIdBound(authToken, principal);
  }

  private void bindOpenId(OpenIdAuthToken authToken, OpenIdPrincipal principal) {
    authToken.client().ifPresent(client -> principal.bindOpenId(client.getOpenId()));
  }

  protected abstract void onOpenIdBound(AuthToken authToken, Principal principal);
}
