/** Stand-in for the host program (Confluence): every user has the site's time zone (the JVM's zone at start). */
package stub.confluence;

import java.util.TimeZone;

import com.atlassian.sal.api.timezone.TimeZoneManager;

public class MemoryTimeZoneManager implements TimeZoneManager {
    private final TimeZone zone = TimeZone.getDefault();

    @Override
    public TimeZone getUserTimeZone() {
        return zone;
    }
}
