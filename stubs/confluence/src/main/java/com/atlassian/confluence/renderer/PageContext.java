/** Stand-in for the host program (Confluence): the state of one page rendering. */
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.content.render.xhtml.ElementIdCreator;

public class PageContext {
    private final ElementIdCreator elementIdCreator = new ElementIdCreator();

    public ElementIdCreator getElementIdCreator() {
        return elementIdCreator;
    }
}
