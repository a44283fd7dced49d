/*
 * Main screen: it shows whether logging runs and whether GPS is available, lists stored tracks
 * newest first, and offers start, stop, HUD, settings and export. Status changes arrive as
 * broadcasts from the service. The receiver is registered in onResume and unregistered in onPause,
 * so updates are only drawn while the screen is visible. Clicking a track opens WebActivity with
 * the track path and the bundled track page. Export zips the .kmz files into a timestamped archive
 * and reports the result in a toast.
 */
package pl.garmelix.bluegps;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import pl.garmelix.bluegps.zip.ArchiveCallback;
import pl.garmelix.bluegps.zip.ZipTask;

public class MainActivity extends Activity {

    /**
     * Page given to WebActivity for every track row.
     */
    static final String TRACK_PAGE = "file:///android_asset/track.html";

    private TextView status;
    private LinearLayout tracks;
    /**
     * Last known logging state, seeded in onResume and then kept current by broadcasts.
     */
    private boolean logging;
    /**
     * 0 until the first GPS report arrives, so no GPS text is shown before then.
     */
    private int gpsState;

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which leaves that part of the status as it was.
            showStatus(intent.getIntExtra("state", 0), intent.getIntExtra("gpsState", 0));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppStartup.init(this);
        setContentView(R.layout.main);
        status = findViewById(R.id.status);
        tracks = findViewById(R.id.tracks);
        // Start and stop go through static GPSService helpers; the activity itself keeps no handle
        // to the service.
        findViewById(R.id.start).setOnClickListener(v -> GPSService.startGPS(this, true));
        findViewById(R.id.stop).setOnClickListener(v -> GPSService.stopGPS(this));
        findViewById(R.id.hud).setOnClickListener(v -> startActivity(new Intent(this, HudActivity.class)));
        findViewById(R.id.settings).setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.export).setOnClickListener(v -> exportTracks());
        // On API 23 and above, fine location must be granted at run time. Below that, it is
        // granted at install.
        if (Build.VERSION.SDK_INT >= 23
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so these calls must stay paired.
        registerReceiver(stateReceiver, new IntentFilter("pl.garmelix.bluegps.action.SERVICE_UPDATE_ACTION"));
        // Broadcasts missed while paused are not replayed, so the running state is read fresh
        // here.
        logging = GPSService.isGpsServiceRunning(this);
        // Passing 0, 0 only redraws the status with the values already held.
        showStatus(0, 0);
        listTracks();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(stateReceiver);
        super.onPause();
    }

    /** state: 1 logging, -1 stopped; gpsState: 1 available, -1 not; 0 leaves either as it was. */
    private void showStatus(int state, int newGpsState) {
        if (state != 0)
            logging = state > 0;
        if (newGpsState != 0)
            gpsState = newGpsState;
        // For example, showStatus(0, -1) while logging gives the logging label, ", " and the
        // GPS-unavailable label.
        String text = getString(logging ? R.string.status_logging : R.string.status_stopped);
        if (gpsState != 0)
            text += ", " + getString(gpsState > 0 ? R.string.gps_available : R.string.gps_unavailable);
        status.setText(text);
    }

    private void listTracks() {
        // Clears the old rows so a repeated onResume does not list tracks twice.
        tracks.removeAllViews();
        File[] files = AppUtils.getKmzDir(this).listFiles((dir, name) -> name.endsWith(".kmz"));
        // listFiles gives null when the directory cannot be listed; the list then stays empty.
        if (files == null)
            return;
        // Comparing b to a sorts the newest modification time first.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        for (File file : files) {
            TwoLineView row = new TwoLineView(this, file.getName(), dateFormat.format(new Date(file.lastModified())));
            // Each row passes the file path, its name and the page URL that WebActivity needs to
            // show the track.
            row.setOnClickListener(v -> startActivity(new Intent(this, WebActivity.class)
                    .putExtra("track", file.getPath())
                    .putExtra("name", file.getName())
                    .putExtra("url", TRACK_PAGE)));
            tracks.addView(row);
        }
    }

    private void exportTracks() {
        Date now = new Date();
        // The name uses Locale.US so the timestamp digits are always ASCII, for example
        // BlueGPS-20240101-120000.zip. The archive goes in the external files directory, the
        // parent of the kmz folder.
        File zip = new File(getExternalFilesDir(null),
                "BlueGPS-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now) + ".zip");
        String comment = getString(R.string.app_name) + " " + DateFormat.getDateTimeInstance().format(now);
        new ZipTask(this, new ArchiveCallback() {
            @Override
            public boolean shouldInclude(File file) {
                // Only .kmz files go into the archive, even though every file in the track
                // directory is passed in.
                return file.getName().endsWith(".kmz");
            }

            @Override
            public void onFinished(boolean success) {
                // The toast shows the archive path on success, so the user can find the file.
                Toast.makeText(MainActivity.this, success ? getString(R.string.export_done, zip.getPath())
                        : getString(R.string.export_failed), Toast.LENGTH_LONG).show();
            }
        }, comment).execute(new File[] { zip }, AppUtils.getKmzDir(this).listFiles());
    }
}
