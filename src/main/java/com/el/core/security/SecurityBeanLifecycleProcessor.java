package com.el.core.security;

import org.apache.shiro.spring.LifecycleBeanPostProcessor;

/**
 * Inits and destroys Shiro's beans: the realms and the security manager.
 */
public class SecurityBeanLifecycleProcessor extends LifecycleBeanPostProcessor {
}
