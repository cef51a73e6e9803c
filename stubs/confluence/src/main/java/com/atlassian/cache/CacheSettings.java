/** Stand-in for the host program (Confluence): settings of a cache (expiry after write; remote is kept as a flag). */
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterWriteMillis;
    private final boolean remote;

    CacheSettings(Long expireAfterWriteMillis, boolean remote) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.remote = remote;
    }

    /** Milliseconds after which a written value expires, or null for never. */
    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public boolean isRemote() {
        return remote;
    }
}
