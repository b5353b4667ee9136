package com.el.core.event.sock;

import org.springframework.web.socket.WebSocketSession;

/**
 * Custom event handle to take place of default actions
 *
 * @see WebSocketSessionManager#afterConnectionEstablished
 * @see WebSocketSessionManager#afterConnectionClosed
 * @see WebSocketSessionManager#handleTransportError
 * @see WebSocketSessionManager#handleMessage
 */
public interface WebSocketEventHandler {
  /**
   * @see WebSocketHandler#supportsPartialMessages()
   */
  default boolean supportsPartialMessages() {
    // Declining partial messages means each message arrives whole. The manager forwards only text
    // messages to onMessage, and an injected bean of this type replaces its logging default.
    return false;
  }

  /**
   * @see WebSocketHandler#afterConnectionEstablished(WebSocketSession)
   */
  void onSessionEstablished(WebSocketSession wss, String uid);

  /**
   * @see WebSocketHandler#handleMessage(WebSocketSession, WebSocketMessage)
   */
  void onMessage(WebSocketSession wss, String msg);

  /**
   * @see WebSocketHandler#handleTransportError(WebSocketSession, Throwable)
   */
  void onTransportError(WebSocketSession wss, Throwable e);

  /**
   * @see WebSocketHandler#afterConnectionClosed(WebSocketSession, CloseStatus)
   */
  void onSessionClosed(WebSocketSession wss, String uid);
}
