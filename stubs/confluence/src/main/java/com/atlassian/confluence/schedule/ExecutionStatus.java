/** Stand-in for the host program (Confluence): whether a scheduled job is running now. */
package com.atlassian.confluence.schedule;

public enum ExecutionStatus {
    SCHEDULED,
    RUNNING
}
