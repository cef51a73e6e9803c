/** Stand-in for the host program (Confluence): the storage format cleaner; this plain stand-in returns the text as it is. */
package stub.confluence;

import com.atlassian.confluence.content.render.xhtml.StorageFormatCleaner;

public class SimpleStorageFormatCleaner implements StorageFormatCleaner {
    @Override
    public String cleanQuietly(String storageFormat) {
        return storageFormat;
    }
}
