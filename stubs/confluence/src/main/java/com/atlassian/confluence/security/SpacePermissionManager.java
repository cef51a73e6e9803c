/** Stand-in for the host program (Confluence): site-wide permissions. */
package com.atlassian.confluence.security;

import java.util.List;

public interface SpacePermissionManager {
    /** The global permissions of this type, for example "USECONFLUENCE". */
    @Deprecated
    List<SpacePermission> getGlobalPermissions(String type);
}
