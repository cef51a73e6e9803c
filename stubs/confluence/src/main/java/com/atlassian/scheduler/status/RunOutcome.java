/** Stand-in for the host program (Confluence): the outcome of a job run. */
package com.atlassian.scheduler.status;

public enum RunOutcome {
    SUCCESS,
    ABORTED,
    FAILED
}
