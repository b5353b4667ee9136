/*
 * Customizes Spring Session's Redis HTTP session setup. The repository stores sessions under the
 * keyspace resolver's session namespace and turns the configured timeout, in minutes, into a
 * default max inactive interval in seconds. When the session.throttle property is set, it also
 * builds a RedisSessionThrottle whose lock timeout is the configured throttle, in seconds,
 * converted to milliseconds. That throttle uses the ALL_POST strategy when no
 * SessionThrottleStrategy bean exists.
 */
package com.el.core.redis.session;

import com.el.core.KeyspaceResolver;
import com.el.core.redis.ObjectRedisTemplate;
import com.el.core.session.SessionProperties;
import com.el.core.session.SessionThrottleStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.session.data.redis.RedisOperationsSessionRepository;
import org.springframework.session.data.redis.config.annotation.web.http.RedisHttpSessionConfiguration;

/**
 * Redis Session features Configuration
 *
 */
@Configuration
@EnableConfigurationProperties(SessionProperties.class)
public class RedisSessionConfig extends RedisHttpSessionConfiguration {

  private static final Logger log = LoggerFactory.getLogger(RedisSessionConfig.class);

  @Autowired
  private SessionProperties sessionProperties;
  @Autowired
  private KeyspaceResolver keyspaceResolver;

  /**
   * The qualifier picks the session-specific Redis template over any other RedisOperations bean.
   */
  public RedisOperationsSessionRepository sessionRepository(
      @Qualifier("sessionRedisTemplate") RedisOperations<Object, Object> sessionRedisTemplate,
      ApplicationEventPublisher applicationEventPublisher) {
    log.info("[CORE-SESS] sessionRepository (timeout: {}m)", sessionProperties.getTimeout());
    RedisOperationsSessionRepository sessionRepository = new RedisOperationsSessionRepository(sessionRedisTemplate);
    // With a publisher set, the repository can emit session lifecycle events such as deletion and
    // expiry into the application context.
    sessionRepository.setApplicationEventPublisher(applicationEventPublisher);
    sessionRepository.setRedisKeyNamespace(keyspaceResolver.sessionSpace());
    // Minutes to seconds; for example, a timeout of 30 becomes 1800.
    sessionRepository.setDefaultMaxInactiveInterval(sessionProperties.getTimeout() * 60);
    return sessionRepository;
  }

  @ConditionalOnProperty("session.throttle")
  @Bean
  public RedisSessionThrottle sessionThrottle(ObjectRedisTemplate redisTemplate, @Autowired(required = false) SessionThrottleStrategy throttleStrategy) {
    final Integer throttle = sessionProperties.getThrottle();

    if (throttleStrategy == null) {
      throttleStrategy = SessionThrottleStrategy.ALL_POST;
    }

    log.info("[CORE-SESS] sessionThrottle (timeout: {}s)", throttle);
    // Seconds to milliseconds; for example, a throttle of 5 gives a 5000 ms lock timeout, and the
    // 1000L makes the product a long.
    return new RedisSessionThrottle(keyspaceResolver, redisTemplate, throttleStrategy, throttle * 1000L);
  }

}
