/** Stand-in for the host program (Confluence): global "use Confluence" permission, for users and maybe anonymous. */
package stub.confluence;

import java.util.ArrayList;
import java.util.List;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;

public class MemorySpacePermissionManager implements SpacePermissionManager {
    public static final String USE_CONFLUENCE = "USECONFLUENCE";
    private static final String USERS_GROUP = "confluence-users";

    private volatile boolean anonymousAccess;

    /** Seed: whether anonymous visitors may use the site (default false). */
    public void setAnonymousAccess(boolean allowed) {
        anonymousAccess = allowed;
    }

    /** USECONFLUENCE: granted to "confluence-users", plus a grant with a null group when anonymous use is allowed. */
    @Override
    @Deprecated
    public List<SpacePermission> getGlobalPermissions(String type) {
        List<SpacePermission> permissions = new ArrayList<>();
        if (USE_CONFLUENCE.equals(type)) {
            permissions.add(new SpacePermission(USE_CONFLUENCE, USERS_GROUP));
            if (anonymousAccess) {
                permissions.add(new SpacePermission(USE_CONFLUENCE, null));
            }
        }
        return permissions;
    }
}
