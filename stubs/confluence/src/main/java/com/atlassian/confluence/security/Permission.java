/** Stand-in for the host program (Confluence): a permission checked by PermissionManager. */
package com.atlassian.confluence.security;

public enum Permission {
    ADMINISTER
}
