/*
 * Pushes each supported EventMessage to connected WebSocket clients as a JSON text frame. consume
 * first filters by event type. An empty recipient set means broadcast to every tracked session.
 * Otherwise recipients are mapped to principal names through the converter, and those names select
 * sessions from the WebSocketSessionManager.
 */
package com.el.core.event.sock;

import com.el.core.event.EventConsumer;
import com.el.core.event.EventMessage;
import com.el.core.event.EventMessageConverter;
import com.el.core.event.EventType;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

public class WebSocketEventConsumer implements EventConsumer {
  private static final Logger log = LoggerFactory.getLogger(WebSocketEventConsumer.class);

  private final WebSocketSessionManager sessionManager;
  private final EventMessageConverter messageConverter;

  public WebSocketEventConsumer(
      WebSocketSessionManager sessionManager, EventMessageConverter messageConverter) {
    this.sessionManager = sessionManager;
    this.messageConverter = messageConverter;
  }

  /**
   * override this to exclude event type from inbox or sock
   *
   * @param eventType event type
   * @return true if support this type.
   */
  protected boolean supports(EventType eventType) {
    // By default only types whose byInbox() is true are pushed over the socket. Subclasses can
    // narrow this further.
    return eventType.byInbox();
  }

  @Override
  public void consume(EventMessage message) {
    // Unsupported types are dropped without any logging.
    if (!supports(message.getType())) {
      return;
    }
    // when recipient not specific, broadcasting...
    Set<?> recipients = message.getRecipients();
    // getRecipients() must not be null. An empty set, e.g. {}, sends to every session the manager
    // holds, including sessions of other users.
    if (recipients.isEmpty()) {
      log.trace("[CORE-SOCK] event WILL be BROADCAST...");
      send(message, sessionManager.sessions());
    } else {
      // when recipient specific, send to them...
      Set<String> principalNames =
          recipients.stream().map(messageConverter::toPrincipalName).collect(Collectors.toSet());
      // The names are collected into a Set. Two recipients that convert to the same name, such as
      // 7L and "7" under the default String.valueOf, give one lookup and so one delivery per
      // session.
      log.trace("[CORE-SOCK] event WILL be SENT to {}...", principalNames);
      send(message, sessionManager.sessionsOf(principalNames));
    }
  }

  private void send(EventMessage message, Stream<WebSocketSession> sessions) {
    sessions.forEach(
        session -> {
          // Closed sessions are skipped. They stay listed in the manager until its close callback
          // removes them.
          if (session.isOpen()) {
            try {
              log.trace(
                  "[CORE-SOCK] SENDING event to wss-{} of usr-{} at {} ...",
                  session.getId(),
                  session.getPrincipal().getName(),
                  session.getRemoteAddress());
              // The message is converted to JSON again for each open session.
              session.sendMessage(new TextMessage(messageConverter.toJSON(message)));
              log.trace("[CORE-SOCK] event SENT.");
            } catch (IOException e) {
              // The IOException is caught inside the loop, so one failing session does not stop
              // delivery to the others. Only the exception text is logged.
              log.error("[CORE-SOCK] event sent FAILED: {}", e.getMessage());
            }
          }
        });
  }
}
