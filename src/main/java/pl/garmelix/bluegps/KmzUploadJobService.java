/*
 * Android job entry point that runs a track upload once the scheduled network condition is met.
 */
package pl.garmelix.bluegps;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs the upload that KmzUploadTask left for an unmetered network. */
public class KmzUploadJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        // wifiOnly is false, so this run uploads at once instead of scheduling yet another job. A
        // negative result, meaning some file failed, asks the system to reschedule the job.
        KmzUploadTask.startUpload(this, false, result -> jobFinished(params, result < 0), false);
        // Returning true tells the system that the work continues asynchronously until jobFinished
        // is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the system to reschedule a job that was stopped early.
        return true;
    }
}
