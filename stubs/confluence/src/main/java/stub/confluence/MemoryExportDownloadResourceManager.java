/**
 * Stand-in for the host program (Confluence): temporary downloads kept in memory under the path their writer reports,
 * "/download/temp/<prefix><uuid><suffix>"; the host serves them with getResource.
 */
package stub.confluence;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.confluence.importexport.resource.DownloadResourceWriter;
import com.atlassian.confluence.importexport.resource.ExportDownloadResourceManager;

public class MemoryExportDownloadResourceManager implements ExportDownloadResourceManager {
    private static final String PATH_PREFIX = "/download/temp/";

    private final Map<String, ByteArrayOutputStream> resources = new ConcurrentHashMap<>();

    @Override
    public DownloadResourceWriter getResourceWriter(String user, String prefix, String suffix) {
        String path = PATH_PREFIX + (prefix == null ? "" : prefix) + UUID.randomUUID() + (suffix == null ? "" : suffix);
        return new DownloadResourceWriter() {
            @Override
            public OutputStream getStreamForWriting() {
                return resources.computeIfAbsent(path, p -> new ByteArrayOutputStream());
            }

            @Override
            public String getResourcePath() {
                return path;
            }
        };
    }

    /** The bytes written under the path, or null. */
    public byte[] getResource(String path) {
        ByteArrayOutputStream bytes = resources.get(path);
        return bytes == null ? null : bytes.toByteArray();
    }
}
