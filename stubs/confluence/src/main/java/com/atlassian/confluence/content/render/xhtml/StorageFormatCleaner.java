/** Stand-in for the host program (Confluence): tidies storage-format text before it is stored. */
package com.atlassian.confluence.content.render.xhtml;

public interface StorageFormatCleaner {
    /** Never throws; text it cannot clean comes back as it is. */
    String cleanQuietly(String storageFormat);
}
