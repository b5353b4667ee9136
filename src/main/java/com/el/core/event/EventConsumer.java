package com.el.core.event;

/**
 * Single-method contract, so a lambda or method reference can serve as a consumer.
 */
@FunctionalInterface
public interface EventConsumer {
  /**
   * Consume an event {@link EventMessage}
   *
   * @param message event message dispatched
   */
  void consume(EventMessage message);
}
