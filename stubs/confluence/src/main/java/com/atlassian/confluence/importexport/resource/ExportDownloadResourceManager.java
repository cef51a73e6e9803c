/** Stand-in for the host program (Confluence): creates temporary downloads for exports. */
package com.atlassian.confluence.importexport.resource;

public interface ExportDownloadResourceManager {
    DownloadResourceWriter getResourceWriter(String user, String prefix, String suffix);
}
