/** Stand-in for the host program (Confluence): computes a cache value on a miss. */
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
