package com.el.core.event;

import java.time.Instant;

/**
 * Delivery message to a distinct recipient.
 */
public interface EventRecipientMessage {
  /**
   * Get id
   *
   * @return id of this message.
   */
  Object getId();

  /**
   * Get type
   *
   * @return type of this message.
   */
  EventType getType();

  /**
   * Get sender
   *
   * @return sender of this message.
   */
  Object getSender();

  /**
   * Get create time
   *
   * @return create time of this message.
   */
  Instant getCreateTime();

  /**
   * Get current message read time
   *
   * @return recipient's reading time.
   */
  Instant getReadTime();

  /**
   * Get payload
   *
   * @return payload submitted with this message.
   */
  Object getPayload();
}
