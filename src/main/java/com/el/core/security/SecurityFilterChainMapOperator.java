/*
 * Rebuilds the security filter's path chains at runtime from the chain-map builder. A new
 * DefaultFilterChainManager is filled with the existing filter instances and the fresh chains,
 * then swapped into the live resolver. Until the swap, the old manager keeps serving requests.
 */
package com.el.core.security;

import com.el.core.security.filters.AbstractAuthzFilter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.shiro.web.filter.mgt.DefaultFilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecurityFilterChainMapOperator {

    private static final Logger log = LoggerFactory.getLogger(SecurityFilterChainMapOperator.class);

    private final SecurityFilter filter;
    private final SecurityFilterChainMapBuilder filterChainMapBuilder;

    SecurityFilterChainMapOperator(SecurityFilter filter, SecurityFilterChainMapBuilder filterChainMapBuilder) {
        this.filter = filter;
        this.filterChainMapBuilder = filterChainMapBuilder;
    }

    /**
     * Synchronized so two refreshes cannot interleave their renew, create and apply steps on the
     * shared authz filters.
     */
    public synchronized void refreshFilterChains() {

        final Map<String, String> filterChains = this.filterChainMapBuilder.build();
        final PathMatchingFilterChainResolver filterChainResolver =
            (PathMatchingFilterChainResolver) filter.getFilterChainResolver();
        DefaultFilterChainManager filterChainManager =
            (DefaultFilterChainManager) filterChainResolver.getFilterChainManager();

        /* create the filter chains aside, while the old ones serve, then put them in place */
        DefaultFilterChainManager newFilterChainManager = new DefaultFilterChainManager();
        // The same filter instances are reused, so only the chains change, not the filters.
        newFilterChainManager.setFilters(filterChainManager.getFilters());
        final List<AbstractAuthzFilter> authzFilters = filterChainManager.getFilters().values().stream()
            .filter(AbstractAuthzFilter.class::isInstance)
            .map(AbstractAuthzFilter.class::cast)
            .collect(Collectors.toList());
        // Creating chains sets path settings on Shiro path-matching filters, so the authz filters
        // start a renewed path set before the chains are made and apply it only after all of them
        // exist.
        authzFilters.forEach(AbstractAuthzFilter::renewAppliedPaths);
        filterChains.forEach(newFilterChainManager::createChain);
        authzFilters.forEach(AbstractAuthzFilter::applyRenewedPaths);
        // Requests see either the whole old chain set or the whole new one, never a half-built
        // manager.
        filterChainResolver.setFilterChainManager(newFilterChainManager);

        log.info("[CORE-SEC] security filter chains updated.");
    }
}
