/*
 * Wires event messaging over one Redis pub/sub channel named by the keyspace resolver's queue
 * space, and is enabled by the event.redismq property. The subscriber bean registers a listener on
 * the container that deserializes each message body with the template's value serializer and hands
 * the same EventMessage to every EventConsumer in turn. The publisher bean sends through the same
 * template to the same channel, so both sides share the topic and the serializer.
 */
package com.el.core.redis.pubsub;

import com.el.core.KeyspaceResolver;
import com.el.core.event.EventConsumer;
import com.el.core.event.EventMessage;
import com.el.core.event.EventPublisher;
import com.el.core.redis.ObjectRedisTemplate;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.listener.Topic;

/**
 * Configuration for Redis Pub/Sub MQ.
 *
 */
@ConditionalOnProperty("event.redismq")
@Configuration
public class RedisPubSubConfig {

  private static final Logger log = LoggerFactory.getLogger(RedisPubSubConfig.class);

  @Autowired
  private KeyspaceResolver keyspaceResolver;
  @Autowired
  private ObjectRedisTemplate redisTemplate;

  @Bean
  public Topic redisPubSubTopic() {
    return new ChannelTopic(keyspaceResolver.queueSpace());
  }

  @Bean
  public MessageListener redisSubscriber(RedisMessageListenerContainer redisMessageListenerContainer, List<EventConsumer> eventConsumers) {
    // Calling the bean method directly inside a @Configuration class returns the container-managed
    // Topic bean, not a fresh instance.
    Topic topic = redisPubSubTopic();
    MessageListener subscriber = (Message message, byte[] pattern) -> {
      // The cast requires the body to have been written as an EventMessage through this same
      // serializer, as redisPublisher does.
      EventMessage eventMessage = (EventMessage)redisTemplate.getValueSerializer().deserialize(message.getBody());
      log.trace("[CORE-REDIS-MQ] message ARRIVED: {}", eventMessage);
      // Consumers run one after another on the listener thread; an exception from one skips the
      // rest for this message.
      eventConsumers.forEach(c -> c.consume(eventMessage));
    };
    redisMessageListenerContainer.addMessageListener(subscriber, topic);
    log.info("[CORE-REDIS-MQ] sub on {} with {} consumers.", topic, eventConsumers.size());
    return subscriber;
  }

  @Bean
  public EventPublisher redisPublisher() {
    // The channel name is fixed once, when this bean is created.
    String channel = redisPubSubTopic().getTopic();
    log.info("[CORE-REDIS-MQ] pub on {}", channel);

    // convertAndSend serializes with the template's value serializer, which the subscriber
    // reverses.
    return eventMessage -> redisTemplate.convertAndSend(channel, eventMessage);
  }

}
