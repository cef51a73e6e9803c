/** Stand-in for the host program (Confluence): the state of a registered job. */
package com.atlassian.confluence.schedule;

public class ScheduledJobStatus {
    private final ExecutionStatus status;

    public ScheduledJobStatus(ExecutionStatus status) {
        this.status = status;
    }

    public ExecutionStatus getStatus() {
        return status;
    }
}
