/** Stand-in for the host program (Confluence): what a macro is rendered for (content, space, output type). */
package com.atlassian.confluence.content.render.xhtml;

import java.util.HashMap;
import java.util.Map;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;

public class ConversionContext {
    private final ContentEntityObject entity;
    private final String spaceKey;
    private final String outputType;
    private final PageContext pageContext = new PageContext();
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * @param spaceKey   null to take the key of the page's space
     * @param outputType for example "display", "preview", "pdf", "word", "html_export"
     */
    public ConversionContext(ContentEntityObject entity, String spaceKey, String outputType) {
        this.entity = entity;
        this.spaceKey = spaceKey != null || !(entity instanceof Page) || ((Page) entity).getSpace() == null
                ? spaceKey : ((Page) entity).getSpace().getKey();
        this.outputType = outputType;
    }

    public ContentEntityObject getEntity() {
        return entity;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public String getOutputType() {
        return outputType;
    }

    public PageContext getPageContext() {
        return pageContext;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /** The host sets "macroName" before it runs a macro. */
    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
