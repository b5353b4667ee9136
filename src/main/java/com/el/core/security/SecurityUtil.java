package com.el.core.security;

import com.el.core.web.WebUtil;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.util.StringUtils;

/**
 * Anti-CSRF token: kept in the session, sent as cookie {@code XSRF-TOKEN}, returned as header {@code X-XSRF-TOKEN}.
 */
public abstract class SecurityUtil {

    private static final String XSRF_COOKIE = "XSRF-TOKEN";
    private static final String XSRF_HEADER = "X-XSRF-TOKEN";
    private static final String SA_XSRF = SecurityUtil.class.getName() + ".XSRF";

    public static void createXsrfToken(HttpServletRequest request, HttpServletResponse response) {
        final String token = UUID.randomUUID().toString();
        request.getSession().setAttribute(SA_XSRF, token);
        final Cookie cookie = new Cookie(XSRF_COOKIE, token);
        cookie.setPath(StringUtils.hasLength(request.getContextPath()) ? request.getContextPath() : "/");
        response.addCookie(cookie);
    }

    /**
     * @return true for a read request, or a write request with the session's token
     */
    public static boolean checkXsrfToken(HttpServletRequest request) {
        if (!WebUtil.isWriteRequest(request)) {
            return true;
        }
        final HttpSession session = request.getSession(false);
        final Object token = session == null ? null : session.getAttribute(SA_XSRF);
        return token != null && token.equals(request.getHeader(XSRF_HEADER));
    }
}
