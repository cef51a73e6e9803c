/** Stand-in for the host program (Confluence): settings of a cache (expiry after write). */
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterWriteMillis;

    CacheSettings(Long expireAfterWriteMillis) {
        this.expireAfterWriteMillis = expireAfterWriteMillis;
    }

    /** Milliseconds after which a written value expires, or null for never. */
    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }
}
