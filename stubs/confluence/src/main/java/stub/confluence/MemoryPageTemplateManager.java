/** Stand-in for the host program (Confluence): page templates in memory, per space or global. */
package stub.confluence;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.spaces.Space;

public class MemoryPageTemplateManager implements PageTemplateManager {
    private final Map<Long, PageTemplate> templates = new LinkedHashMap<>();
    private long nextId = 100;

    /** Seed: adds a template of the space, or a global one when space is null. */
    public synchronized PageTemplate addTemplate(String title, String content, Space space) {
        PageTemplate template = new PageTemplate(nextId++, title, content, space);
        templates.put(template.getId(), template);
        return template;
    }

    @Override
    public synchronized PageTemplate getPageTemplate(long id) {
        return templates.get(id);
    }

    @Override
    public synchronized PageTemplate getPageTemplate(String title, Space space) {
        return templates.values().stream()
                .filter(template -> space != null && template.getSpace() != null
                        && template.getSpace().getId() == space.getId() && template.getTitle().equals(title))
                .findFirst().orElse(null);
    }

    @Override
    public synchronized PageTemplate getGlobalPageTemplate(String title) {
        return templates.values().stream()
                .filter(template -> template.getSpace() == null && template.getTitle().equals(title))
                .findFirst().orElse(null);
    }

    /** The templates of the space (global ones not included). */
    @Override
    public synchronized List<PageTemplate> getPageTemplates(Space space) {
        return templates.values().stream()
                .filter(template -> space != null && template.getSpace() != null && template.getSpace().getId() == space.getId())
                .collect(Collectors.toList());
    }
}
