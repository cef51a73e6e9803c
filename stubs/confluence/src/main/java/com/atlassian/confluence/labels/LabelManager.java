/** Stand-in for the host program (Confluence): labels on content. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

public interface LabelManager {
    /** Adds the label to the content; false if it was there already. */
    boolean addLabel(ContentEntityObject content, String label);
}
