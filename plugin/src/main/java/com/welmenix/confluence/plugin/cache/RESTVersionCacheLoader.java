package com.welmenix.confluence.plugin.cache;

import com.atlassian.cache.CacheLoader;

/**
 * Loads nothing, so a version is present only after cacheRESTVersion.
 */
class RESTVersionCacheLoader implements CacheLoader<String, String> {
    @Override
    // Dummy cache loader just to satisfy the interface.
    public String load(String key) {
        return null;
    }
}
