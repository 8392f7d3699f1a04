/*
 * Refreshes notices, support notices and the celebrate feed one after another, each step starting
 * from the previous one's completion callback. When the last finishes the job reports itself done,
 * and returning true keeps the job alive meanwhile.
 */
package com.sellania.mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Background job that refreshes notices, support notices and the celebrate feed. */
public final class NoticeJob extends JobService {
    private JobParameters running;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        if (!Notices.isEnabled(this)) return false;
        running = parameters;
        Notices.fetch(this, () -> SupportNotices.check(this,
                () -> Celebrate.backgroundFeed(this, () -> {
                    // Only a job that is still current reports completion, so a callback arriving
                    // after onStopJob cleared it skips jobFinished.
                    if (running == parameters) {
                        running = null;
                        jobFinished(parameters, false);
                    }
                })));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        if (running == parameters) running = null;
        // Returning true asks the scheduler to retry a job stopped before it finished.
        return true;
    }
}
