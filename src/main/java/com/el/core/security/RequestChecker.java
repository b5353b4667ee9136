/*
 * Boolean test on a servlet request; PASS accepts all.
 */
package com.el.core.security;

import javax.servlet.http.HttpServletRequest;

@FunctionalInterface
public interface RequestChecker {

    RequestChecker PASS = r -> true;

    boolean check(HttpServletRequest request);

}
