/** Stand-in for the host program (Confluence): spaces in memory. */
package stub.confluence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;

public class MemorySpaceManager implements SpaceManager {
    private final Map<String, Space> spaces = new LinkedHashMap<>();
    private long nextId = 1;

    /** Seed: adds a space, or returns the one with this key. */
    public synchronized Space addSpace(String key, String name) {
        return spaces.computeIfAbsent(key, k -> new Space(nextId++, k, name));
    }

    @Override
    public synchronized Space getSpace(String key) {
        return spaces.get(key);
    }

    @Override
    public synchronized Space getSpace(long id) {
        return spaces.values().stream().filter(space -> space.getId() == id).findFirst().orElse(null);
    }

    @Override
    public synchronized List<Space> getAllSpaces() {
        return new ArrayList<>(spaces.values());
    }
}
