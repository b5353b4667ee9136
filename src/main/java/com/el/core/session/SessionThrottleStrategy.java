/*
 * Decides per request whether the session throttle applies; ALL_POST selects write requests that
 * are not file requests.
 */
package com.el.core.session;

import com.el.core.web.WebUtil;

import javax.servlet.http.HttpServletRequest;

@FunctionalInterface
public interface SessionThrottleStrategy {
    SessionThrottleStrategy ALL_POST = r -> WebUtil.isWriteRequest(r) && !WebUtil.isFileRequest(r);

    boolean shouldThrottle(HttpServletRequest request);
}
