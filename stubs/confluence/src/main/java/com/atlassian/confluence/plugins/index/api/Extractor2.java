/** Stand-in for the host program (Confluence): adds text and fields to the search index entry of content. */
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {
    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}
