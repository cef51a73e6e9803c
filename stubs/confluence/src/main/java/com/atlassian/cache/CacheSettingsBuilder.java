/** Stand-in for the host program (Confluence): builds CacheSettings. */
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterWriteMillis;

    /** A cache shared by cluster nodes; this host has one node, so it is a local one. */
    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterWriteMillis);
    }
}
