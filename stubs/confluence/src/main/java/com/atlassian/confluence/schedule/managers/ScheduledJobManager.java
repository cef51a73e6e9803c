/** Stand-in for the host program (Confluence): the registered jobs. */
package com.atlassian.confluence.schedule.managers;

import com.atlassian.confluence.schedule.ScheduledJobStatus;
import com.atlassian.scheduler.config.JobId;

public interface ScheduledJobManager {
    /** Null for an unknown job. */
    ScheduledJobStatus getScheduledJob(JobId jobId);

    /** Starts the job now in the background; IllegalArgumentException for an unknown job. */
    void runNow(JobId jobId);
}
