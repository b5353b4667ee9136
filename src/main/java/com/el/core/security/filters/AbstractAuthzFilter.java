package com.el.core.security.filters;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.util.AntPathMatcher;
import org.apache.shiro.util.PatternMatcher;
import org.apache.shiro.web.filter.PathConfigProcessor;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Authorization filter configured per path pattern. The first pattern that matches the request
 * decides access, and requests that match no pattern are let through.
 */
public abstract class AbstractAuthzFilter extends CustomFilter implements PathConfigProcessor {
  private static final Logger log = LoggerFactory.getLogger(AbstractAuthzFilter.class);

  protected PatternMatcher pathMatcher = new AntPathMatcher();
  /**
   * Volatile so that request threads see the map swapped in by applyRenewedPaths. Insertion order
   * is kept, and isAccessAllowed relies on it to find the first match.
   */
  protected volatile Map<String, Object> appliedPaths = new LinkedHashMap<>();
  /**
   * Non-null only between renewAppliedPaths and applyRenewedPaths. During that window new configs
   * collect here while requests keep using the old appliedPaths.
   */
  private Map<String, Object> renewedPaths;

  @Override
  public final Filter processPathConfig(String path, String config) {
    log.trace("[CORE-AUTH] Filter config [{}] on path: {}", config, path);

    (renewedPaths != null ? renewedPaths : appliedPaths).put(path, parsePathConfig(path, config));
    return this;
  }

  /**
   * Keeps the path configs aside from now on, while the filter chains are created anew.
   */
  public void renewAppliedPaths() {
    renewedPaths = new LinkedHashMap<>();
  }

  /**
   * Puts the path configs kept aside in place of the applied ones.
   */
  public void applyRenewedPaths() {
    // Must follow renewAppliedPaths. Otherwise appliedPaths becomes null and isAccessAllowed
    // throws a NullPointerException.
    appliedPaths = renewedPaths;
    renewedPaths = null;
  }

  /**
   * Parse the given param as required and return the configuration object that should be used to
   * configure this filter for the specific {@code path}.
   *
   * @param path  the application context path
   * @param config the param associated (mapped) with the given {@code path}.
   * @return the configuration object for this Filter instance for the specific given {@code path}.
   */
  protected abstract Object parsePathConfig(String path, String config);


  @Override
  protected boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception {
    if (isAccessAllowed(request, response)) {
      return true;
    } else {
      // The denial handler runs before false is returned, so the status is already set when the
      // filter reports failure.
      handleAccessDenied(request, response);
      return false;
    }
  }

  /**
   * Determine whether the current subject should be allowed to make the current request. <p/> The
   * configured path-to-config entries are checked in order; the first one whose pattern matches the
   * current request decides via {@link #isAccessAllowed(HttpServletRequest, HttpServletResponse, Object)}.
   * Requests that match no pattern, or any request when no paths are configured, are allowed.
   *
   * @param request  the incoming <code>HttpServletRequest</code>
   * @param response the outgoing <code>HttpServletResponse</code>
   * @return true if the request should be allowed access, false otherwise.
   * @throws Exception if there is an error processing the request.
   */
  protected boolean isAccessAllowed(HttpServletRequest request, HttpServletResponse response)
      throws Exception {

    if (appliedPaths.isEmpty()) {
      log.trace("[CORE-AUTH] `appliedPaths` is empty, so passthrough immediately.");
      return true;
    }

    for (final Map.Entry<String, Object> pathConfig : appliedPaths.entrySet()) {
      final String pattern = pathConfig.getKey();

      if (pathsMatch(pattern, request)) {
        log.trace("[CORE-AUTH] Current requestURI matches pattern '{}'.", pattern);
        final Object config = pathConfig.getValue();
        return isAccessAllowed(request, response, config);
      }
    }

    // no paths matched, allow the request to go through:
    return true;
  }

  /**
   * Returns <code>true</code> if the {@code pattern} matches the specified {@code HttpServletRequest}, <code>false</code> otherwise.
   */
  protected boolean pathsMatch(String pattern, HttpServletRequest request) {
    // The context path is left out, so patterns are written relative to the application.
    final String requestURI = WebUtils.getPathWithinApplication(request);
    return pathsMatch(pattern, requestURI);
  }

  /**
   * Returns <code>true</code> if the {@code pattern} matches the specified {@code path}, <code>false</code>
   * otherwise.
   *
   * @param pattern the configured url pattern; will be used to match the specified {@code path} argument.
   * @param path    the request's path that will be tested to see if it matches the specified {@code pattern}.
   * @return true if the path matches the specified pattern, false otherwise.
   */
  protected boolean pathsMatch(String pattern, String path) {
    return pathMatcher.matches(pattern, path);
  }


  /**
   * Returns <code>true</code> if access to the requested resource is allowed, <code>false</code> if access should be denied.  This method is called by {@link
   * #isAccessAllowed(HttpServletRequest, HttpServletResponse) isAccessAllowed(request,response)} for the first matching mapping, with the
   * <code>pathConfig</code> parsed for that mapping.
   *
   * @param request     the incoming servlet request.
   * @param response    the outgoing servlet response.
   * @param mappedValue the filter-specific config value mapped to this filter in the URL rules mappings.
   * @return <code>true</code> if access to the requested resource is allowed, <code>false</code> if access should be denied.
   * @throws Exception if an error occurs.
   */
  protected abstract boolean isAccessAllowed(HttpServletRequest request, HttpServletResponse response, Object mappedValue)
      throws Exception;

  /**
   * Called when access is denied; responds with status 403 (Forbidden).
   *
   * @param request  the incoming <code>HttpServletRequest</code>
   * @param response the outgoing <code>HttpServletResponse</code>
   * @throws Exception if an error occurs during processing.
   */
  protected void handleAccessDenied(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Only the status is set. Nothing is written to the body here.
    response.setStatus(HttpStatus.FORBIDDEN.value());
  }
}
