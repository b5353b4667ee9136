/*
 * Source of filter paths: path patterns paired with filter-chain definitions.
 */
package com.el.core.security;

import java.util.List;

@FunctionalInterface
public interface SecurityFilterPathProvider {

    List<? extends SecurityFilterPath> getFilterPaths();

}
