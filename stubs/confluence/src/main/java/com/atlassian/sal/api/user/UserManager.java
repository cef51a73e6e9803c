/** Stand-in for the host program (Confluence): the user of a request, and site administrators. */
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    /** Null for an anonymous request. */
    UserProfile getRemoteUser(HttpServletRequest request);

    boolean isAdmin(UserKey userKey);
}
