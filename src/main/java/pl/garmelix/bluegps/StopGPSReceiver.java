/*
 * Stops logging when a scheduled stop alarm fires, and lets other code cancel that alarm.
 */
package pl.garmelix.bluegps;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.garmelix.bluegps.android.Logger;

public class StopGPSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info("StopGPSReceiver.onReceive");
        // Delegates to GPSService; the stop request is sent only when the service runs.
        GPSService.stopGPS(context);
    }

    /** Cancels a pending stop alarm; does nothing when none is set. */
    public static void cancelAlarm(Context context) {
        // FLAG_NO_CREATE only finds an existing PendingIntent with request code 0 and this
        // component, so the alarm must have been set with the same pair.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, StopGPSReceiver.class), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null)
            return;
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
        // The PendingIntent itself is cancelled too, so a later FLAG_NO_CREATE lookup returns
        // null.
        pendingIntent.cancel();
    }
}
