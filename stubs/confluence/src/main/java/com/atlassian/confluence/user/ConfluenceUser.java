/** Stand-in for the host program (Confluence): a user with a (login) name and a stable key. */
package com.atlassian.confluence.user;

import com.atlassian.sal.api.user.UserKey;

public interface ConfluenceUser {
    String getName();

    UserKey getKey();
}
