/** Stand-in for the host program (Confluence): a user as seen by plug-ins' servlets and REST resources. */
package com.atlassian.sal.api.user;

public interface UserProfile {
    String getUsername();

    UserKey getUserKey();
}
