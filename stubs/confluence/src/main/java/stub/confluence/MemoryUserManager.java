/** Stand-in for the host program (Confluence): SAL's view of users; the request's user is the thread's user. */
package stub.confluence;

import javax.servlet.http.HttpServletRequest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

public class MemoryUserManager implements UserManager {
    private final MemoryGroupManager users;
    private final MemoryPermissionManager permissions;

    public MemoryUserManager(MemoryGroupManager users, MemoryPermissionManager permissions) {
        this.users = users;
        this.permissions = permissions;
    }

    /** The profile of AuthenticatedUserThreadLocal's user (the host sets it per request), or null. */
    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user instanceof UserProfile ? (UserProfile) user : user == null ? null : users.getUser(user.getName());
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        MemoryUser user = userKey == null ? null : users.getUserByKey(userKey);
        return user != null && permissions.isSiteAdmin(user.getName());
    }
}
