/*
 * Checks the roles and permissions the security manager grants a subject, and the implies rules of
 * the test Perm type. The static alice() helper is shared with RbacResolverTest.
 */
package com.el.core.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.el.core.TestApplication;
import com.el.core.TestApplication.Perm;
import com.el.core.WebTest;
import com.el.core.security.auth.AuthRealmsSecurityManager;
import com.el.core.security.auth.SingletonPrincipalCollection;

import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.support.DelegatingSubject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RbacTest extends WebTest {
  @Autowired
  private AuthRealmsSecurityManager securityManager;

  static Subject alice(AuthRealmsSecurityManager securityManager) {
    // The subject wraps a one-principal collection and is marked authenticated by the true
    // argument, so checks reach the security manager without a session or an HTTP login.
    return new DelegatingSubject(SingletonPrincipalCollection.of(TestApplication.user("alice")), true, null, null,
        securityManager);
  }

  @Test
  public void rolesAndStringPermissionsOfThePrincipal() {
    Subject alice = alice(securityManager);
    assertTrue(alice.hasRole("user"));
    assertFalse(alice.hasRole("admin"));
    assertTrue(alice.isPermitted("order:read"));
    assertFalse(alice.isPermitted("invoice:read"));
    // Order:read also permits order:read:42, a narrower instance of the same permission.
    assertTrue(alice.isPermitted("order:read:42"));
    // An object permission is checked on the same subject as the string ones.
    assertTrue(alice.isPermitted(new Perm("report", "print")));
    alice.checkPermission("order:read");
    // checkPermission throws UnauthorizedException on denial, so the AssertionError is reached
    // only if the check wrongly passes.
    try {
      alice.checkPermission("order:write");
      throw new AssertionError("permitted");
    } catch (UnauthorizedException expected) {
    }
  }

  @Test
  public void permissionImpliesByResourceAndAction() {
    // A Perm implies another only when the resources match and its action is "*" or equal. A
    // concrete action never implies the wildcard, so order:read does not imply order:*.
    assertTrue(new Perm("order", "*").implies(new Perm("order", "write")));
    assertTrue(new Perm("order", "read").implies(new Perm("order", "read")));
    assertFalse(new Perm("order", "read").implies(new Perm("order", "write")));
    assertFalse(new Perm("order", "read").implies(new Perm("order", "*")));
    assertFalse(new Perm("order", "*").implies(new Perm("invoice", "read")));
  }
}
