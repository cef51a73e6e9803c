package com.welmenix.confluence.plugin.cache;

import com.atlassian.cache.CacheLoader;

/**
 * Loads nothing, so trees are present only after cacheArtefactGroups.
 */
class TreeCacheLoader implements CacheLoader<String, TreeCache> {
    @Override
    // Dummy cache loader just to satisfy the interface.
    public TreeCache load(String key) {
        return null;
    }
}
