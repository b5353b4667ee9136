/*
 * Checks event delivery three ways: straight through the WebSocket consumer to logged-in SockJS
 * clients, through the publisher to the recording consumer, and as a JSON round trip in the
 * converter. Socket clients join by logging in over HTTP and handing the resulting SESSION cookie
 * to the handshake. Each test waits with await for work done on other threads.
 */
package com.el.core.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.el.core.TestApplication.Message;
import com.el.core.TestApplication.Type;
import com.el.core.WebTest;
import com.el.core.event.sock.WebSocketEventConsumer;
import com.el.core.event.sock.WebSocketSessionManager;

import java.net.URI;
import java.time.Instant;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHttpHeaders;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

public class EventDeliveryTest extends WebTest {
  @Autowired
  private WebSocketEventConsumer webSocketEventConsumer;
  @Autowired
  private WebSocketSessionManager sessionManager;
  @Autowired
  private EventMessageConverter converter;
  @Autowired
  private EventPublisher publisher;

  static Message message(String payload, Type type, Set<String> recipients) {
    // The payload doubles as the id; the sender is "system" and read times start empty.
    return new Message(payload, type, "system", Instant.now(), recipients, Collections.emptyMap(), payload);
  }

  private WebSocketSession connect(String user, BlockingQueue<String> received) throws Exception {
    WebSocketHttpHeaders headers = new WebSocketHttpHeaders();
    // Passing the logged-in SESSION cookie ties the socket to that user's session.
    headers.add("Cookie", "SESSION=" + loggedIn(user).cookie("SESSION"));
    SockJsClient client = new SockJsClient(Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient())));
    // Each text frame's payload goes onto the queue; the handshake future waits up to ten seconds.
    return client.doHandshake(new TextWebSocketHandler() {
      @Override
      protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        received.add(message.getPayload());
      }
    }, headers, URI.create("http://localhost:" + port + "/events")).get(10, TimeUnit.SECONDS);
  }

  @Test
  public void webSocketClientsReceiveTheirMessages() throws Exception {
    BlockingQueue<String> alice = new LinkedBlockingQueue<>();
    BlockingQueue<String> bob = new LinkedBlockingQueue<>();
    WebSocketSession aliceSession = connect("alice", alice);
    WebSocketSession bobSession = connect("bob", bob);
    // Messages are consumed only after both sockets are registered, or they could go out before
    // anyone listens.
    await(() -> sessionManager.sessions().count() == 2);

    Message toAlice = message("to alice", Type.NOTICE, Collections.singleton("alice"));
    // Empty recipients reach every connected user, as the polls on both queues show.
    Message toAll = message("to all", Type.NOTICE, Collections.emptySet());
    // The MAIL message to alice must not reach her socket: her first poll must already be toAlice,
    // and MAIL has byInbox false.
    webSocketEventConsumer.consume(message("mail", Type.MAIL, Collections.singleton("alice")));
    webSocketEventConsumer.consume(toAlice);
    webSocketEventConsumer.consume(toAll);
    assertEquals(converter.toJSON(toAlice), alice.poll(10, TimeUnit.SECONDS));
    assertEquals(converter.toJSON(toAll), alice.poll(10, TimeUnit.SECONDS));
    assertEquals(converter.toJSON(toAll), bob.poll(10, TimeUnit.SECONDS));

    // Closing each socket must drop it from the session manager's count.
    aliceSession.close();
    await(() -> sessionManager.sessions().count() == 1);
    bobSession.close();
    await(() -> sessionManager.sessions().count() == 0);
  }

  @Test
  public void publishedThroughRedisToEveryConsumer() throws Exception {
    Message message = message("mq", Type.MAIL, Collections.singleton("bob"));
    publisher.publish(message);
    // the consumer gets a copy read back from Redis, equal in all fields
    await(() -> calls.events.contains(message));
  }

  @Test
  public void messageJsonReadBack() {
    Message message = message("json", Type.NOTICE, Collections.singleton("alice"));
    // Setting read times makes a non-empty map round trip, not just an empty one.
    message.setReadTimes(Collections.singletonMap("alice", Instant.now()));
    assertEquals(message, converter.fromJSON(converter.toJSON(message), Message.class).get());
    // Malformed text gives an empty Optional instead of an exception.
    assertFalse(converter.fromJSON("{not json", Message.class).isPresent());
  }
}
