/** Stand-in for the host program (Confluence): stores pages, their versions and the trash. */
package com.atlassian.confluence.pages;

import java.util.List;

import com.atlassian.confluence.core.DeleteContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.spaces.Space;

public interface PageManager {
    Page getPage(long id);

    /** The current page with this title in the space, or null. */
    Page getPage(String spaceKey, String title);

    List<Page> getPages(Space space, boolean currentOnly);

    void movePageAsChild(Page page, Page newParent);

    void renamePageWithoutNotifications(Page page, String newTitle);

    void saveContentEntity(Page page, Page previousVersion, SaveContext saveContext);

    void saveContentEntity(Page page, SaveContext saveContext);

    void saveNewVersion(Page page, Modification<Page> modification, SaveContext saveContext);

    void trashPage(Page page, DeleteContext deleteContext);
}
