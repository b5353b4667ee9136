/*
 * Redis template bean with plain-string keys. Only the key serializer is set here, so values use
 * RedisTemplate's default JDK serialization.
 */
package com.el.core.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Component;

/**
 * Redis template of String keys and JDK serialized values.
 */
@Component
public class ObjectRedisTemplate extends RedisTemplate<String, Object> {

  @Autowired
  public ObjectRedisTemplate(RedisConnectionFactory connectionFactory) {
    // Serializers must be in place before Spring initializes the template.
    setKeySerializer(new StringRedisSerializer());
    setConnectionFactory(connectionFactory);
  }
}
