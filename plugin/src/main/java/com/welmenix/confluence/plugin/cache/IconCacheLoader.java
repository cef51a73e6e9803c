package com.welmenix.confluence.plugin.cache;

import com.atlassian.cache.CacheLoader;

/**
 * Loads nothing, so icons are present only after cacheIcon.
 */
class IconCacheLoader implements CacheLoader<String, byte[]> {
    @Override
    // Dummy cache loader just to satisfy the interface.
    public byte[] load(String key) {
        return null;
    }
}
