/** Stand-in for the host program (Confluence): a named cache; get loads a missing value with the cache's loader. */
package com.atlassian.cache;

import java.util.Collection;

public interface Cache<K, V> {
    V get(K key);

    void put(K key, V value);

    boolean containsKey(K key);

    Collection<K> getKeys();

    void remove(K key);
}
