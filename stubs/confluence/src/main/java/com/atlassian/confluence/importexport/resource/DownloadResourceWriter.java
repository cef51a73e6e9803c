/** Stand-in for the host program (Confluence): a temporary download being written. */
package com.atlassian.confluence.importexport.resource;

import java.io.OutputStream;

public interface DownloadResourceWriter {
    OutputStream getStreamForWriting();

    /** The path under which the host serves the written bytes. */
    String getResourcePath();
}
