/** Stand-in for the host program (Confluence): the code of a scheduled job. */
package com.atlassian.scheduler;

public interface JobRunner {
    JobRunnerResponse runJob(JobRunnerRequest request);
}
