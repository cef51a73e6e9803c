package com.welmenix.confluence.plugin.cache;

import com.atlassian.cache.CacheLoader;

/**
 * Loads nothing, so entries are present only after an explicit put.
 */
class MetamodelCacheLoader implements CacheLoader<String, MetamodelCache> {
    @Override
    // Dummy cache loader just to satisfy the interface.
    public MetamodelCache load(String key) {
        return null;
    }
}
