/*
 * Tracks the WebSocket sessions of this instance and serves as the endpoint's handler. Connection
 * callbacks index each session by its id and by its principal name. Senders then read those
 * indexes through sessions() and sessionsOf(). Sessions without a principal are never indexed.
 * Lifecycle and text-message callbacks are forwarded to a WebSocketEventHandler: an injected bean
 * if one exists, otherwise a logging default. destroy() closes the open sessions and empties both
 * maps at shutdown.
 */
package com.el.core.event.sock;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * Session management of current instance.
 */
public class WebSocketSessionManager implements WebSocketHandler, DisposableBean {
  private static final Logger log = LoggerFactory.getLogger(WebSocketSessionManager.class);

  /**
   * Maps session id to session. It is concurrent because senders read it while connect and close
   * callbacks modify it.
   */
  private final Map<String, WebSocketSession> sessions;
  /**
   * Maps principal name to that user's session ids. One user can hold several connections, and
   * each list is synchronized.
   */
  private final Map<String, List<String>> userSessionIds;

  /** default event handler. */
  @Autowired(required = false)
  private WebSocketEventHandler defaultEventHandler =
      new WebSocketEventHandler() {
        // This inline default only logs at trace level. With required=false, field injection
        // replaces it after construction when a WebSocketEventHandler bean exists.
        @Override
        public void onSessionEstablished(WebSocketSession wss, String uid) {
          log.trace("[CORE-SOCK] session established: u-{}", uid);
        }

        @Override
        public void onMessage(WebSocketSession wss, String msg) {
          log.trace("[CORE-SOCK] message arrived: {}", msg);
        }

        @Override
        public void onTransportError(WebSocketSession wss, Throwable e) {
          log.trace("[CORE-SOCK] session transport error.", e);
        }

        @Override
        public void onSessionClosed(WebSocketSession wss, String uid) {
          log.trace("[CORE-SOCK] session closed: u-{}", uid);
        }
      };

  /** {@link WebSocketHandler#supportsPartialMessages} */
  @Override
  public boolean supportsPartialMessages() {
    // A custom handler decides partial-message support. The interface default is false.
    return defaultEventHandler.supportsPartialMessages();
  }

  /** Establish socket hub with special initial capacity. */
  public WebSocketSessionManager(int initialCapacity) {
    // A negative capacity would make ConcurrentHashMap throw IllegalArgumentException.
    sessions = new ConcurrentHashMap<>(initialCapacity);
    userSessionIds = new ConcurrentHashMap<>(initialCapacity);
  }

  /**
   * @return WebSocket sessions current
   */
  public Stream<WebSocketSession> sessions() {
    // The stream is weakly consistent. Sessions added or removed during a send may or may not
    // appear in it.
    return sessions.values().stream();
  }

  /**
   * @param principalNames the target user's principal name of interest.
   * @return sessions of users
   */
  public Stream<WebSocketSession> sessionsOf(Collection<String> principalNames) {
    // Each user's id list is copied before streaming, so concurrent adds and removes do not
    // disturb iteration. Unknown names contribute nothing, and ids whose session is already gone
    // are filtered out. Example: for {"alice","bob"}, where only alice has ids [s1,s2], the result
    // is s1 and s2.
    return principalNames
        .stream()
        .flatMap(p -> new ArrayList<>(userSessionIds.getOrDefault(p, Collections.emptyList())).stream())
        .map(sessions::get)
        .filter(Objects::nonNull);
  }

  private void sessionEstablished(WebSocketSession wss, String uid) {
    // The session is stored before its id joins the user's list. So any id a sender reads from
    // that list already resolves to a session.
    String sid = wss.getId();
    sessions.put(sid, wss);
    // computeIfAbsent creates the list atomically. Two concurrent connects of the same user
    // therefore share one list.
    List<String> sids =
        userSessionIds.computeIfAbsent(uid, userId -> Collections.synchronizedList(new ArrayList<>()));
    sids.add(sid);
    // The handler is notified after indexing, so sessionsOf can already find this session.
    defaultEventHandler.onSessionEstablished(wss, uid);
  }

  private void sessionClosed(WebSocketSession wss, String uid) {
    if (uid != null) {
      // The handler runs before removal, while the session is still indexed.
      defaultEventHandler.onSessionClosed(wss, uid);
      String sid = wss.getId();
      // Only the id is removed. The user's entry stays, possibly as an empty list, and is reused
      // on that user's next connect.
      userSessionIds.get(uid).remove(sid);
      sessions.remove(sid);
    }
  }

  /** {@link DisposableBean#destroy()} */
  @Override
  public void destroy() throws Exception {
    // clear all sesssions
    for (WebSocketSession session : sessions.values()) {
      // Only open sessions are closed, but both maps are cleared afterwards in every case.
      if (session.isOpen()) {
        session.close();
      }
    }
    sessions.clear();
    userSessionIds.clear();
  }

  protected Optional<String> getSessionPrincipalName(WebSocketSession session) {
    // A session without a principal yields empty. This method is protected, so subclasses can
    // derive the name differently.
    return Optional.ofNullable(session.getPrincipal()).map(Principal::getName);
  }

  /** {@link WebSocketHandler#afterConnectionEstablished(WebSocketSession)} */
  @Override
  public void afterConnectionEstablished(WebSocketSession session) throws Exception {
    // A session with no principal stays connected, but it is never indexed and the handler is not
    // told. So neither broadcasts nor targeted sends reach it.
    getSessionPrincipalName(session)
        .ifPresent(
            principalName -> {
              // The guard skips the getLocalAddress call when trace logging is off.
              if (log.isTraceEnabled()) {
                log.trace(
                    "[CORE-SOCK] connection established - s-{}:u-{}@{}",
                    session.getId(),
                    principalName,
                    session.getLocalAddress());
              }
              sessionEstablished(session, principalName);
            });
  }

  /** {@link WebSocketHandler#afterConnectionClosed(WebSocketSession, CloseStatus)} */
  @Override
  public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus)
      throws Exception {
    // The same name lookup as on connect decides removal, so only sessions that were indexed are
    // removed.
    getSessionPrincipalName(session)
        .ifPresent(
            principalName -> {
              if (log.isTraceEnabled()) {
                log.trace(
                    "[CORE-SOCK] connection closed for {} - s-{}:u-{}@{}",
                    closeStatus,
                    session.getId(),
                    principalName,
                    session.getLocalAddress());
              }
              sessionClosed(session, principalName);
            });
  }

  @Override
  public void handleTransportError(WebSocketSession session, Throwable exception)
      throws Exception {
    // The principal affects only this log line. The handler notification and the close below run
    // for every session.
    getSessionPrincipalName(session)
        .ifPresent(
            principalName -> {
              if (log.isTraceEnabled()) {
                log.trace(
                    "[CORE-SOCK] transport failed for {} - s-{}:u-{}@{}",
                    exception.getMessage(),
                    session.getId(),
                    principalName,
                    session.getLocalAddress());
              }
            });
    defaultEventHandler.onTransportError(session, exception);
    // This method only closes the session. Removal from the maps is left to afterConnectionClosed.
    if (session.isOpen()) {
      session.close();
    }
  }

  /** {@link WebSocketHandler#handleMessage(WebSocketSession, WebSocketMessage)} */
  @Override
  public void handleMessage(WebSocketSession session, WebSocketMessage<?> message)
      throws Exception {
    // Non-text frames, such as binary or pong messages, are ignored.
    if (message instanceof TextMessage) {
      defaultEventHandler.onMessage(session, ((TextMessage) message).getPayload());
    }
  }
}
