/*
 * Starts an update check when the job runs and reports it finished once the check's callback
 * fires, unless the job was stopped or replaced in the meantime.
 */
package com.sellania.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs an update check as a scheduled job. */
public final class AppUpdateJob extends JobService {
    private JobParameters running;

    @Override public boolean onStartJob(JobParameters parameters) {
        running = parameters;
        AppUpdates.get(this).check(true, () -> {
            if (running != parameters) return;
            running = null;
            jobFinished(parameters, false);
        });
        // true keeps the job alive until jobFinished is called.
        return true;
    }

    @Override public boolean onStopJob(JobParameters parameters) {
        if (running == parameters) running = null;
        // false asks for no reschedule.
        return false;
    }
}
