/** Stand-in for the host program (Confluence): one ReentrantLock per name (a single node is the whole cluster). */
package stub.confluence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

public class MemoryClusterLockService implements ClusterLockService {
    private final Map<String, NamedLock> locks = new ConcurrentHashMap<>();

    @Override
    public ClusterLock getLockForName(String name) {
        return locks.computeIfAbsent(name, n -> new NamedLock());
    }

    private static final class NamedLock implements ClusterLock {
        private final ReentrantLock lock = new ReentrantLock();

        @Override
        public boolean tryLock() {
            return lock.tryLock();
        }

        @Override
        public void unlock() {
            lock.unlock();
        }
    }
}
