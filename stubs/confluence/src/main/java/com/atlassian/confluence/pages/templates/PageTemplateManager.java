/** Stand-in for the host program (Confluence): finds page templates. */
package com.atlassian.confluence.pages.templates;

import java.util.List;

import com.atlassian.confluence.spaces.Space;

public interface PageTemplateManager {
    PageTemplate getPageTemplate(long id);

    PageTemplate getPageTemplate(String title, Space space);

    PageTemplate getGlobalPageTemplate(String title);

    List<PageTemplate> getPageTemplates(Space space);
}
