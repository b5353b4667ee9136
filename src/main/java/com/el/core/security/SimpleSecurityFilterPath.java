/*
 * Filter path built from a path pattern and a role list, giving the chain "anticsrf,
 * anyroles[roles]". It is valid only when both values contain non-whitespace text. Equality and
 * hash code use only paths.
 */
package com.el.core.security;

import org.springframework.util.StringUtils;

public class SimpleSecurityFilterPath implements SecurityFilterPath {

    private String paths;
    private String roles;

    @Override
    public boolean valid() {
        return StringUtils.hasText(paths) && StringUtils.hasText(roles);
    }

    @Override
    public String getPathPattern() {
        return paths;
    }

    @Override
    public String getFilterChain() {
        // Roles are inserted verbatim; for example roles "admin,user" gives "anticsrf,
        // anyroles[admin,user]".
        return "anticsrf, anyroles[" + roles + "]";
    }

    public String getPaths() {
        return this.paths;
    }

    public String getRoles() {
        return this.roles;
    }

    public void setPaths(String paths) {
        this.paths = paths;
    }

    public void setRoles(String roles) {
        this.roles = roles;
    }

    @Override
    public String toString() {
        return "SimpleSecurityFilterPath(paths=" + this.getPaths() + ", roles=" + this.getRoles() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        // Roles are ignored, so two entries with the same paths but different roles are equal and
        // a set keeps only one of them.
        if (o == this) return true;
        if (!(o instanceof SimpleSecurityFilterPath)) return false;
        final SimpleSecurityFilterPath other = (SimpleSecurityFilterPath) o;
        if (!other.canEqual(this)) return false;
        final Object thisPaths = this.getPaths();
        final Object otherPaths = other.getPaths();
        if (thisPaths == null ? otherPaths != null : !thisPaths.equals(otherPaths)) return false;
        return true;
    }

    /**
     * Lets a subclass refuse equality with plain instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SimpleSecurityFilterPath;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object paths = this.getPaths();
        // Uses only paths; null paths hash to 1 * 59 + 43 = 102.
        result = result * PRIME + (paths == null ? 43 : paths.hashCode());
        return result;
    }
}
