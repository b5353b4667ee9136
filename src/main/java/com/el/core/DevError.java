/*
 * Error type for programming mistakes, built only through the static factories; being an Error, it
 * is not caught by handlers that catch Exception.
 */
package com.el.core;

/**
 * Unchecked error for programming errors.
 */
public class DevError extends Error {

  private DevError(String message, Throwable cause) {
    super(message, cause);
  }

  public static DevError unexpected() {
    return new DevError("Unexpected", null);
  }

  public static DevError unexpected(String message) {
    return new DevError(message, null);
  }

  public static DevError unexpected(Throwable cause) {
    return new DevError(String.valueOf(cause), cause);
  }
}
