package com.el.core.event;

import java.time.Instant;
import java.util.Map;
import java.util.Set;

/**
 * Event message object.
 */
public interface EventMessage {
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
   * Get recipients
   *
   * @return recipients who receive this message.
   */
  Set<?> getRecipients();

  /**
   * Get read times
   *
   * @return messaging read times of recipients.
   */
  Map<?, Instant> getReadTimes();

  /**
   * Get payload
   *
   * @return payload submitted with this message.
   */
  Object getPayload();
}
