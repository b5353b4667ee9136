/*
 * Turns the provider's filter paths into a map from path pattern to filter chain, skipping paths
 * that are not valid. The LinkedHashMap keeps the provider's order. A later path with a pattern
 * already present replaces that chain but keeps the earlier entry's position.
 */
package com.el.core.security;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the filter chains, path pattern to filter chain, of the provider's valid filter paths in order.
 */
public class SecurityFilterChainMapBuilder {

    private static final Logger log = LoggerFactory.getLogger(SecurityFilterChainMapBuilder.class);

    private final SecurityFilterPathProvider filterPathProvider;

    SecurityFilterChainMapBuilder(SecurityFilterPathProvider filterPathProvider) {
        this.filterPathProvider = filterPathProvider;
    }

    public Map<String, String> build() {
        final Map<String, String> filterChains = new LinkedHashMap<>();
        filterPathProvider.getFilterPaths().stream()
            .filter(SecurityFilterPath::valid)
            .forEach(path -> filterChains.put(path.getPathPattern(), path.getFilterChain()));
        log.info("[CORE-SEC] filter chains: {}", filterChains);
        return filterChains;
    }
}
