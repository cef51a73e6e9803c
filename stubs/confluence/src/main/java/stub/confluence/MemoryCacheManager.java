/**
 * Stand-in for the host program (Confluence): named caches in memory. get loads a missing (or expired) value with the
 * loader given when the cache was first created; a null load is not stored.
 */
package stub.confluence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;

public class MemoryCacheManager implements CacheManager {
    private final Map<String, MemoryCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        return (Cache<K, V>) caches.computeIfAbsent(name, n -> new MemoryCache<>(loader, settings));
    }

    private static final class MemoryCache<K, V> implements Cache<K, V> {
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();
        private final CacheLoader<K, V> loader;
        private final Long expireAfterWrite;

        MemoryCache(CacheLoader<K, V> loader, CacheSettings settings) {
            this.loader = loader;
            // Only expireAfterWrite is read, so a maximum entry count is ignored and nothing is
            // evicted for size, unlike the host's caches.
            this.expireAfterWrite = settings == null ? null : settings.getExpireAfterWrite();
        }

        @Override
        public V get(K key) {
            Entry<V> entry = live(key);
            if (entry != null) {
                return entry.value;
            }
            V value = loader == null ? null : loader.load(key);
            if (value != null) {
                put(key, value);
            }
            return value;
        }

        @Override
        public void put(K key, V value) {
            entries.put(key, new Entry<>(value, System.currentTimeMillis()));
        }

        @Override
        public boolean containsKey(K key) {
            return live(key) != null;
        }

        @Override
        public Collection<K> getKeys() {
            return new ArrayList<>(entries.keySet());
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        private Entry<V> live(K key) {
            Entry<V> entry = entries.get(key);
            if (entry != null && expireAfterWrite != null && System.currentTimeMillis() - entry.written >= expireAfterWrite) {
                entries.remove(key, entry);
                return null;
            }
            return entry;
        }
    }

    private static final class Entry<V> {
        final V value;
        final long written;

        Entry(V value, long written) {
            this.value = value;
            this.written = written;
        }
    }
}
