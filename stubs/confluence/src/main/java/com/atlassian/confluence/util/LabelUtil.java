/** Stand-in for the host program (Confluence): label helpers. */
package com.atlassian.confluence.util;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;

public final class LabelUtil {
    private LabelUtil() {
    }

    /** Adds a (trimmed, lower-case) label to the content; false for a blank label, no content, or a label it has. */
    public static boolean addLabel(String label, LabelManager labelManager, ContentEntityObject content) {
        if (label == null || label.isBlank() || content == null) {
            return false;
        }
        return labelManager.addLabel(content, label.trim().toLowerCase());
    }
}
