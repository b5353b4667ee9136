/*
 * Shiro authorizer that answers every role and permission question from the primary principal,
 * which must be an RbacPrincipal carrying its own roles and permissions. Each method casts that
 * principal and asks it directly, with no realm lookup in this class. Permission strings go
 * through the resolver when one was given. Otherwise each granted string is compared as a wildcard
 * permission. Batch forms return one result per input in input order. Null or empty input yields
 * an empty array or true. The check methods throw UnauthorizedException on the first failure.
 */
package com.el.core.security.rbac;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Authorizer;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.permission.PermissionResolver;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link org.apache.shiro.authz.Authorizer}.
 * <p>对用户鉴权时，依据主<i>principal</i>（{@link RbacPrincipal}）自身携带的角色和权限.
 *
 * @see RbacPrincipalService#getPrincipal()
 */
public class RbacAuthorizer implements Authorizer {

  private static final Logger log = LoggerFactory.getLogger(RbacAuthorizer.class);

  /**
   * May be null, which changes how string permissions are evaluated.
   */
  private final PermissionResolver permissionResolver;

  public RbacAuthorizer(PermissionResolver permissionResolver) {
    this.permissionResolver = permissionResolver;
  }

  /**
   * Throws ClassCastException when the primary principal is not an RbacPrincipal.
   */
  private RbacPrincipal toRbacPrincipal(PrincipalCollection principals) {
    return (RbacPrincipal) principals.getPrimaryPrincipal();
  }

  /**
   * True as soon as any granted object permission implies the requested one, and false when none
   * does. Each granted permission's own implies decides; for example, a full-control
   * RbacPermission covers every action on its resource.
   */
  private boolean implies(RbacPrincipal principal, Permission permission) {
    return principal.getObjectPermissions().stream().anyMatch(p -> p.implies(permission));
  }

  private boolean implies(RbacPrincipal principal, String permission) {
    // With a resolver, the string becomes a Permission and is checked against object permissions
    // only, so string permissions are ignored.
    if (permissionResolver != null) {
      return implies(principal, permissionResolver.resolvePermission(permission));
    }
    // Without a resolver, each granted string is parsed as a WildcardPermission and tested against
    // the request; for example, granted "user:*" implies "user:edit". Object permissions are
    // ignored on this path.
    return principal.getStringPermissions().stream()
        .anyMatch(p -> new WildcardPermission(p).implies(new WildcardPermission(permission)));
  }

  /**
   * String form: whether a resolver was given decides which granted permissions count.
   */
  @Override
  public boolean isPermitted(PrincipalCollection principals, String permission) {
    RbacPrincipal principal = toRbacPrincipal(principals);
    boolean result = implies(principal, permission);
    log.trace("[EDP-IAM] {} isPermitted {} ? {}", principal, permission, result);
    return result;
  }

  @Override
  public boolean isPermitted(PrincipalCollection principals, Permission permission) {
    RbacPrincipal principal = toRbacPrincipal(principals);
    boolean result = implies(principal, permission);
    log.trace("[EDP-IAM] {} isPermitted {} ? {}", principal, permission, result);
    return result;
  }

  @Override
  public boolean[] isPermitted(PrincipalCollection principals, String... permissions) {
    // Null or empty input returns an empty array without touching the principal, so the cast
    // cannot fail in that case.
    if (null != permissions && permissions.length > 0) {
      RbacPrincipal principal = toRbacPrincipal(principals);
      boolean[] results = new boolean[permissions.length];
      int i = 0;
      for (String permission : permissions) {
        // results[k] answers permissions[k]. For example, asking "a" and "b" with only "a" granted
        // gives [true, false].
        results[i++] = implies(principal, permission);
      }
      log.trace("[EDP-IAM] {} isPermitted {} ? {}", principal, Arrays.toString(permissions),
          Arrays.toString(results));
      return results;
    }
    return new boolean[0];
  }

  @Override
  public boolean[] isPermitted(PrincipalCollection principals, List<Permission> permissions) {
    // Same order-preserving layout as the string form. A null or empty list yields an empty array.
    if (null != permissions && !permissions.isEmpty()) {
      RbacPrincipal principal = toRbacPrincipal(principals);
      boolean[] results = new boolean[permissions.size()];
      int i = 0;
      for (Permission permission : permissions) {
        results[i++] = implies(principal, permission);
      }
      log.trace("[EDP-IAM] {} isPermitted {} ? {}", principal, permissions,
          Arrays.toString(results));
      return results;
    }
    return new boolean[0];
  }

