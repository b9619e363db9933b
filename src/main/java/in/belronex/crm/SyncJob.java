/*
 * Runs Sync in the background through JobScheduler: a one-off job that starts after 6 s, must run
 * by 60 s and backs off exponentially from 15 s, and a periodic job every 15 minutes, both needing
 * a network connection.
 */
package in.belronex.crm;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public class SyncJob extends JobService {
    static final int FAST_ID = 960, PERIODIC_ID = 961;

    /**
     * Reusing the fixed ids replaces any pending job of the same kind.
     */
    public static void schedule(Context c, boolean periodic) {
        JobInfo.Builder builder = new JobInfo.Builder(periodic ? PERIODIC_ID : FAST_ID,
                new ComponentName(c, SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (periodic) builder.setPeriodic(900_000L);
        else builder.setMinimumLatency(6_000).setOverrideDeadline(60_000).setBackoffCriteria(15_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        ((JobScheduler) c.getSystemService(JOB_SCHEDULER_SERVICE)).schedule(builder.build());
    }

    @Override public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            Sync.run(this);
            // Only the one-off job asks to be retried while work is still pending.
            jobFinished(params, params.getJobId() == FAST_ID && Sync.pendingWork120(this));
        }, "crm-sync").start();
        return true;
    }

    /**
     * Returning true asks the system to reschedule a stopped job.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
