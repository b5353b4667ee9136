/*
 * PrincipalCollection that holds a single RbacPrincipal for code that only reads the primary
 * principal. Only getPrimaryPrincipal and isEmpty answer. Every lookup, view, realm query and
 * iteration throws a DevError, so it fits only where the collection is never searched or looped
 * over.
 */
package com.el.core.security.auth;

import com.el.core.DevError;
import com.el.core.security.rbac.RbacPrincipal;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.shiro.subject.PrincipalCollection;

public class SingletonPrincipalCollection implements PrincipalCollection {
    private final RbacPrincipal principal;

    @Override
    public Object getPrimaryPrincipal() {
        return principal;
    }

    @Override
    public <T> T oneByType(Class<T> type) {
        throw DevError.unexpected();
    }

    @Override
    public <T> Collection<T> byType(Class<T> type) {
        throw DevError.unexpected();
    }

    @Override
    public List asList() {
        throw DevError.unexpected();
    }

    @Override
    public Set asSet() {
        throw DevError.unexpected();
    }

    @Override
    public Collection fromRealm(String realmName) {
        throw DevError.unexpected();
    }

    @Override
    public Set<String> getRealmNames() {
        throw DevError.unexpected();
    }

    @Override
    public boolean isEmpty() {
        // Reports non-empty even if the held principal is null.
        return false;
    }

    @Override
    public Iterator iterator() {
        // Code that loops over principals, such as a for-each over the collection, fails here.
        throw DevError.unexpected();
    }

    private SingletonPrincipalCollection(RbacPrincipal principal) {
        this.principal = principal;
    }

    /**
     * The argument is stored without a null check.
     */
    public static SingletonPrincipalCollection of(RbacPrincipal principal){
        return new SingletonPrincipalCollection(principal);
    }
}
