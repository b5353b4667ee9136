/*
 * Checks that a logged-in client's session is kept in Redis and that overlapping writes on one
 * session are throttled. It also checks which requests the throttle strategy picks. The first test
 * builds the Redis key from the keyspace resolver and the SESSION cookie, then reads the timeout
 * through the session repository. The second test holds a slow POST open with a latch from the
 * shared calls fixture, so a second POST on the same session arrives while the first still runs.
 * The third test calls the strategy directly on mock requests, with no HTTP involved.
 */
package com.el.core.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.el.core.Client;
import com.el.core.KeyspaceResolver;
import com.el.core.WebTest;
import com.el.core.session.SessionThrottleStrategy;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.session.ExpiringSession;
import org.springframework.session.SessionRepository;

public class RedisSessionTest extends WebTest {
  @Autowired
  private KeyspaceResolver keyspaceResolver;
  @Autowired
  private ObjectRedisTemplate redisTemplate;
  @Autowired
  private SessionRepository<? extends ExpiringSession> sessionRepository;

  @Test
  public void sessionsLiveInRedis() throws Exception {
    Client client = loggedIn("alice");
    String id = client.cookie("SESSION");
    // The key is the fixed prefix, the resolved session space and the cookie value, joined by
    // colons, so any change to the key layout fails here first.
    assertTrue(redisTemplate.hasKey("spring:session:" + keyspaceResolver.sessionSpace() + ":sessions:" + id));
    // 30 * 60 is 1800 seconds, a thirty-minute inactivity limit.
    assertEquals(30 * 60, sessionRepository.getSession(id).getMaxInactiveIntervalInSeconds());
    assertEquals(200, client.get("/principal").statusCode());
  }

  @Test
  public void throttleOfWritesWhileTheFirstRuns() throws Exception {
    Client client = loggedIn("alice");
    // A new latch is set before the first post, so the slow endpoint blocks until the countDown
    // below.
    calls.slow = new CountDownLatch(1);
    int before = calls.slowCalls.get();
    CompletableFuture<HttpResponse<String>> first = CompletableFuture.supplyAsync(() -> {
      try {
        return client.post("/slow", "");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    // Waits until the slow handler has been entered, so the next post overlaps it instead of
    // racing it.
    await(() -> calls.slowCalls.get() == before + 1);
    // The overlapping write is refused with 429 and never reaches the handler, which is why the
    // call count stays at before + 1.
    assertEquals(429, client.post("/slow", "").statusCode());
    assertEquals(before + 1, calls.slowCalls.get());

    // Releasing the latch lets the first request finish with 200; once it has finished, the same
    // session may write again.
    calls.slow.countDown();
    assertEquals(200, first.get().statusCode());
    assertEquals(200, client.post("/slow", "").statusCode());
  }

  @Test
  public void readsAndUploadsAreNotThrottled() {
    MockHttpServletRequest request = new MockHttpServletRequest("PUT", "/x");
    // ALL_POST throttles this PUT too, so the strategy is not tied to the POST method. A multipart
    // content type exempts the request, and a GET is not throttled.
    assertTrue(SessionThrottleStrategy.ALL_POST.shouldThrottle(request));
    request.setContentType("multipart/form-data; boundary=b");
    assertFalse(SessionThrottleStrategy.ALL_POST.shouldThrottle(request));
    assertFalse(SessionThrottleStrategy.ALL_POST.shouldThrottle(new MockHttpServletRequest("GET", "/x")));
  }
}
