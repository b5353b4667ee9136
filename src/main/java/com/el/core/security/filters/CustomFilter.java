package com.el.core.security.filters;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.web.servlet.AdviceFilter;
import org.apache.shiro.web.util.WebUtils;

/**
 * Security filter, named in filter chains by {@link #getFilterName()}.
 */
public abstract class CustomFilter extends AdviceFilter {

  public abstract String getFilterName();

  /**
   * @return true if the request goes on down the chain
   */
  protected abstract boolean filter(HttpServletRequest request, HttpServletResponse response) throws Exception;

  @Override
  protected final boolean preHandle(ServletRequest request, ServletResponse response) throws Exception {
    // WebUtils.toHttp casts, so only HTTP requests are expected here. preHandle is final, so
    // subclasses hook in through filter alone.
    return filter(WebUtils.toHttp(request), WebUtils.toHttp(response));
  }
}
