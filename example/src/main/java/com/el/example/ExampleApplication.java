/*
 * Starts a Spring Boot application that scans both the el-core and example packages, so the core's
 * security beans find the realm, API, filter paths and converter defined here. On login, Realm
 * turns the form username into an Account wrapping a User with one role chosen by that name. The
 * Account's credentials are the user name itself, so the accepted password for each account is its
 * own name. Configured filter paths are bound into FilterPaths and handed to the core. Reports
 * adds one admin endpoint that those paths can guard.
 */
package com.el.example;

import com.el.core.event.EventMessageConverter;
import com.el.core.event.sock.DemoEventMessageConverter;
import com.el.core.security.SecurityApi;
import com.el.core.security.SecurityFilterPathProvider;
import com.el.core.security.SimpleSecurityFilterPath;
import com.el.core.security.auth.AuthAccount;
import com.el.core.security.auth.AuthToken;
import com.el.core.security.auth.FormRealm;
import com.el.core.security.auth.FormToken;
import com.el.core.security.auth.SingletonPrincipalCollection;
import com.el.core.security.rbac.RbacPrincipal;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.shiro.authc.credential.SimpleCredentialsMatcher;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * An application of el-core: the accounts alice (role user) and admin (role admin), passwords as the names.
 */
@SpringBootApplication(scanBasePackages = {"com.el.core", "com.el.example"})
public class ExampleApplication {
  private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

  public static void main(String[] args) {
    SpringApplication.run(ExampleApplication.class, args);
  }

  // Principal with exactly one role and empty string and object permission sets.
  public static class User implements RbacPrincipal {
    private final String name;
    private final Set<String> roles;

    User(String name, String role) {
      this.name = name;
      // Collections.singleton gives an immutable one-element set, which getRoles returns directly.
      this.roles = Collections.singleton(role);
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public Set<String> getRoles() {
      return roles;
    }

    @Override
    public Set<String> getStringPermissions() {
      return Collections.emptySet();
    }

    @Override
    public Set<Permission> getObjectPermissions() {
      return Collections.emptySet();
    }
  }

  // Adapts a User for the realm: the principal collection holds only the user, and the credentials
  // are the user's name.
  public static class Account implements AuthAccount {
    private final User user;

    Account(User user) {
      this.user = user;
    }

    @Override
    public PrincipalCollection getPrincipals() {
      return SingletonPrincipalCollection.of(user);
    }

    @Override
    public Object getCredentials() {
      return user.getName();
    }

    @Override
    public String getCredentialsSalt() {
      return null;
    }
  }

  @Component
  public static class Realm extends FormRealm {
    public Realm() {
      super(FormToken.class);
      // SimpleCredentialsMatcher tests the submitted password for equality with
      // Account.getCredentials, which is the user name, so "alice"/"alice" matches and "alice"/"x"
      // does not.
      setCredentialsMatcher(new SimpleCredentialsMatcher());
    }

    @Override
    protected Optional<Account> fetchAccount(AuthToken token) {
      // For a FormToken the principal is the username parameter, so the cast to String holds.
      String name = (String) token.getPrincipal();
      // Only "alice" and "admin" are known: alice gets role user and admin gets role admin. Any
      // other name, or null, gives empty; for example "bob" yields no account.
      return "alice".equals(name) || "admin".equals(name) ?
          Optional.of(new Account(new User(name, "alice".equals(name) ? "user" : "admin"))) : Optional.empty();
    }

    @Override
    protected void initAuthorization(AuthToken authToken, Principal principal) {}
  }

  @RestController
  public static class Api extends SecurityApi {
    @Override
    protected void onLogout(Object principal) {
      log.info("logged out: {}", principal);
    }
  }

  /** Filter paths bound from the properties {@code example.paths[n].paths} and {@code example.paths[n].roles}. */
  public static class FilterPaths implements SecurityFilterPathProvider {
    /**
     * One mutable list: property binding fills it through getPaths, and getFilterPaths hands the
     * same list to the core.
     */
    private final List<SimpleSecurityFilterPath> paths = new ArrayList<>();

    public List<SimpleSecurityFilterPath> getPaths() {
      return paths;
    }

    @Override
    public List<SimpleSecurityFilterPath> getFilterPaths() {
      return paths;
    }
  }

  @Bean
  @ConfigurationProperties("example")
  public FilterPaths filterPaths() {
    return new FilterPaths();
  }

  @Bean
  public EventMessageConverter eventMessageConverter() {
    return new DemoEventMessageConverter();
  }

  @RestController
  public static class Reports {
    /**
     * Carries no access check of its own; any restriction to admins comes from the configured
     * filter paths.
     */
    @GetMapping("/admin/report")
    public String report() {
      return "report for admins";
    }
  }
}
