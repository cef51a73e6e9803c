/** Stand-in for the host program (Confluence): a time zone the site offers (every zone id the JVM knows). */
package com.atlassian.confluence.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class TimeZone {
    private static final List<TimeZone> SORTED = Arrays.stream(java.util.TimeZone.getAvailableIDs())
            .map(java.util.TimeZone::getTimeZone)
            .sorted(Comparator.comparingInt(java.util.TimeZone::getRawOffset).thenComparing(java.util.TimeZone::getID))
            .map(zone -> new TimeZone(zone.getID()))
            .collect(Collectors.toUnmodifiableList());

    private final String id;

    private TimeZone(String id) {
        this.id = id;
    }

    /** All zones, sorted by offset, then id. */
    public static List<TimeZone> getSortedTimeZones() {
        return SORTED;
    }

    public String getID() {
        return id;
    }
}
