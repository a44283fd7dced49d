/*
 * Reads back the text of a zipped track, which the logging test uses to check what GPSService
 * wrote into a .kmz. Only the first zip entry is read.
 */
package pl.garmelix.bluegps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

import pl.garmelix.bluegps.android.Logger;

public class KmlFiles {

    /** The text of the first entry of a .kmz (zip) file; "" when it is missing or not a zip. */
    public static String readZipText(File file) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            if (zip.getNextEntry() == null)
                return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at the end of the entry. All of the entry's bytes are
            // kept in memory.
            for (int count; (count = zip.read(buffer)) > 0; )
                out.write(buffer, 0, count);
            // The whole entry is decoded as UTF-8.
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.logException(e);
            return "";
        }
    }
}
