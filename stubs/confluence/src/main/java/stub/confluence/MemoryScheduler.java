/**
 * Stand-in for the host program (Confluence): the scheduler. Jobs are registered with an interval; start() runs each
 * on its interval, runNow starts one on a background thread, runJob runs one on the caller's thread and returns its
 * response. A job never runs twice at once; runs have no current user.
 */
package stub.confluence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.atlassian.confluence.schedule.ExecutionStatus;
import com.atlassian.confluence.schedule.ScheduledJobStatus;
import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerResponse;
import com.atlassian.scheduler.config.JobId;

public class MemoryScheduler implements ScheduledJobManager {
    private static final Logger LOG = LoggerFactory.getLogger(MemoryScheduler.class);

    private final Map<JobId, Job> jobs = new ConcurrentHashMap<>();
    private final AtomicInteger threads = new AtomicInteger();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "memory-scheduler-" + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean started;
    private volatile boolean stopped;

    /** Registers a job; intervalMillis <= 0 means it only runs on demand. */
    public synchronized void register(JobId jobId, JobRunner runner, long intervalMillis) {
        Job job = new Job(jobId, runner, intervalMillis);
        jobs.put(jobId, job);
        if (started) {
            schedule(job);
        }
    }

    /** Starts running every job with an interval, first after one interval. */
    public synchronized void start() {
        if (!started) {
            started = true;
            jobs.values().forEach(this::schedule);
        }
    }

    /** Requests cancellation of running jobs and stops the scheduler. */
    public void stop() {
        stopped = true;
        executor.shutdownNow();
    }

    @Override
    public ScheduledJobStatus getScheduledJob(JobId jobId) {
        Job job = jobs.get(jobId);
        return job == null ? null : new ScheduledJobStatus(job.lock.isLocked() ? ExecutionStatus.RUNNING : ExecutionStatus.SCHEDULED);
    }

    @Override
    public void runNow(JobId jobId) {
        Job job = require(jobId);
        executor.execute(() -> job.run(false));
    }

    /** Runs the job on this thread (after a run in progress ends) and returns its response. */
    public JobRunnerResponse runJob(JobId jobId) {
        return require(jobId).run(true);
    }

    private Job require(JobId jobId) {
        Job job = jobs.get(jobId);
        if (job == null) {
            throw new IllegalArgumentException("No job registered with id " + jobId);
        }
        return job;
    }

    private void schedule(Job job) {
        if (job.intervalMillis > 0) {
            executor.scheduleWithFixedDelay(() -> job.run(false), job.intervalMillis, job.intervalMillis, TimeUnit.MILLISECONDS);
        }
    }

    private final class Job {
        final JobId id;
        final JobRunner runner;
        final long intervalMillis;
        final ReentrantLock lock = new ReentrantLock();

        Job(JobId id, JobRunner runner, long intervalMillis) {
            this.id = id;
            this.runner = runner;
            this.intervalMillis = intervalMillis;
        }

        /** Null when it did not run because a run was in progress (and wait is false). */
        JobRunnerResponse run(boolean wait) {
            if (wait) {
                lock.lock();
            } else if (!lock.tryLock()) {
                LOG.info("Job {} is running already; this run is skipped", id);
                return null;
            }
            ConfluenceUser caller = AuthenticatedUserThreadLocal.get();
            AuthenticatedUserThreadLocal.set(null);
            try {
                JobRunnerResponse response;
                try {
                    response = runner.runJob(() -> stopped);
                } catch (RuntimeException e) {
                    LOG.error("Job {} failed", id, e);
                    response = JobRunnerResponse.failed(e.toString());
                }
                response = response == null ? JobRunnerResponse.success() : response;
                LOG.info("Job {} ended: {}", id, response);
                return response;
            } finally {
                AuthenticatedUserThreadLocal.set(caller);
                lock.unlock();
            }
        }
    }
}
