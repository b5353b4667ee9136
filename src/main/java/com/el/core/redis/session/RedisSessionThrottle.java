package com.el.core.redis.session;

import com.el.core.KeyspaceResolver;
import com.el.core.redis.ObjectRedisTemplate;
import com.el.core.session.SessionThrottle;
import com.el.core.session.SessionThrottleStrategy;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.BoundValueOperations;

/**
 * Redis backed session throttle
 *
 */
public class RedisSessionThrottle extends SessionThrottle {

  private static final Logger log = LoggerFactory.getLogger(RedisSessionThrottle.class);

  final private KeyspaceResolver keyspaceResolver;
  final private ObjectRedisTemplate redisTemplate;
  final private SessionThrottleStrategy throttleStrategy;
  final private long captureTimeout;

  @Override
  protected boolean shouldThrottle(HttpServletRequest request) {
    return throttleStrategy.shouldThrottle(request);
  }

  @Override
  protected String throttleOf(HttpServletRequest request) {
    // The key is per session and per URI, so different sessions never block each other on the same
    // URI. getSession() creates a session if the request has none.
    return keyspaceResolver.sessionSpace() + ":throttle:" + request.getSession().getId() + ":" + request.getRequestURI();
  }

  @Override
  protected boolean captureThrottle(String throttle) {
    return lock(throttle, captureTimeout);
  }

  @Override
  protected void releaseThrottle(String throttle) {
    unlock(throttle);
  }

  /**
   * Redis based lock; the stored value is the time the lock expires at.
   */
  private boolean lock(final String key, final long msOfTimeout) {

    log.trace("[CORE-SESS] LOCK `{}` for {}ms ...", key, msOfTimeout);

    BoundValueOperations<String, Object> ops = redisTemplate.boundValueOps(key);

    final long now = System.currentTimeMillis();

    // Try to set default value for this key
    // Set this key's value to be expired at: {now} + {msOfTimeout} + 1
    // return true iff it is absent before
    if (ops.setIfAbsent(now + msOfTimeout + 1)) {
      // setIfAbsent() sets the key without an expiration time, so configure it here
      ops.expire(msOfTimeout, TimeUnit.MILLISECONDS);
      log.trace("[CORE-SESS] LOCKED.");
      return true;
    }

    // If expiration happened:
    Long exp = (Long) ops.get();
    // The lock is stale if its stored expiry has passed, or if the key expired between setIfAbsent
    // and get.
    if (exp == null || exp < now) {
      // getAndSet is atomic, so only the caller that gets back a stale value takes the lock. A
      // caller that loses the race has still written its own expiry, which is only a few
      // milliseconds off.
      Long old = (Long) ops.getAndSet(now + msOfTimeout + 1);
      if (old == null || old < now) {
        // With now=1000 and a timeout of 5000, the stored value is 6001. A caller at 6001 still
        // fails, because the check is strict; a caller at 6002 succeeds.
        ops.expire(msOfTimeout, TimeUnit.MILLISECONDS);
        log.trace("[CORE-SESS] LOCKED: `{} < {}` is true", exp, now);
        return true;
      }
    }

    log.trace("[CORE-SESS] LOCK FAILED: `{} < {}` is false", exp, now);
    return false;
  }

  /**
   * Release the lock
   */
  private void unlock(final String key) {
    // The key is deleted whoever holds it, so the next lock() succeeds through setIfAbsent.
    redisTemplate.delete(key);
    log.trace("[CORE-SESS] UNLOCKED: {}", key);
  }

  public RedisSessionThrottle(KeyspaceResolver keyspaceResolver, ObjectRedisTemplate redisTemplate,
                              SessionThrottleStrategy throttleStrategy, long captureTimeout) {
    this.keyspaceResolver = keyspaceResolver;
    this.redisTemplate = redisTemplate;
    this.throttleStrategy = throttleStrategy;
    this.captureTimeout = captureTimeout;
  }

}
