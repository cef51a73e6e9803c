/** Stand-in for the host program (Confluence): labels per content id. */
package stub.confluence;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.labels.LabelManager;

public class MemoryLabelManager implements LabelManager {
    private final Map<Long, Set<String>> labels = new HashMap<>();

    @Override
    public synchronized boolean addLabel(ContentEntityObject content, String label) {
        return labels.computeIfAbsent(content.getId(), id -> new LinkedHashSet<>()).add(label);
    }
}
