/*
 * Authentication filter registered under Shiro's standard authc name, so path rules written as
 * authc reach it. The checker passed in does the actual checking in the parent class.
 */
package com.el.core.security.filters;

import com.el.core.security.AuthcChecker;

import org.apache.shiro.web.filter.mgt.DefaultFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see DefaultFilter#authc
 */
public class AuthcFilter extends AbstractAuthcFilter {

  private static final Logger log = LoggerFactory.getLogger(AuthcFilter.class);

  public AuthcFilter(AuthcChecker checker) {
    super(checker);
  }

  @Override
  public String getFilterName() {
    return DefaultFilter.authc.name();
  }

}
