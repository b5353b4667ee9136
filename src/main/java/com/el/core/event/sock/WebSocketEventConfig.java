/*
 * Activates only when event.wsEntry is set, and exposes a single WebSocket endpoint for event
 * delivery. It builds a WebSocketSessionManager sized by event.wsUsers and registers it as the
 * handler on the wsEntry path, with wsAllow as the allowed origins and a SockJS fallback. It also
 * builds a WebSocketEventConsumer that pushes events to the sessions tracked by that same manager.
 * Creating the consumer requires an EventMessageConverter bean.
 */
package com.el.core.event.sock;

import com.el.core.event.EventMessageConverter;
import com.el.core.event.EventProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@ConditionalOnProperty("event.wsEntry")
@Configuration
@EnableWebSocket
public class WebSocketEventConfig implements WebSocketConfigurer {
  private static final Logger log = LoggerFactory.getLogger(WebSocketEventConfig.class);

  @Autowired private EventProperties eventProperties;

  /**
   * Generate a {@link WebSocketSessionManager} as default socket handler.
   */
  @Bean
  public WebSocketSessionManager webSocketSessionManager() {
    // wsUsers defaults to 0, which ConcurrentHashMap accepts as an initial capacity.
    log.info(
        "[CORE-SOCK] webSocketSessionManager: initial capacity is {} sessions",
        eventProperties.getWsUsers());
    return new WebSocketSessionManager(eventProperties.getWsUsers());
  }

  /**
   * {@link WebSocketConfigurer#registerWebSocketHandlers}
   */
  @Override
  public final void registerWebSocketHandlers(WebSocketHandlerRegistry registry) {
    // The call to webSocketSessionManager() goes through the @Configuration proxy and returns the
    // singleton bean. So the handler that tracks connections is the same instance the consumer
    // reads sessions from.
    registry
        .addHandler(webSocketSessionManager(), eventProperties.getWsEntry())
        .setAllowedOrigins(eventProperties.getWsAllow())
        .withSockJS();
    log.info("[CORE-SOCK] websocket handler registered: {}", eventProperties.getWsEntry());
  }

  /**
   * Generate a {@link WebSocketEventConsumer} to support local distribution.
   */
  @Bean
  public WebSocketEventConsumer webSocketEventConsumer(
      WebSocketSessionManager webSocketSessionManager,
      EventMessageConverter eventMessageConverter) {
    log.info("[CORE-SOCK] webSocketEventConsumer");
    return new WebSocketEventConsumer(webSocketSessionManager, eventMessageConverter);
  }
}
