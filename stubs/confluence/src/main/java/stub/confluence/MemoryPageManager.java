/**
 * Stand-in for the host program (Confluence): pages in memory. The objects handed out are the stored ones, so changes
 * made on them are kept. Saving hands the page to the indexer; older versions are kept as historical copies.
 */
package stub.confluence;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.atlassian.confluence.core.DefaultSaveContext;
import com.atlassian.confluence.core.DeleteContext;
import com.atlassian.confluence.core.Modification;
import com.atlassian.confluence.core.SaveContext;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;

public class MemoryPageManager implements PageManager {
    private final MemoryIndexer indexer;
    private final Map<Long, Page> pages = new LinkedHashMap<>();
    private final Set<Long> trash = new HashSet<>();
    private long nextId = 1000;

    public MemoryPageManager(MemoryIndexer indexer) {
        this.indexer = indexer;
    }

    /** Seed: saves a new page (version 1) in the space, under the parent page if one is given. */
    public Page addPage(Space space, String title, String body, Page parent) {
        Page page = new Page();
        page.setSpace(space);
        page.setTitle(title);
        page.setBodyAsString(body);
        page.setParentPage(parent);
        saveContentEntity(page, DefaultSaveContext.builder().build());
        return page;
    }

    public synchronized boolean isTrashed(Page page) {
        return trash.contains(page.getId());
    }

    @Override
    public synchronized Page getPage(long id) {
        return pages.get(id);
    }

    @Override
    public synchronized Page getPage(String spaceKey, String title) {
        return pages.values().stream()
                .filter(page -> isLive(page) && page.getSpace() != null && page.getSpace().getKey().equals(spaceKey)
                        && page.getTitle() != null && page.getTitle().equalsIgnoreCase(title))
                .findFirst().orElse(null);
    }

    /** The space's pages (no historical versions); currentOnly leaves out trashed pages. */
    @Override
    public synchronized List<Page> getPages(Space space, boolean currentOnly) {
        return pages.values().stream()
                .filter(page -> page.isCurrent() && (!currentOnly || !trash.contains(page.getId()))
                        && page.getSpace() != null && page.getSpace().getId() == space.getId())
                .collect(Collectors.toList());
    }

    @Override
    public synchronized void movePageAsChild(Page page, Page newParent) {
        page.setSpace(newParent.getSpace());
        page.setParentPage(newParent);
    }

    @Override
    public synchronized void renamePageWithoutNotifications(Page page, String newTitle) {
        page.setTitle(newTitle);
        page.setLastModificationDate(new Date());
        indexer.reIndex(page);
    }

    /** Stores the page as the version after previousVersion, which is kept (under an id of its own) as history. */
    @Override
    public synchronized void saveContentEntity(Page page, Page previousVersion, SaveContext saveContext) {
        if (previousVersion != null && page.getId() != 0) {
            previousVersion.convertToHistoricalVersion();
            previousVersion.setId(nextId++);
            pages.put(previousVersion.getId(), previousVersion);
            page.setVersion(previousVersion.getVersion() + 1);
        }
        saveContentEntity(page, saveContext);
    }

    @Override
    public synchronized void saveContentEntity(Page page, SaveContext saveContext) {
        Date now = new Date();
        if (page.getId() == 0) {
            page.setId(nextId++);
            page.setVersion(Math.max(page.getVersion(), 1));
            if (page.getCreationDate() == null) {
                page.setCreationDate(now);
            }
            pages.put(page.getId(), page);
        }
        if (page.getLastModificationDate() == null) {
            page.setLastModificationDate(now);
        }
        indexer.reIndex(page);
    }

    @Override
    public synchronized void saveNewVersion(Page page, Modification<Page> modification, SaveContext saveContext) {
        Page previousVersion = (Page) page.clone();
        modification.modify(page);
        page.setLastModificationDate(new Date());
        saveContentEntity(page, previousVersion, saveContext);
    }

    /** Moves the page to the trash: it leaves the current page lists and the index. */
    @Override
    public synchronized void trashPage(Page page, DeleteContext deleteContext) {
        trash.add(page.getId());
        indexer.unIndex(page);
    }

    private boolean isLive(Page page) {
        return page.isCurrent() && !trash.contains(page.getId());
    }
}
