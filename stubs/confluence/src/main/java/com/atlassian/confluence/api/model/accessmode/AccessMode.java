/** Stand-in for the host program (Confluence): the site's access mode. */
package com.atlassian.confluence.api.model.accessmode;

public enum AccessMode {
    READ_WRITE,
    READ_ONLY
}
