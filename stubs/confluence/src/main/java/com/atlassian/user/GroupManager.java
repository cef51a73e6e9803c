/** Stand-in for the host program (Confluence): the groups of a user. */
package com.atlassian.user;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.search.page.Pager;

public interface GroupManager {
    Pager<Group> getGroups(ConfluenceUser user) throws EntityException;
}
