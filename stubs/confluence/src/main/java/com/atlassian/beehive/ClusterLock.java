/** Stand-in for the host program (Confluence): a named lock. */
package com.atlassian.beehive;

public interface ClusterLock {
    boolean tryLock();

    void unlock();
}
