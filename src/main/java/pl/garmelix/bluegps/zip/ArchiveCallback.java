/*
 * Lets ZipTask choose which files to archive and learn whether archiving succeeded.
 */
package pl.garmelix.bluegps.zip;

import java.io.File;

public interface ArchiveCallback {
    public boolean shouldInclude(File file);
    public void onFinished(boolean success);
}
