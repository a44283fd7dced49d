/*
 * Robolectric tests of the screens. The main screen lists .kmz tracks newest first, opens a track
 * and starts logging. Export writes a zip with only the tracks. The track view hands parsed points
 * to its page through a JavaScript bridge and keeps off-page links from loading. Settings write
 * their default values. The HUD shows the speed in km/h. Tracks are planted as files in the kmz
 * directory with set modification times, so the sort order can be checked.
 */
package pl.garmelix.bluegps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The modification time is set after writing, because the write would replace it.
     */
    private File track(String name, long modified, byte[] data) throws Exception {
        File file = new File(AppUtils.getKmzDir(app), name);
        Files.write(file.toPath(), data);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void mainScreenListsTracksAndStartsLogging() throws Exception {
        track("GPSLog1.kmz", 1000000000L, new byte[] { 1 });
        File newer = track("GPSLog2.kmz", 2000000000L, new byte[] { 2 });
        // notes.txt is the newest file but must not be listed, because only .kmz files count.
        track("notes.txt", 3000000000L, new byte[] { 3 });
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        LinearLayout tracks = activity.findViewById(R.id.tracks);
        assertEquals(2, tracks.getChildCount());
        TwoLineView first = (TwoLineView) tracks.getChildAt(0);
        // GPSLog2 is newer, so it must be the first row.
        assertEquals("GPSLog2.kmz", ((TextView) first.getChildAt(0)).getText().toString());
        first.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(newer.getPath(), open.getStringExtra("track"));
        assertEquals("GPSLog2.kmz", open.getStringExtra("name"));
        assertEquals("file:///android_asset/track.html", open.getStringExtra("url"));

        TextView status = activity.findViewById(R.id.status);
        // No service is running yet, so the status starts as stopped and shows no GPS part.
        assertEquals("Stopped", status.getText().toString());
        activity.findViewById(R.id.start).performClick();
        // The status changes only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("immediatestart", false));
        assertEquals("Logging", status.getText().toString());
    }

    @Test
    public void exportZipsTheTracks() throws Exception {
        track("GPSLog1.kmz", 1000000000L, new byte[] { 1, 2 });
        track("GPSLog2.kmz", 2000000000L, new byte[] { 3 });
        track("notes.txt", 3000000000L, new byte[] { 4 });
        // Runs AsyncTask work on the calling thread, so the zip is complete once the looper is
        // idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.export).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        File[] zips = app.getExternalFilesDir(null).listFiles((dir, name) -> name.endsWith(".zip"));
        // Exactly one archive is expected directly in the external files directory.
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.getComment().startsWith("BlueGPS "));
            // Two entries means notes.txt was left out. The entries use the bare file names.
            assertEquals(2, zip.size());
            assertArrayEquals(new byte[] { 1, 2 }, zip.getInputStream(zip.getEntry("GPSLog1.kmz")).readAllBytes());
            assertArrayEquals(new byte[] { 3 }, zip.getInputStream(zip.getEntry("GPSLog2.kmz")).readAllBytes());
        }
        // The success toast must contain the archive path.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(zips[0].getPath()));
    }

    @Test
    public void trackViewHandsPointsToThePage() throws Exception {
        File kml = new File(app.getCacheDir(), "GPSLogX.kml");
        // The KML uses the same layout and comment markers that GPSService writes, including the
        // distance and start-stop markers.
        Files.write(kml.toPath(), ("<kml>\n      <gx:Track>\n"
                + "        <when>2026-06-01T10:00:00Z</when>\n        <gx:coord>21.0 52.0 100.0</gx:coord>\n"
                + "        <when>2026-06-01T10:00:07Z</when>\n        <gx:coord>21.01 52.01 100.0</gx:coord>\n"
                + "      </gx:Track>\n      <!-- Distance:1.5 -->\n      <!-- StartStop:0,7000 -->\n</kml>").getBytes());
        File kmz = new File(AppUtils.getKmzDir(app), "GPSLogX.kmz");
        // The .kmz is built with the service's own zip helper, so the viewer reads the real
        // format.
        assertTrue(GPSService.zipFile(kmz, kml));
        Intent intent = new Intent(app, WebActivity.class).putExtra("track", kmz.getPath())
                .putExtra("name", "GPSLogX.kmz").putExtra("url", "file:///android_asset/track.html");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();

        WebView webView = activity.findViewById(R.id.widok_web);
        assertEquals("file:///android_asset/track.html", shadowOf(webView).getLastLoadedUrl());
        // A request for an outside page must not change the loaded URL.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/");
        assertEquals("file:///android_asset/track.html", shadowOf(webView).getLastLoadedUrl());
        // The bridge is found under the name "Android", the name the page script uses.
        WebActivity.JsBridge bridge = (WebActivity.JsBridge) shadowOf(webView).getJavascriptInterface("Android");
        assertEquals(2, bridge.getSize());
        assertEquals(52.01, bridge.getPointsLat(1), 0);
        // Coordinates are stored as longitude then latitude, so "21.01 52.01" must read back as
        // latitude 52.01 and longitude 21.01.
        assertEquals(21.01, bridge.getPointsLng(1), 0);
        assertEquals("2026-06-01T10:00:00Z", bridge.getWhens(0));
        assertEquals("2026-06-01T10:00:07Z", bridge.getWhens(1));
        // The title joins the track name and the distance marker 1.5 shown with two decimals.
        assertEquals("GPSLogX.kmz\n1.50 km", ((TextView) activity.findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void settingsHoldTheKeysWithTheirDefaults() {
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Map equality needs exactly these six keys, so opening settings must write every default
        // and no other key.
        assertEquals(Map.of("preferences_enableLogging", true, "preferences_no_notification", false,
                "preferences_freq", "5", "preferences_hud_landscape", true, "preferences_mirror", true,
                "preferences_upload_url", ""), AppUtils.getPrefs(app).getAll());
    }

    @Test
    public void hudShowsSpeedInKmh() {
        HudActivity hud = Robolectric.buildActivity(HudActivity.class).setup().get();
        // The landscape preference defaults to true, so the HUD asks for landscape and keeps the
        // screen on.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, hud.getRequestedOrientation());
        assertTrue((hud.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Location fix = new Location("gps");
        // 13.9 m/s × 3.6 = 50.04 km/h, which must be drawn as "50".
        fix.setSpeed(13.9f);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        HudActivity.HudView view = (HudActivity.HudView) ((ViewGroup) hud.findViewById(android.R.id.content)).getChildAt(0);
        view.draw(new Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)));
        // The first text drawn is the speed and the second is the unit.
        assertEquals("50", shadowOf(view.canvas).getDrawnTextEvent(0).text);
        assertEquals("km/h", shadowOf(view.canvas).getDrawnTextEvent(1).text);
    }
}
