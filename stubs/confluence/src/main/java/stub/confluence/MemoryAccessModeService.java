/** Stand-in for the host program (Confluence): a read-only switch (default: read-write). */
package stub.confluence;

import com.atlassian.confluence.api.model.accessmode.AccessMode;
import com.atlassian.confluence.api.service.accessmode.AccessModeService;

public class MemoryAccessModeService implements AccessModeService {
    private volatile boolean readOnly;

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public AccessMode getAccessMode() {
        return readOnly ? AccessMode.READ_ONLY : AccessMode.READ_WRITE;
    }

    @Override
    public boolean isReadOnlyAccessModeEnabled() {
        return readOnly;
    }
}
