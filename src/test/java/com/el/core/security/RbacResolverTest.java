/*
 * Checks permission resolution under the alternative configuration, reusing RbacTest.alice to
 * build a subject without any login. Against RbacTest, alice here gains invoice:read and loses
 * order:read, while report:print holds in both, so the permission set depends on the
 * configuration.
 */
package com.el.core.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.el.core.AltWebTest;
import com.el.core.security.auth.AuthRealmsSecurityManager;

import org.apache.shiro.subject.Subject;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class RbacResolverTest extends AltWebTest {
  @Autowired
  private AuthRealmsSecurityManager securityManager;

  @Test
  public void resolvedPermissionsAmongObjectPermissions() {
    Subject alice = RbacTest.alice(securityManager);
    assertTrue(alice.isPermitted("invoice:read"));
    assertTrue(alice.isPermitted("report:print"));
    assertFalse(alice.isPermitted("order:read"));
  }
}
