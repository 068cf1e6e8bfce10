/*
 * Runs a sync job. If the syncRunning flag was already set, the task runs directly; otherwise the
 * flag is claimed and the task goes to SyncManager's executor.
 */
package com.lornerel;

import app.offers.SyncManager;
import app.offers.UiTaskRunnable;
import app.offers.AccountSession;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class SyncJobService extends JobService {
    public static final int JOB_ID = 0;

    @Override
    public final boolean onStartJob(JobParameters parameters) {
        UiTaskRunnable task = new UiTaskRunnable(4, this, parameters);
        // Returning true keeps the job running after onStartJob returns, and onStopJob asks for a
        // reschedule only while a session exists.
        if (!SyncManager.syncRunning.compareAndSet(false, true)) {
            task.run();
        } else {
            SyncManager.syncExecutor.execute(new UiTaskRunnable(3, getApplicationContext(), task));
        }
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters parameters) {
        return AccountSession.hasSession(this);
    }
}
