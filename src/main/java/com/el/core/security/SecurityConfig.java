/*
 * Spring configuration that assembles the Shiro-based web security. It builds the security manager
 * from every AuthRealm bean, adding a captcha check to form realms when captcha is enabled. A
 * single SecurityFilter, mapped to all URLs, gets that manager, any custom filters, the initial
 * path chains from the chain-map builder, the authc checker and an anti-CSRF check. The chain-map
 * operator shares that filter and builder so chains can be rebuilt later. A CORS filter is added
 * only when a CORS origin is configured.
 */
package com.el.core.security;

import com.el.core.security.auth.AuthListener;
import com.el.core.security.auth.AuthRealm;
import com.el.core.security.auth.AuthRealmsSecurityManager;
import com.el.core.security.auth.FormCaptchaChecker;
import com.el.core.security.auth.FormRealm;
import com.el.core.security.filters.CustomFilter;
import com.el.core.security.filters.CustomFilterProvider;
import com.el.core.web.OpResult;

import java.util.Collections;
import java.util.List;

import org.apache.shiro.authz.permission.PermissionResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;

@Configuration
@EnableConfigurationProperties(SecurityProperties.class)
public class SecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(SecurityConfig.class);

    @Bean
    public FilterRegistrationBean
    securityFilterRegistrationBean(SecurityFilter securityFilter) {

        log.info("[CORE-SEC] securityFilterRegistrationBean");

        // Registers the security filter for every URL, passing targetFilterLifecycle=true as an
        // init parameter.
        FilterRegistrationBean bean = new FilterRegistrationBean();
        bean.setFilter(securityFilter);
        bean.addInitParameter("targetFilterLifecycle", "true");
        bean.addUrlPatterns("/*");

        return bean;
    }

    /**
     * Used only when the application defines no AuthcChecker of its own.
     */
    @ConditionalOnMissingBean(AuthcChecker.class)
    @Bean
    public AuthcChecker authcChecker() {
        return AuthcChecker.OK;
    }

    @Bean
    public SecurityFilter securityFilter(SecurityProperties securityProperties,
                                         AuthRealmsSecurityManager securityManager,
                                         @Autowired(required = false) CustomFilterProvider filterProvider,
                                         SecurityFilterChainMapBuilder filterChainsBuilder,
                                         AuthcChecker authcChecker) {
        log.info("[CORE-SEC] securityFilter: {}", securityProperties);

        // The xsrf flag is read on each request: when it is off every request passes, when on the
        // request must carry a valid XSRF token.
        final RequestChecker antiCsrfChecker = r -> !securityProperties.xsrfEnabled() || SecurityUtil.checkXsrfToken(r);

        // Without a CustomFilterProvider bean, no custom filters are registered.
        final List<CustomFilter> customFilters = filterProvider == null ? Collections.emptyList() : filterProvider.filters();
        // build() runs once here for the startup chains; later changes need
        // SecurityFilterChainMapOperator.refreshFilterChains.
        return new SecurityFilter(securityManager, customFilters,
            filterChainsBuilder.build(), authcChecker, antiCsrfChecker);
    }

    @Bean
    public SecurityFilterChainMapBuilder securityFilterChainsBuilder(SecurityFilterPathProvider filterPathProvider) {

        log.info("[CORE-SEC] securityFilterChainsBuilder");

        return new SecurityFilterChainMapBuilder(filterPathProvider);
    }

    @Bean
    public SecurityFilterChainMapOperator securityFilterChainsOperator(SecurityFilter securityFilter,
                                                                       SecurityFilterChainMapBuilder filterChainsBuilder) {

        log.info("[CORE-SEC] securityFilterChainsOperator");

        // The operator holds the same filter instance Spring injects elsewhere, so a refresh
        // changes the live request filtering.
        return new SecurityFilterChainMapOperator(securityFilter, filterChainsBuilder);
    }

    @Bean
    public AuthRealmsSecurityManager
    authRealmsSecurityManager(List<AuthRealm> realms,
                              SecurityProperties securityProperties,
                              @Autowired(required = false) PermissionResolver permissionResolver,
                              @Autowired(required = false) List<AuthListener> listeners) {
        // A null PermissionResolver is logged as string permissions, an injected one as object
        // permissions.
        log.info("[CORE-SEC] authRealmsSecurityManager: {} realms and {} listeners (NOTICE: permission is {})", realms.size(),
                (listeners == null ? 0 : listeners.size()),
                (permissionResolver != null ? "object" : "string"));

        // Mutates the injected realms before the manager is built; only FormRealm instances get
        // the FormCaptchaChecker.
        if (securityProperties.captchaEnabled()) {
            realms.stream().filter(r -> r instanceof FormRealm).forEach(r -> r.setTokenCheck(new FormCaptchaChecker()));
        }

        // A missing listener list becomes an empty list, so the manager never receives null
        // listeners.
        return new AuthRealmsSecurityManager(realms, permissionResolver, listeners == null ? Collections.emptyList() : listeners);
    }

    @Bean
    public SecurityBeanLifecycleProcessor securityBeanLifecycleProcessor() {

        log.info("[CORE-SEC] securityBeanLifecycleProcessor");

        return new SecurityBeanLifecycleProcessor();
    }

    // ==== cors
    @ConditionalOnProperty("security.cors")
    @Bean
    public FilterRegistrationBean corsFilterRegistrationBean(SecurityProperties securityProperties) {

        final String allowedOrigin = securityProperties.allowedOrigin();
        log.info("[CORE-SEC] CORS enabled with {}", allowedOrigin);

        // Order 0 places CORS handling at the front of the registered filter order, before
        // requests reach later filters such as the security filter.
        final FilterRegistrationBean bean = new FilterRegistrationBean(new CorsFilter(corsConfigSource(allowedOrigin)));
        bean.setOrder(0);
        return bean;
    }

    private UrlBasedCorsConfigurationSource corsConfigSource(String allowedOrigin) {
        final UrlBasedCorsConfigurationSource source = new UrlBasedCorsConfigurationSource();
        final CorsConfiguration config = new CorsConfiguration();
        // Credentials are allowed for the single configured origin, with every header and method
        // accepted on every path.
        config.setAllowCredentials(true);
        config.addAllowedOrigin(allowedOrigin);
        config.addAllowedHeader("*");
        config.addAllowedMethod("*");
        // Exposes the OpResult header so browser scripts on the allowed origin can read it.
        config.addExposedHeader(OpResult.HTTP_HEADER_ATTR);
        source.registerCorsConfiguration("/**", config);
        return source;
    }
}
