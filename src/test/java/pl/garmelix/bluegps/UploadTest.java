/*
 * Runs KmzUploadTask and KmzUploadJobService against a local UploadServer, checking the counts the
 * upload callback reports and the bytes that reach the server's folder. Each test starts with two
 * KMZ files in the app's KMZ directory, an upload URL aimed at the server and an active Wi-Fi
 * connection, then changes one of these.
 */
package pl.garmelix.bluegps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import uploadserver.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Rule
    public TemporaryFolder received = new TemporaryFolder();

    private Application app;
    private HttpServer server;
    /**
     * Every value the upload callback reports, in call order; tests compare the whole list, so an
     * extra or missing callback fails them.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask background work runs on the calling thread, so an upload has finished by the
        // time startUpload returns and only its main-thread delivery remains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port; the URL below reads the chosen port back from
        // the server's address.
        server = UploadServer.start(0, received.getRoot());
        AppUtils.getPrefs(app).edit()
                .putString("preferences_upload_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/tracks").commit();
        Files.write(new File(AppUtils.getKmzDir(app), "GPSLog1.kmz").toPath(), new byte[] { 1, 2, 3 });
        Files.write(new File(AppUtils.getKmzDir(app), "GPSLog2.kmz").toPath(), new byte[] { 4, 5 });
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void setNetwork(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void upload() {
        KmzUploadTask.startUpload(app, false, results::add, true);
        // Drains work posted to the main looper, so the callback has added its result before any
        // assertion runs.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void sendsEachTrackOnce() throws Exception {
        upload();
        upload();
        // The first run reports both files sent and the second reports 0, so tracks already sent
        // are not sent again.
        assertEquals(List.of(2, 0), results);
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(received.getRoot(), "GPSLog1.kmz").toPath()));
        assertArrayEquals(new byte[] { 4, 5 }, Files.readAllBytes(new File(received.getRoot(), "GPSLog2.kmz").toPath()));
    }

    @Test
    public void noAddressSendsNothing() {
        // With no upload URL the task reports 0 and the server folder stays empty.
        AppUtils.getPrefs(app).edit().remove("preferences_upload_url").commit();
        upload();
        assertEquals(List.of(0), results);
        assertEquals(0, received.getRoot().list().length);
    }

    @Test
    public void failedSendGivesMinusOne() {
        // With the server stopped the connection fails, and the callback gets -1 rather than a
        // count.
        server.stop(0);
        upload();
        assertEquals(List.of(-1), results);
    }

    @Test
    public void meteredNetworkLeavesUploadToTheJob() {
        // On a mobile (metered) connection the task sends nothing, reports 0 and instead schedules
        // job id 0, which waits for an unmetered network.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        upload();
        assertEquals(List.of(0), results);
        assertEquals(0, received.getRoot().list().length);
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        assertEquals(KmzUploadJobService.class.getName(), job.getService().getClassName());

        KmzUploadJobService service = Robolectric.setupService(KmzUploadJobService.class);
        // The job is started by hand with null parameters while the network is still mobile; true
        // means its work continues asynchronously. After the looper is drained it has sent both
        // files and marked itself finished.
        assertTrue(service.onStartJob(null));
        ShadowLooper.idleMainLooper();
        assertEquals(2, received.getRoot().list().length);
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
