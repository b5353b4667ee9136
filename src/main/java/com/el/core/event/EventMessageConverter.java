package com.el.core.event;

import com.el.core.util.JsonUtil;

import java.util.Optional;

/**
 * Converters make io conversions between {@link EventMessage} and its relative jobs:
 * <ul>
 *   <li> persist data object, eg. entity
 *   <li> transfering JSON
 * </ul>
 */
public interface EventMessageConverter {
  /**
   * To principal name.
   *
   * @param recipient recipient
   * @return string value of recipient by default
   */
  default String toPrincipalName(Object recipient) {
    // String.valueOf turns a null recipient into the text "null" rather than throwing. The result
    // must match the principal names that sessions were registered under.
    return String.valueOf(recipient);
  }

  /**
   * To JSON by {@link EventMessage}.
   *
   * @param message event message.
   * @return JSON text of message.
   */
  default String toJSON(EventMessage message) {
    return JsonUtil.toJsonOrEmpty(message);
  }

  /**
   * From JSON by text.
   *
   * @param json json text.
   * @param messageClazz message class
   * @return event message
   */
  default <T extends EventMessage> Optional<T> fromJSON(String json, Class<T> messageClazz) {
    return JsonUtil.fromJson(json, messageClazz);
  }

  /**
   * Convert entity object of {@link EventMessage}.
   *
   * @param message message to persist.
   * @return same message by default
   */
  default Object toEntity(EventMessage message) {
    return message;
  }

  /**
   * Convert {@link EventMessage} object from entity data.
   *
   * @param entity entity object of message.
   * @return same entity by default
   */
  default EventMessage fromEntity(Object entity) {
    // The default assumes the entity already is an EventMessage. Any other object fails with
    // ClassCastException.
    return (EventMessage) entity;
  }
}
