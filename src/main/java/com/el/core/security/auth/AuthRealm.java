/*
 * Base Shiro realm bound to one AuthToken class that builds that token from a servlet request and
 * loads the account through a subclass. An authenticator calls getAuthenticationInfo, which runs
 * the token check and then fetchAccount. Later, onSuccessfulAuthenticated runs initAuthorization
 * and then the onAuthorizationInited hook. Credential matching is the allow-all matcher, so any
 * account fetchAccount returns is accepted. Rejecting wrong input is left to fetchAccount or the
 * token check.
 */
package com.el.core.security.auth;

import com.el.core.DevError;

import java.security.Principal;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authc.credential.CredentialsMatcher;
import org.apache.shiro.realm.AuthenticatingRealm;

@Slf4j
public abstract class AuthRealm extends AuthenticatingRealm {

    private static final CredentialsMatcher NO_MATCHER = new AllowAllCredentialsMatcher();

    /**
     * Runs before fetchAccount on every authentication; it may return a different token or throw
     * to refuse, as FormCaptchaChecker does.
     */
    private UnaryOperator<AuthToken> tokenCheck = UnaryOperator.identity();

    public AuthRealm(Class<? extends AuthToken> tokenClass) {
        super(NO_MATCHER);
        // The same class drives supports() and the reflective construction in recognizeToken.
        setAuthenticationTokenClass(tokenClass);
    }

    @Override
    public final boolean supports(AuthenticationToken token) {
        return super.supports(token);
    }

    @Override
    public final Class getAuthenticationTokenClass() {
        return super.getAuthenticationTokenClass();
    }

    public final Optional<AuthToken> recognizeToken(HttpServletRequest request) {
        Class tokenClass = getAuthenticationTokenClass();
        log.info("[CORE-AUTH] RECOGNIZE token like {}", tokenClass);
        try {
            // Needs an accessible no-arg constructor; a failure there or inside parse is rethrown
            // as a DevError instead of being treated as "no token".
            AuthToken token = (AuthToken) tokenClass.newInstance();
            token.parse(request);
            boolean ready = token.ready();
            log.info("[CORE-AUTH] is READY? {} -> {}", token, ready);
            // A token that is not ready yields an empty Optional rather than an exception.
            return ready ?
                    Optional.of(token) :
                    Optional.empty();
        } catch (Exception e) {
            throw DevError.unexpected(e);
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token)throws AuthenticationException{
        // The check comes first, so a captcha failure throws before any account lookup; an empty
        // result becomes UnknownAccountException.
        AuthAccount account = fetchAccount(tokenCheck.apply((AuthToken) token))
                .orElseThrow(UnknownAccountException::new);
        log.trace("[CORE-AUTH] account: {}", account);
        return account;
    }

    protected abstract Optional<? extends AuthAccount> fetchAccount(AuthToken token);

    public final void onSuccessfulAuthenticated(AuthenticationToken token, AuthenticationInfo info) {
        AuthToken authToken = (AuthToken) token;
        // Assumes the account's primary principal is a java.security.Principal; otherwise the cast
        // throws.
        Principal principal = (Principal) info.getPrincipals().getPrimaryPrincipal();
        //继续初始化授权
        initAuthorization(authToken, principal);
        // The hook runs only after initAuthorization returns, and does nothing unless overridden.
        onAuthorizationInited(authToken, principal);
    }

    /**
     * Init Authorization given auth token and principal
     * @param authToken auth token
     * @param principal primary principal
     */
    protected abstract void initAuthorization(AuthToken authToken, Principal principal);

    protected void onAuthorizationInited(AuthToken authToken, Principal principal) {}

    public void setTokenCheck(UnaryOperator<AuthToken> tokenCheck) {
        this.tokenCheck = tokenCheck;
    }
}
