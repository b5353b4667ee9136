package com.el.core.event;

/**
 * The delivery flags are independent. WebSocketEventConsumer pushes only types whose byInbox is
 * true by default.
 */
public interface EventType {
  /**
   * Name of the event type.
   *
   * @return eventtype name.
   */
  String getName();

  /**
   * True if this type deliver by email.
   *
   * @return true if by email.
   */
  boolean byEmail();

  /**
   * True if this type deliver by inbox.
   *
   * @return true if by inbox.
   */
  boolean byInbox();

  /**
   * True if persist messages.
   *
   * @return true if persist.
   */
  boolean byStore();
}
