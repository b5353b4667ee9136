package com.el.core.event;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from the "event" prefix, and Lombok generates the accessors. The default wsUsers of 0 is a
 * valid initial capacity, and the session maps still grow.
 */
@Data
@Component
@ConfigurationProperties("event")
public class EventProperties {
  /**
   * Enabling redis mq
   */
  private boolean redismq;

  /**
   * WebSocket entry url
   */
  private String wsEntry;

  /**
   * WebSocket allowed origins
   */
  private String wsAllow;

  /**
   * Initial session capacity of the WebSocketSessionManager
   */
  private int wsUsers = 0;
}
