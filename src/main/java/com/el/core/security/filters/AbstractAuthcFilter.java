/*
 * Base filter that passes a request only when the current Shiro subject is authenticated and the
 * checker's postAuthc answers OK. An unauthenticated subject gets 401, and the checker is not
 * consulted. Otherwise any status but OK is written to the response as given; for example, 403
 * from the checker becomes a 403 response.
 */
package com.el.core.security.filters;

import com.el.core.security.AuthcChecker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Passes an authenticated subject that the {@link AuthcChecker} answers OK.
 */
public abstract class AbstractAuthcFilter extends CustomFilter {

  private static final Logger log = LoggerFactory.getLogger(AbstractAuthcFilter.class);

  private final AuthcChecker checker;

  protected AbstractAuthcFilter(AuthcChecker checker) {
    this.checker = checker;
  }

  @Override
  protected boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {
    if (!SecurityUtils.getSubject().isAuthenticated()) {
      log.trace("[CORE-AUTH] not authenticated: {}", request.getRequestURI());
      response.setStatus(HttpStatus.UNAUTHORIZED.value());
      return false;
    }
    // The checker must return a non-null status. Anything other than OK refuses the request, even
    // another 2xx code.
    final HttpStatus status = checker.postAuthc(request);
    if (status == HttpStatus.OK) {
      return true;
    }
    log.trace("[CORE-AUTH] post authc {}: {}", status, request.getRequestURI());
    response.setStatus(status.value());
    return false;
  }
}
