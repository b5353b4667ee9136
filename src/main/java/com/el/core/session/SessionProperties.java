/*
 * Binds the "session" configuration prefix to a timeout and a throttle value that stays null when
 * unset.
 */
package com.el.core.session;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("session")
public class SessionProperties {
    private int timeout;

    private Integer throttle;
}
