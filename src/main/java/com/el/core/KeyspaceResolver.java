package com.el.core;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Redis key names of this application, by {@code spring.application.name}.
 */
@Component
public class KeyspaceResolver {

  @Value("${spring.application.name:el}")
  private String applicationName;

  public String sessionSpace() {
    return applicationName + ":session";
  }

  public String queueSpace() {
    return applicationName + ":queue";
  }
}
