/*
 * Contract for a value that has both a code and a name.
 */
package com.el.core.domain;

public interface CodeName {

  String getCode();

  String getName();
}
