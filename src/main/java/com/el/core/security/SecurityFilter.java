/*
 * Shiro servlet filter that, once built, uses the given security manager and a path-matching chain
 * resolver. The resolver's filter manager is first emptied, then given the anti-CSRF, authc and
 * any-roles filters, the custom filters and Shiro's anon filter. Chains are then created from the
 * path-pattern to chain-definition map, so chain definitions can refer only to filters registered
 * here. SecurityFilterChainMapOperator later replaces the manager inside this same resolver.
 */
package com.el.core.security;

import com.el.core.security.auth.AuthRealmsSecurityManager;
import com.el.core.security.filters.AntiCsrfFilter;
import com.el.core.security.filters.AnyRolesFilter;
import com.el.core.security.filters.AuthcFilter;
import com.el.core.security.filters.CustomFilter;

import java.util.List;
import java.util.Map;

import org.apache.shiro.web.filter.mgt.DefaultFilter;
import org.apache.shiro.web.filter.mgt.FilterChainManager;
import org.apache.shiro.web.filter.mgt.PathMatchingFilterChainResolver;
import org.apache.shiro.web.servlet.AbstractShiroFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SecurityFilter extends AbstractShiroFilter {

    private static final Logger log = LoggerFactory.getLogger(SecurityFilter.class);

    SecurityFilter(AuthRealmsSecurityManager webSecurityManager,
                   List<CustomFilter> customFilters,
                   Map<String, String> filterChains,
                   AuthcChecker authcChecker, RequestChecker antiCsrfChecker) {

        setSecurityManager(webSecurityManager);


        final PathMatchingFilterChainResolver filterChainResolver =
                createFilterChainResolver(customFilters, filterChains, authcChecker, antiCsrfChecker);
        setFilterChainResolver(filterChainResolver);
    }

    private PathMatchingFilterChainResolver
    createFilterChainResolver(List<CustomFilter> customFilters,
                              Map<String, String> filterChains,
                              AuthcChecker authcChecker, RequestChecker antiCsrfChecker) {

        final PathMatchingFilterChainResolver filterChainResolver = new PathMatchingFilterChainResolver();

        // config chain
        final FilterChainManager filterChainManager = filterChainResolver.getFilterChainManager();
        // Removes Shiro's default filters, so the chains can use only the filters registered
        // below.
        filterChainManager.getFilters().clear();

        // filter: anticsrf
        addFilter(filterChainManager, new AntiCsrfFilter(antiCsrfChecker));

        // filter: authc
        final AuthcFilter authc = new AuthcFilter(authcChecker);
        // The same AuthcFilter instance is handed to AnyRolesFilter, so the two share one
        // authentication step.
        addFilter(filterChainManager, authc);

        // filter: roles
        addFilter(filterChainManager, new AnyRolesFilter(authc));

        // filters: custom filters
        customFilters.forEach((filter) -> addFilter(filterChainManager, filter));

        // filter: anon (anonymous access)
        filterChainManager.addFilter(DefaultFilter.anon.name(), DefaultFilter.anon.newInstance());

        // path chains
        filterChains.forEach(filterChainManager::createChain);

        // Chains are created only after every filter is in place, because creating a chain looks
        // its filters up by name.
        return filterChainResolver;
    }

    private void addFilter(FilterChainManager filterChainManager,
                           CustomFilter filter) {
        // Registered under the filter's own name, which chain definitions must use.
        filterChainManager.addFilter(filter.getFilterName(), filter);
    }
}
