/** Stand-in for the host program (Confluence): where a web item is shown (current user, space). */
package com.atlassian.confluence.plugin.descriptor.web;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

public class WebInterfaceContext {
    private final ConfluenceUser currentUser;
    private final Space space;

    public WebInterfaceContext(ConfluenceUser currentUser, Space space) {
        this.currentUser = currentUser;
        this.space = space;
    }

    public ConfluenceUser getCurrentUser() {
        return currentUser;
    }

    public Space getSpace() {
        return space;
    }
}
