package com.el.core.security;

/**
 * One path pattern together with the filter chain definition applied to it.
 */
public interface SecurityFilterPath {

    /**
     * Whether this filter path is valid.
     *
     * @return true if both path pattern and filter chain are usable
     */
    boolean valid();

    String getPathPattern();

    String getFilterChain();

}
