package com.el.core.event;

/**
 * Single-method contract, so publishers can be lambdas or method references.
 */
@FunctionalInterface
public interface EventPublisher {
  /**
   * Publish an event {@link EventMessage} for delivering.
   *
   * @param message event message dispatched
   */
  void publish(EventMessage message);
}
