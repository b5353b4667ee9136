/*
 * Supplies a list of custom filters through one method, so a lambda can implement it.
 */
package com.el.core.security.filters;

import java.util.List;

@FunctionalInterface
public interface CustomFilterProvider {

  List<CustomFilter> filters();

}
