/*
 * Lets a request through a matched path only if the subject holds at least one role listed for
 * that path. When the filter chains are built, parsePathConfig turns each path's config text into
 * a role-code array. At request time, isAccessAllowed first runs the shared authentication filter
 * and only then checks the current Shiro subject's roles against that array.
 */
package com.el.core.security.filters;

import com.el.core.DevError;

import java.util.Arrays;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Allows an authenticated subject that has any of the roles configured for the matched path.
 */
public class AnyRolesFilter extends AbstractAuthzFilter {

  private static final Logger log = LoggerFactory.getLogger(AnyRolesFilter.class);

  public static final String NAME = "anyroles";
  private final AbstractAuthcFilter authcFilter;

  public AnyRolesFilter(AbstractAuthcFilter authcFilter) {
    this.authcFilter = authcFilter;
  }

  @Override
  public String getFilterName() {
    return NAME;
  }

  @Override
  protected Object parsePathConfig(String path, String config) {
    // A blank config fails while the chains are being built, so no path ends up with a rule that
    // has no roles.
    if (!StringUtils.hasText(config)) {
      throw DevError.unexpected("No filter config on " + path);
    }
    // Shiro's split breaks the text on commas and trims each token. If no token remains, the array
    // is empty and is rejected next.
    String[] roleCodes = StringUtils.split(config);
    if (roleCodes.length == 0) {
      throw DevError.unexpected("No filter config on " + path);
    }
    return roleCodes;
  }

  /**
   * Authentication must pass first: if the delegated filter returns false, the request is denied
   * here and roles are never checked.
   */
  @Override
  protected boolean isAccessAllowed(HttpServletRequest request, HttpServletResponse response,
      Object config) throws Exception {
    // 先要求通过`authc`
    if (!authcFilter.filter(request, response)) {
      log.trace("[CORE-AUTH] `authc` failed.");
      return false;
    }
    // 有任意一个匹配到就授权
    String[] roleCodes = (String[]) config;
    Subject subject = SecurityUtils.getSubject();
    // The check stops at the first role the subject has, so the order of roles only changes how
    // many checks run.
    if (Stream.of(roleCodes).anyMatch(subject::hasRole)) {
      return true;
    } else {
      if (log.isTraceEnabled()) {
        log.trace("[CORE-AUTH] No matched role in roles {}.", Arrays.toString(roleCodes));
      }
      return false;
    }
  }

}
