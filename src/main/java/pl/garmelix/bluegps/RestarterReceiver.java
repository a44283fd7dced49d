/*
 * Restarts logging into the same file when a broadcast says the service had been running.
 */
package pl.garmelix.bluegps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import pl.garmelix.bluegps.android.Logger;

public class RestarterReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only broadcasts flagged as was_running start anything.
        if (!intent.getBooleanExtra("was_running", false))
            return;
        Logger.info("RestarterReceiver: restarting GPSService");
        Intent restart = new Intent(context, GPSService.class);
        restart.putExtra("immediatestart", true);
        // Passing the file name on lets the restarted service keep writing to the same track.
        restart.putExtra("filename", intent.getStringExtra("filename"));
        // Starting from a receiver may happen while the app is in the background. ContextCompat
        // uses startForegroundService on API 26 and above for that case.
        ContextCompat.startForegroundService(context, restart);
    }
}
