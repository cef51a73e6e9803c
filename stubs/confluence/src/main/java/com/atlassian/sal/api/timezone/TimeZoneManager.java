/** Stand-in for the host program (Confluence): the current user's time zone. */
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getUserTimeZone();
}
