/*
 * Holds small helpers shared by the app: the default preferences, a null-to-empty string helper,
 * the directory that holds finished .kmz tracks, and a device identity string. getKmzDir is what
 * the upload task, the main screen and the tests use to find track files.
 */
package pl.garmelix.bluegps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.math.BigInteger;

public class AppUtils {

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static File getKmzDir(Context context) {
        File dir = new File(context.getExternalFilesDir(null), "kmz");
        // The result of mkdirs is not checked, because it returns false both on failure and when
        // the directory already exists.
        dir.mkdirs();
        return dir;
    }

    /**
     * This device's Build identity hashed with Md5, as five groups of five base-32 characters
     * (0-9, A-V) joined by '-'.
     */
    public static String getEncodedDeviceId() {
        byte[] digest = Md5.digest(Build.MANUFACTURER + Build.BRAND + Build.MODEL + Build.DEVICE
                + Build.BOARD + Build.HARDWARE);
        // The sign argument 1 makes the digest a positive number. A 16-byte digest shifted right
        // by 3 keeps at most 125 bits, which is at most 25 base-32 digits of 5 bits each.
        String chars = new BigInteger(1, digest).shiftRight(3).toString(32).toUpperCase();
        // toString drops leading zeros, so the string is left-padded to 25 characters. For
        // example, a 23-character result gets "00" put in front.
        chars = "0000000000000000000000000".substring(chars.length()) + chars;
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 25; i += 5) {
            // Copies characters 0-5, 5-10 and so on, with '-' before every group except the first.
            id.append(i > 0 ? "-" : "").append(chars, i, i + 5);
        }
        return id.toString();
    }
}
