/*
 * Robolectric tests of the logging flow. A Bluetooth headset connecting starts GPSService and
 * clears a pending stop alarm, and disconnecting stops it. A stop alarm ends a running log. Fixes
 * received while logging end up as a zipped KML track with timestamps, coordinates and a distance.
 * Destroying a running service sends a restart broadcast carrying the file name. A stop after a
 * restart with a null intent still stops the service. Broadcasts are followed by idling the main
 * looper so receivers have run before the assertions.
 */
package pl.garmelix.bluegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Fine location is granted up front, so the service can request GPS updates in every test.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
    }

    private void setGpsServiceRunning() {
        // Marks GPSService as running in the shadow ActivityManager, for code that checks the
        // running services before stopping.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, GPSService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Idling delivers the queued broadcast, so the receivers have run before the test checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses the Bluetooth profile state values, where 2 is connected and 0 is disconnected.
     */
    private static Intent headset(int state) {
        return new Intent("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra("android.bluetooth.profile.extra.STATE", state);
    }

    @Test
    public void headsetConnectStartsAndDisconnectStopsLogging() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Sets a stop alarm with the same request code and component that
        // StopGPSReceiver.cancelAlarm looks up, so the test can see it cleared.
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000,
                PendingIntent.getBroadcast(app, 0, new Intent(app, StopGPSReceiver.class), 0));

        broadcast(headset(2));
        Intent start = shadowOf(app).getNextStartedService();
        assertTrue(start.getBooleanExtra("immediatestart", false));
        // Without a given name, the file name is GPSLog followed by two six-digit groups joined by
        // '-'.
        assertTrue(start.getStringExtra("filename").matches("GPSLog\\d{6}-\\d{6}"));
        // A headset connect must cancel any pending stop alarm.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());

        setGpsServiceRunning();
        // The disconnect uses the other headset action and extra, so both broadcast forms are
        // handled.
        broadcast(new Intent("android.bluetooth.headset.action.STATE_CHANGED")
                .putExtra("android.bluetooth.headset.extra.STATE", 0));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("immediatestop", false));
    }

    @Test
    public void headsetIsIgnoredWhileLoggingIsOff() {
        // With logging disabled in preferences, a headset connect must start nothing.
        AppUtils.getPrefs(app).edit().putBoolean("preferences_enableLogging", false).commit();
        broadcast(headset(2));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void stopAlarmStopsRunningLog() {
        setGpsServiceRunning();
        // An explicit broadcast to StopGPSReceiver stands for the alarm firing.
        broadcast(new Intent(app, StopGPSReceiver.class));
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("immediatestop", false));
    }

    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(100);
        location.setTime(time);
        // Elapsed time is set to match the wall time in nanoseconds, so both clocks advance by the
        // same 7 s between fixes.
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    @Test
    public void logsTrackAsKmz() {
        // A frequency of "7" must turn into a 7000 ms GPS request interval, as asserted below.
        AppUtils.getPrefs(app).edit().putString("preferences_freq", "7").commit();
        Intent start = new Intent(app, GPSService.class).putExtra("immediatestart", true).putExtra("filename", "GPSLogTest");
        ServiceController<GPSService> controller = Robolectric.buildService(GPSService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Logging in progress", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(7000, shadowOf(locationManager).getLocationRequests("gps").get(0).getIntervalMillis());

        long t = 1780308000000L; // 2026-06-01 10:00:00 UTC
        shadowOf(locationManager).simulateLocation(fix(52.0, 21.0, t));
        shadowOf(locationManager).simulateLocation(fix(52.01, 21.0, t + 7000));
        shadowOf(locationManager).simulateLocation(fix(52.01, 21.01, t + 14000));
        shadowOf(Looper.getMainLooper()).idle();
        // The stop goes to the same service instance as a second start command.
        controller.withIntent(new Intent(app, GPSService.class).putExtra("immediatestop", true)).startCommand(0, 2);

        File dir = AppUtils.getKmzDir(app);
        // After stopping, the plain .kml must be gone and only the zipped .kmz kept.
        assertFalse(new File(dir, "GPSLogTest.kml").exists());
        String kml = KmlFiles.readZipText(new File(dir, "GPSLogTest.kmz"));
        assertTrue(kml.startsWith("<?xml") && kml.contains("<gx:Track>") && kml.endsWith("</kml>"));
        // Each point is written as a time followed by longitude, latitude and altitude, in that
        // order.
        assertTrue(kml.contains("<when>2026-06-01T10:00:00Z</when>\n        <gx:coord>21.0 52.0 100.0</gx:coord>"));
        assertTrue(kml.contains("<when>2026-06-01T10:00:07Z</when>\n        <gx:coord>21.0 52.01 100.0</gx:coord>"));
        assertTrue(kml.contains("<when>2026-06-01T10:00:14Z</when>\n        <gx:coord>21.01 52.01 100.0</gx:coord>"));
        // 0.01 degree north is 1.11 km, 0.01 degree east at 52 degrees 0.69 km.
        int at = kml.indexOf("<!-- Distance:") + 14;
        // 14 skips the characters of "<!-- Distance:". The number ends at the next space. 1.11 +
        // 0.69 gives the expected 1.80 within 0.01.
        assertEquals(1.80, Double.parseDouble(kml.substring(at, kml.indexOf(' ', at))), 0.01);
        // The same distance appears as a snippet with two decimals and "km".
        assertTrue(kml.contains("<Snippet><![CDATA[1.80 km]]>"));
    }

    @Test
    public void destroyedWhileLoggingRestarts() {
        Intent start = new Intent(app, GPSService.class).putExtra("immediatestart", true).putExtra("filename", "GPSLogA");
        // Destroying right after the start imitates the system killing the service while it logs.
        Robolectric.buildService(GPSService.class, start).create().startCommand(0, 1).destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroy must remove the GPS location request.
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationRequests("gps").isEmpty());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The restart broadcast must be the last one sent, addressed to RestarterReceiver.
        Intent toRestarter = sent.get(sent.size() - 1);
        assertEquals(RestarterReceiver.class.getName(), toRestarter.getComponent().getClassName());

        Intent restart = shadowOf(app).getNextStartedService();
        assertTrue(restart.getBooleanExtra("immediatestart", false));
        // The restart keeps the file name that the destroyed service used.
        assertEquals(toRestarter.getStringExtra("filename"), restart.getStringExtra("filename"));
    }

    @Test
    public void stopAfterStickyRestartStopsTheService() {
        ServiceController<GPSService> controller = Robolectric.buildService(GPSService.class).create();
        // A null intent is what the system passes when it restarts a sticky service. It is called
        // directly because the controller always supplies an intent.
        controller.get().onStartCommand(null, 0, 1);
        controller.withIntent(new Intent(app, GPSService.class).putExtra("immediatestop", true)).startCommand(0, 2);
        // The stop request must end in a recorded stop of GPSService.
        assertEquals(GPSService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
