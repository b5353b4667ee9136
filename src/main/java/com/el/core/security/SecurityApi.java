/*
 * Abstract Spring controller for authentication, built on Shiro's current subject and the
 * application's realm-based security manager. Login asks every configured realm to recognize a
 * token in the request, then logs the subject in with it, after logging out any identity it
 * already held. Account and credential failures become AuthOp results, and the obscure property
 * decides how they are reported. Logout reads the principal, logs out, then passes that principal
 * to the subclass's onLogout. The class also serves an XSRF token, a Base64 captcha image and the
 * current principal.
 */
package com.el.core.security;

import com.el.core.security.auth.AuthOp;
import com.el.core.security.auth.AuthOpException;
import com.el.core.security.auth.AuthRealm;
import com.el.core.security.auth.AuthRealmsSecurityManager;
import com.el.core.security.auth.AuthToken;
import com.el.core.web.OpResult;
import com.el.core.web.WebUtil;

import java.io.IOException;
import java.util.Base64;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.CredentialsException;
import org.apache.shiro.session.SessionException;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * SecurityApi,provides login, logout, token ...
 */
public abstract class SecurityApi {

    private static final Logger log = LoggerFactory.getLogger(SecurityApi.class);

    @Autowired
    private AuthRealmsSecurityManager securityManager;

    @Autowired
    private SecurityProperties securityProperties;

    /**
     * HEAD request with no body; SecurityUtil writes the XSRF token onto the request and response.
     */
    @RequestMapping(path = "/xsrf", method = RequestMethod.HEAD)
    public void xsrfToken(HttpServletRequest request, HttpServletResponse response) {
        SecurityUtil.createXsrfToken(request, response);
    }

    /**
     * Called only after a real logout through the logout endpoint, never when login replaces an
     * existing session.
     */
    protected abstract void onLogout(Object principal);

    @GetMapping("/captcha")
    public String generateCaptcha(HttpServletRequest request) throws IOException {
        final byte[] captchaImageBytes = CaptchaUtil.generate(request);
        /* without the line break */
        return Base64.getEncoder().encodeToString(captchaImageBytes);
    }

    @PostMapping("/login")
    public ResponseEntity login(HttpServletRequest request) {
        try {
            // A request that no realm recognizes yields NG_UNSUPPORTED, without any login attempt.
            final OpResult result = recognizeToken(request)
                .map(this::login)
                .orElse(AuthOp.NG_UNSUPPORTED);

            return WebUtil.toResponseEntity(result);

        } catch (AuthOpException e) {
            // Thrown for account or credential failures; getResult receives the obscure flag and
            // decides which result the client sees.
            return WebUtil.toResponseEntity(e.getResult(securityProperties.isObscure()));

        } catch (Exception e) {
            // Catches everything else, such as other Shiro authentication exceptions that login
            // does not map, or a realm that is not an AuthRealm failing the cast, and reports it
            // as unsupported.
            log.info("[CORE-AUTH] UNSUPPORTTED authentication request.", e);
            return WebUtil.toResponseEntity(AuthOp.NG_UNSUPPORTED);
        }
    }

    private Optional<AuthToken> recognizeToken(HttpServletRequest request) {
        // Each realm is cast to AuthRealm; findAny picks one recognized token when several realms
        // match.
        return securityManager.getRealms().stream().map(r -> (AuthRealm) r)
            .map(r -> r.recognizeToken(request))
            .filter(Optional::isPresent).map(Optional::get).findAny();
    }

    private OpResult login(AuthToken token) throws AuthOpException {
        final Subject subject = SecurityUtils.getSubject();

        // A logged-in subject is logged out first, so a new login replaces the identity rather
        // than stacking on it.
        if (subject.isAuthenticated()) {
            securityManager.logout(subject);
        }

        try {
            securityManager.login(subject, token);
        } catch (AccountException e) {
            throw AuthOpException.of(AuthOp.NG_PRINCIPAL);
        } catch (CredentialsException e) {
            throw AuthOpException.of(AuthOp.NG_CREDENTIAL);
        }

        return OpResult.OK;
    }


    @PostMapping("/logout")
    public ResponseEntity logout() {
        try {
            Subject subject = SecurityUtils.getSubject();
            if (subject.isAuthenticated()) {
                // The principal is read before logout, since afterwards the subject no longer
                // carries it.
                final Object principal = subject.getPrincipal();
                securityManager.logout(subject);
                onLogout(principal);
            }
        } catch (SessionException ex) {
            // A session failure is ignored, and the response is the same as after a normal logout.
            log.trace("[CORE-AUTH] Encountered session exception during logout. This can generally safely be ignored.");
        }

        // Same empty response whether or not anyone was logged in.
        return WebUtil.toResponseEntity();
    }

    @GetMapping("/principal")
    public ResponseEntity principal() {
        final Subject subject = SecurityUtils.getSubject();
        // 200 with the principal when authenticated, otherwise 204 with no body.
        return subject.isAuthenticated() ?
            ResponseEntity.ok(subject.getPrincipal()) :
            ResponseEntity.noContent().build();
    }
}
