/** Stand-in for the host program (Confluence): checks a user's permission on a target (a space, or null: the site). */
package com.atlassian.confluence.security;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public interface PermissionManager {
    boolean hasPermission(ConfluenceUser user, Permission permission, Space target);
}
