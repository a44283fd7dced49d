/*
 * Uploads .kmz tracks from the track directory on a background AsyncTask and reports a count or a
 * failure back on the main thread. startUpload decides between doing nothing, deferring to
 * KmzUploadJobService, or running now. Names of uploaded files are kept in a preference string
 * set. That set is read and extended by each run, so a later run skips them unless all is set.
 */
package pl.garmelix.bluegps;

import android.app.job.JobInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import pl.garmelix.bluegps.android.Logger;

/** Sends finished tracks to the address in preferences_upload_url, each once, by HTTP PUT. */
public class KmzUploadTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Receives 0 when nothing was sent or the upload was deferred, a positive count of uploaded
     * files, or -1 when any file failed.
     */
    public interface UploadListener {
        void onUploadResult(int result);
    }

    /**
     * Preference key of the string set that holds the file names already uploaded.
     */
    private static final String SENT = "uploaded_tracks";

    private final Context context;
    private final String address;
    private final boolean all;
    private final UploadListener listener;

    private KmzUploadTask(Context context, String address, boolean all, UploadListener listener) {
        // Keeps the application context so the background task does not hold on to an Activity.
        this.context = context.getApplicationContext();
        this.address = address;
        this.all = all;
        this.listener = listener;
    }

    public static void startUpload(Context context, boolean all, UploadListener listener, boolean wifiOnly) {
        String address = AppUtils.getPrefs(context).getString("preferences_upload_url", "").trim();
        if (address.isEmpty()) {
            // With no address set, the listener is called synchronously with 0 and no task starts.
            listener.onUploadResult(0);
            return;
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // When Wi-Fi is required and there is no active network, or the network is metered, the
        // upload is left to a job that needs an unmetered network. The listener still gets 0 right
        // away.
        if (wifiOnly && (connectivity.getActiveNetworkInfo() == null || connectivity.isActiveNetworkMetered())) {
            Logger.info("Upload waits for an unmetered network");
            JobUtil.scheduleJob(context, KmzUploadJobService.class, JobInfo.NETWORK_TYPE_UNMETERED);
            listener.onUploadResult(0);
            return;
        }
        new KmzUploadTask(context, address, all, listener).execute();
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        SharedPreferences prefs = AppUtils.getPrefs(context);
        // The set returned by getStringSet must not be modified, so it is copied before names are
        // added.
        Set<String> sent = new HashSet<>(prefs.getStringSet(SENT, new HashSet<>()));
        File[] files = AppUtils.getKmzDir(context).listFiles();
        int count = 0;
        boolean failed = false;
        for (File file : files == null ? new File[0] : files) {
            // Non-.kmz files are skipped. Already-sent names are skipped unless all is true, in
            // which case every track is sent again.
            if (!file.getName().endsWith(".kmz") || (!all && sent.contains(file.getName())))
                continue;
            if (put(file)) {
                sent.add(file.getName());
                // The set is saved after each success, so progress survives a later failure. A
                // fresh copy is stored each time so the saved set is never the one still being
                // changed.
                prefs.edit().putStringSet(SENT, new HashSet<>(sent)).apply();
                count++;
            } else {
                failed = true;
            }
        }
        // A single failure makes the result -1 even if other files went through. For example, two
        // sent and one failed gives -1, but the two names stay recorded.
        return failed ? -1 : count;
    }

    private boolean put(File file) {
        try {
            String base = address.endsWith("/") ? address : address + "/";
            HttpURLConnection connection = (HttpURLConnection) new URL(base + file.getName()).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/vnd.google-earth.kmz");
            // The body streams are closed before getResponseCode, which completes the request and
            // waits for the reply.
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; )
                    out.write(buffer, 0, count);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            Logger.info("Upload " + file.getName() + ": " + code);
            // Any 2xx status counts as success, for example 201 gives 201 / 100 == 2.
            return code / 100 == 2;
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread, so the listener can touch the UI.
        listener.onUploadResult(result);
    }
}
