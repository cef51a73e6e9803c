/** Stand-in for the host program (Confluence): site administrators and space administrators. */
package stub.confluence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class MemoryPermissionManager implements PermissionManager {
    private final Set<String> siteAdmins = new HashSet<>();
    private final Map<String, Set<String>> spaceAdmins = new HashMap<>();

    /** Seed: the user administers the site (and so every space). */
    public synchronized void addSiteAdmin(String userName) {
        siteAdmins.add(userName);
    }

    /** Seed: the user administers the space with this key. */
    public synchronized void addSpaceAdmin(String spaceKey, String userName) {
        spaceAdmins.computeIfAbsent(spaceKey, k -> new HashSet<>()).add(userName);
    }

    public synchronized boolean isSiteAdmin(String userName) {
        return siteAdmins.contains(userName);
    }

    /** ADMINISTER on a space: site admins and that space's admins; on null (the site): site admins. */
    @Override
    public synchronized boolean hasPermission(ConfluenceUser user, Permission permission, Space target) {
        if (user == null || permission != Permission.ADMINISTER) {
            return false;
        }
        return siteAdmins.contains(user.getName())
                || target != null && spaceAdmins.getOrDefault(target.getKey(), Set.of()).contains(user.getName());
    }
}
