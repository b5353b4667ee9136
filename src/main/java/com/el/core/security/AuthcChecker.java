/*
 * Post-authentication hook that maps each request to an HTTP status.
 */
package com.el.core.security;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;

@FunctionalInterface
public interface AuthcChecker {

    /**
     * Default hook that accepts every request.
     */
    AuthcChecker OK = r -> HttpStatus.OK;

    HttpStatus postAuthc(HttpServletRequest request);

}
