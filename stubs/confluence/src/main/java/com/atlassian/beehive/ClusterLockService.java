/** Stand-in for the host program (Confluence): named locks shared by all nodes (here: one node). */
package com.atlassian.beehive;

public interface ClusterLockService {
    ClusterLock getLockForName(String name);
}
