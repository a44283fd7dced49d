/*
 * Schedules a persisted JobScheduler job that runs the given service component once the required
 * network type is available, and only on Android M and later. It returns whether the job was
 * handed to the scheduler.
 */
package pl.garmelix.bluegps;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import pl.garmelix.bluegps.android.Logger;

public class JobUtil {

    @SuppressWarnings("SameParameterValue")
    public static boolean scheduleJob(Context context,
                                      Class<?> serviceComponent,
                                      int networkType) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ComponentName serviceName = new ComponentName(context, serviceComponent);
                // The job id is always 0, so each call replaces any pending job with that id
                // instead of adding another one.
                JobInfo.Builder builder = new JobInfo.Builder(0, serviceName);
                builder.setRequiredNetworkType(networkType);
                builder.setRequiresDeviceIdle(false);
                builder.setRequiresCharging(false);
                builder.setPersisted(true);
                // Uses the class-based getSystemService overload, which also needs API 23; the
                // version check above covers it.
                JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
                jobScheduler.schedule(builder.build());
                return true;
            }
        } catch (Exception e) {
            Logger.logException(e);
        }
        // Reached on platforms older than M, or after an exception that has been logged instead of
        // thrown.
        return false;
    }
}
