/*
 * Servlet filter base that runs subclass hooks around each request. When a subclass says a request
 * should be throttled and its throttle key cannot be captured, the request is stopped with HTTP
 * 429. Otherwise the captured key is kept as a request attribute. afterCompletion reads that
 * attribute back and releases the key, so a key is released only for requests that captured it.
 * Subclasses supply the decision, the key, and the capture and release operations.
 */
package com.el.core.session;

import com.el.core.web.WebFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public abstract class SessionThrottle extends WebFilter {
    private static final Logger log = LoggerFactory.getLogger(SessionThrottle.class);

    /**
     * The attribute name is the class name, which keeps it distinct from attributes set by other
     * filters.
     */
    private static final String SA_THROTTLE = SessionThrottle.class.getName();

    protected abstract boolean shouldThrottle(HttpServletRequest request);
    protected abstract String throttleOf(HttpServletRequest request);
    protected abstract boolean captureThrottle(String throttle);
    protected abstract void releaseThrottle(String throttle);

    @Override
    protected boolean preHandle(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (shouldThrottle(request)) {
            String throttle = throttleOf(request);
            if (!captureThrottle(throttle)) {
                if (log.isInfoEnabled()) {
                    log.info("[CORE-SESS] r-{} is still in processing...", request.getRequestURI());
                }
                response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
                // Returning false stops the chain; nothing is stored, so afterCompletion releases
                // nothing for this request.
                return false;
            } else {
                if (log.isTraceEnabled()) {
                    log.trace("[CORE-SESS] r-{} begins processing...", request.getRequestURI());
                }
                request.setAttribute(SA_THROTTLE, throttle);
            }
        }
        return true;
    }

    @Override
    protected void postHandle(HttpServletRequest request, HttpServletResponse response) throws Exception {
    }

    @Override
    protected void afterCompletion(HttpServletRequest request, HttpServletResponse response, Throwable exception) throws Exception {
        String throttle = (String) request.getAttribute(SA_THROTTLE);
        if (throttle != null) {
            // The attribute is removed before release, so a repeated completion callback on the
            // same request finds null and does not release twice.
            request.removeAttribute(SA_THROTTLE);
            releaseThrottle(throttle);
            if (log.isTraceEnabled()) {
                log.trace("[CORE-SESS] r-{} ends processing.", request.getRequestURI());
            }
        }
    }
}
