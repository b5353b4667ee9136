/*
 * Configuration bound from the storage property prefix, with Lombok generating the accessors that
 * binding uses.
 */
package com.el.core.storage;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("storage")
public class StorageProperties {
    /**
     * Root folder of the repositories
     */
    private String location;
}
