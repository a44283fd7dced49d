/*
 * Writes the accepted files of the second argument array into one zip archive on a background
 * thread, with a ProgressDialog that shows each file name. onPreExecute creates the dialog, and
 * onPostExecute dismisses it and passes the success flag to the callback. Any exception is logged
 * and yields false.
 */
package pl.garmelix.bluegps.zip;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.garmelix.bluegps.R;
import pl.garmelix.bluegps.android.Logger;

public class ZipTask extends AsyncTask<File[], String, Boolean> {
    private Activity activity;
    private ProgressDialog dialog;

    private ArchiveCallback callback;
    private String comment;
    public ZipTask(Activity a, ArchiveCallback cb, String comment) {
        activity = a;
        callback = cb;
        this.comment = comment;
    }

    @Override
    protected Boolean doInBackground(File[]... args) {
        FileOutputStream fos = null;
        try {
            final int BUFFER = 65536;
            byte data[] = new byte[BUFFER];
            int count;
            // The first array's first element is the destination, and the second array lists the
            // source files, so execute needs two arrays.
            fos = new FileOutputStream(args[0][0]);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
            zos.setComment(comment);
            for (File file: args[1]) {
                // Only files accepted by the callback are archived
                if (callback == null || !callback.shouldInclude(file)) continue;
                publishProgress(activity.getString(R.string.zipping) + file.getName());
                RandomAccessFile raf = null;
                try {
                    // The entry name is the bare file name. ZipOutputStream rejects duplicate
                    // names, so two sources sharing a name fail the whole task.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipEntry.setTime(file.lastModified());
                    zos.putNextEntry(zipEntry);
                    raf = new RandomAccessFile(file, "r");
                    int len = (int) raf.length();
                    int sizeRead = 0;
                    raf.seek(0);
                    do {
                        // Each pass reads at most one buffer. For example, a 100000-byte file
                        // reads 65536 bytes, then 34464.
                        int bytesToRead = BUFFER <= (len - sizeRead) ? BUFFER : (len - sizeRead);
                        count = raf.read(data, 0, bytesToRead);
                        zos.write(data, 0, count);
                        sizeRead += count;
                    } while (count > 0 && sizeRead < len);
                } finally {
                    // Runs even when a read fails, so the entry is closed before the file handle.
                    zos.closeEntry();
                    if (raf != null) raf.close();
                }
            }
            // Closing the zip stream flushes the buffered output and writes the central directory.
            zos.close();
            fos.close();
        } catch (Exception ex) {
            Logger.logException(ex);
            try {
                // On failure only the stream is closed; the partial archive stays on disk.
                if (fos != null) fos.close();
            } catch (Exception closeEx) { }
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // The dialog exists only because onPreExecute ran before this method.
            if (dialog.isShowing()) dialog.dismiss();
            if (callback != null) callback.onFinished(result);
        } catch (Exception ed) {
            Logger.logException(ed);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        try {
            dialog.setMessage(values[0]);
        } catch (Exception ex) { }
    }

    @Override
    protected void onPreExecute () {
        dialog = new ProgressDialog(activity);
        dialog.show();
    }
}