  @Override
  public boolean isPermittedAll(PrincipalCollection principals, String... permissions) {
    // True for null or empty input. Otherwise the check stops at the first permission that is not
    // implied.
    if (permissions != null && permissions.length > 0) {
      RbacPrincipal principal = toRbacPrincipal(principals);
      return Stream.of(permissions).allMatch(permission -> implies(principal, permission));
    }
    return true;
  }

  @Override
  public boolean isPermittedAll(PrincipalCollection principals,
      Collection<Permission> permissions) {
    // As in the varargs form, empty means permitted, and checking stops at the first miss.
    if (permissions != null && !permissions.isEmpty()) {
      RbacPrincipal principal = toRbacPrincipal(principals);
      return permissions.stream().allMatch(permission -> implies(principal, permission));
    }
    return true;
  }

  @Override
  public void checkPermission(PrincipalCollection principals, String permission)
      throws AuthorizationException {
    // Delegates to isPermitted, so the same resolution rules and trace logging apply.
    if (!isPermitted(principals, permission)) {
      throw new UnauthorizedException(
          "[EDP-IAM] Subject does not have permission [" + permission + "]");
    }
  }

  @Override
  public void checkPermission(PrincipalCollection principals, Permission permission)
      throws AuthorizationException {
    if (!isPermitted(principals, permission)) {
      throw new UnauthorizedException(
          "[EDP-IAM] Subject does not have permission [" + permission + "]");
    }
  }

  @Override
  public void checkPermissions(PrincipalCollection principals, String... permissions)
      throws AuthorizationException {
    // Checks in order and throws on the first missing permission. A null array or an empty array
    // passes.
    if (null != permissions) {
      for (String permission : permissions) {
        checkPermission(principals, permission);
      }
    }
  }

  @Override
  public void checkPermissions(PrincipalCollection principals, Collection<Permission> permissions)
      throws AuthorizationException {
    // Same order and null handling as the string form.
    if (null != permissions) {
      for (Permission permission : permissions) {
        checkPermission(principals, permission);
      }
    }
  }

  @Override
  public boolean hasRole(PrincipalCollection principals, String roleIdentifier) {
    // The principal answers role membership itself; by default, an exact lookup in getRoles.
    RbacPrincipal principal = toRbacPrincipal(principals);
    boolean result = principal.hasRole(roleIdentifier);
    log.trace("[EDP-IAM] {} hasRole {} ? {}", principal, roleIdentifier, result);
    return result;
  }

  @Override
  public boolean hasAllRoles(PrincipalCollection principals,
      Collection<String> roleIdentifiers) {
    // A null or empty role list counts as having all roles.
    if (null != roleIdentifiers && !roleIdentifiers.isEmpty()) {
      RbacPrincipal principal = toRbacPrincipal(principals);
      boolean result = roleIdentifiers.stream().allMatch(principal::hasRole);
      log.trace("[EDP-IAM] {} hasAllRoles {} ? {}", principal, roleIdentifiers, result);
      return result;
    }
    return true;
  }

  @Override
  public boolean[] hasRoles(PrincipalCollection principals, List<String> roleIdentifiers) {
    // One answer per role, in list order. Null or empty input gives an empty array.
    if (null != roleIdentifiers && !roleIdentifiers.isEmpty()) {
      RbacPrincipal principal = toRbacPrincipal(principals);
      boolean[] results = new boolean[roleIdentifiers.size()];
      int i = 0;
      for (String role : roleIdentifiers) {
        results[i++] = principal.hasRole(role);
      }
      log.trace("[EDP-IAM] {} hasRoles {} ? {}", principal, roleIdentifiers,
          Arrays.toString(results));
      return results;
    }
    return new boolean[0];
  }

  @Override
  public void checkRole(PrincipalCollection principals, String roleIdentifier)
      throws AuthorizationException {
    if (!hasRole(principals, roleIdentifier)) {
      throw new UnauthorizedException("Subject does not have role [" + roleIdentifier + "]");
    }
  }

  @Override
  public void checkRoles(PrincipalCollection principals, Collection<String> roleIdentifiers)
      throws AuthorizationException {
    // Throws on the first role the subject lacks. A null collection passes.
    if (null != roleIdentifiers) {
      for (String role : roleIdentifiers) {
        checkRole(principals, role);
      }
    }
  }

  @Override
  public void checkRoles(PrincipalCollection principals, String... roleIdentifiers)
      throws AuthorizationException {
    if (null != roleIdentifiers) {
      for (String role : roleIdentifiers) {
        checkRole(principals, role);
      }
    }
  }
}
