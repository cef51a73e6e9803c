/** Stand-in for the host program (Confluence): per-user time zones; others get the default (the JVM's zone). */
package stub.confluence;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.timezone.TimeZoneManager;

public class MemoryTimeZoneManager implements TimeZoneManager {
    private final Map<String, TimeZone> zones = new ConcurrentHashMap<>();
    private volatile TimeZone defaultZone = TimeZone.getDefault();

    /** Seed: the user's time zone. */
    public void setUserTimeZone(String userName, TimeZone zone) {
        zones.put(userName, zone);
    }

    public void setDefaultTimeZone(TimeZone zone) {
        defaultZone = zone;
    }

    /** The zone of AuthenticatedUserThreadLocal's user. */
    @Override
    public TimeZone getUserTimeZone() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        return user == null ? defaultZone : zones.getOrDefault(user.getName(), defaultZone);
    }
}
