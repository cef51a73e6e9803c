/** Stand-in for the host program (Confluence): a user of the in-memory directory (both ConfluenceUser and SAL profile). */
package stub.confluence;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserProfile;

public final class MemoryUser implements ConfluenceUser, UserProfile {
    private final String name;
    private final UserKey key;

    MemoryUser(String name, UserKey key) {
        this.name = name;
        this.key = key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UserKey getKey() {
        return key;
    }

    @Override
    public String getUsername() {
        return name;
    }

    @Override
    public UserKey getUserKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }
}
