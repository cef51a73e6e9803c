/** Stand-in for the host program (Confluence): the search index. */
package com.atlassian.confluence.search;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConfluenceIndexer {
    void reIndex(ContentEntityObject content);
}
