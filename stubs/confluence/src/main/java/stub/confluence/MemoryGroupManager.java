/** Stand-in for the host program (Confluence): the user directory (beans "userAccessor" and "groupManager"). */
package stub.confluence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.search.page.Pager;

public class MemoryGroupManager implements GroupManager {
    private final Map<String, MemoryUser> users = new LinkedHashMap<>();
    private final Map<String, Set<String>> members = new LinkedHashMap<>();

    /** Seed: adds a user (key "key-<name>") or returns the existing one. */
    public synchronized MemoryUser addUser(String name) {
        return users.computeIfAbsent(name, n -> new MemoryUser(n, new UserKey("key-" + n)));
    }

    /** Seed: adds an empty group if it is missing. */
    public synchronized void addGroup(String group) {
        members.computeIfAbsent(group, g -> new LinkedHashSet<>());
    }

    /** Seed: puts the user (added if missing) into the group (added if missing). */
    public synchronized void addMembership(String userName, String group) {
        addUser(userName);
        members.computeIfAbsent(group, g -> new LinkedHashSet<>()).add(userName);
    }

    public synchronized MemoryUser getUser(String name) {
        return users.get(name);
    }

    public synchronized MemoryUser getUserByKey(UserKey key) {
        return users.values().stream().filter(user -> user.getKey().equals(key)).findFirst().orElse(null);
    }

    @Override
    public synchronized Pager<Group> getGroups(ConfluenceUser user) {
        List<Group> groups = new ArrayList<>();
        members.forEach((group, names) -> {
            if (user != null && names.contains(user.getName())) {
                groups.add(new Group(group));
            }
        });
        return groups::iterator;
    }
}
