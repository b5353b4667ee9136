package com.el.core.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsonUtil {
  private static final Logger log = LoggerFactory.getLogger(JsonUtil.class);

  private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JavaTimeModule());

  /**
   * @return JSON text of the object, or "" when it cannot be written
   */
  public static String toJsonOrEmpty(Object object) {
    try {
      return MAPPER.writeValueAsString(object);
    } catch (IOException e) {
      log.warn("[CORE-JSON] cannot write {}: {}", object, e.getMessage());
      return "";
    }
  }

  /**
   * @return the object read, or empty when the text cannot be read
   */
  public static <T> Optional<T> fromJson(String json, Class<T> clazz) {
    try {
      return Optional.ofNullable(MAPPER.readValue(json, clazz));
    } catch (IOException e) {
      log.warn("[CORE-JSON] cannot read {}: {}", clazz, e.getMessage());
      return Optional.empty();
    }
  }
}
