/** Stand-in for the host program (Confluence): one run of a job. */
package com.atlassian.scheduler;

public interface JobRunnerRequest {
    boolean isCancellationRequested();
}
