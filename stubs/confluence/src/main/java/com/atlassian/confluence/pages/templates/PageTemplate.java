/** Stand-in for the host program (Confluence): a page template of a space, or a global one (no space). */
package com.atlassian.confluence.pages.templates;

import com.atlassian.confluence.spaces.Space;

public class PageTemplate {
    private final long id;
    private final String title;
    private final String content;
    private final Space space;

    public PageTemplate(long id, String title, String content, Space space) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.space = space;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /** Null for a global template. */
    public Space getSpace() {
        return space;
    }
}
