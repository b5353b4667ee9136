package com.el.core.event.sock;

import com.el.core.event.EventMessageConverter;

/**
 * Demo of {@link EventMessageConverter}
 */
public class DemoEventMessageConverter implements EventMessageConverter {}
