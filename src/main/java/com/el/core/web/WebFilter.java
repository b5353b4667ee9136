/*
 * Base for once-per-request filters that split their work into preHandle, postHandle and
 * afterCompletion, in the style of a handler interceptor. preHandle decides whether the chain runs
 * at all. postHandle runs only after the chain returns normally. afterCompletion runs in every
 * case, even when preHandle returned false, and receives the exception that ended the request, or
 * null.
 */
package com.el.core.web;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Filter once per request, with interceptor-like callbacks.
 */
public abstract class WebFilter extends OncePerRequestFilter {
  private static final Logger log = LoggerFactory.getLogger(WebFilter.class);

  /**
   * @return true to go on down the chain
   */
  protected abstract boolean preHandle(HttpServletRequest request, HttpServletResponse response) throws Exception;

  /**
   * After the chain completes normally.
   */
  protected abstract void postHandle(HttpServletRequest request, HttpServletResponse response) throws Exception;

  /**
   * After all, with the exception thrown, if any.
   */
  protected abstract void afterCompletion(HttpServletRequest request, HttpServletResponse response, Throwable exception)
      throws Exception;

  @Override
  protected final void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
      throws ServletException, IOException {
    Exception exception = null;
    try {
      if (preHandle(request, response)) {
        chain.doFilter(request, response);
        postHandle(request, response);
      }
    } catch (ServletException | IOException | RuntimeException e) {
      exception = e;
      throw e;
    } catch (Exception e) {
      exception = e;
      throw new ServletException(e);
    } finally {
      // A failure here is only logged, so it never replaces an exception already propagating. An
      // Error from the chain is not recorded, so afterCompletion then receives null.
      try {
        afterCompletion(request, response, exception);
      } catch (Exception e) {
        log.error("[CORE-WEB] afterCompletion failed: {}", request.getRequestURI(), e);
      }
    }
  }
}
