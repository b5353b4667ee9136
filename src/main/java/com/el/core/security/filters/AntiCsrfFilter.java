/*
 * Filter that passes a request when its RequestChecker approves it, and otherwise sets 403 and
 * returns false. What counts as passing is decided entirely by the checker given at construction.
 */
package com.el.core.security.filters;

import com.el.core.security.RequestChecker;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Refuses (403) a request that the anti-CSRF {@link RequestChecker} does not pass.
 */
public class AntiCsrfFilter extends CustomFilter {

  private static final Logger log = LoggerFactory.getLogger(AntiCsrfFilter.class);

  /**
   * Returned by getFilterName; filter chain definitions refer to this filter by this name.
   */
  public static final String NAME = "anticsrf";
  private final RequestChecker checker;

  public AntiCsrfFilter(RequestChecker checker) {
    this.checker = checker;
  }

  @Override
  public String getFilterName() {
    return NAME;
  }

  @Override
  protected boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {
    if (checker.check(request)) {
      return true;
    }
    log.trace("[CORE-AUTH] anti-CSRF check failed: {}", request.getRequestURI());
    response.setStatus(HttpStatus.FORBIDDEN.value());
    return false;
  }
}
