/*
 * Holds process-wide static flags and a launcher callback. init only marks the app ready.
 * runCallback calls release() on the stored IntentLauncher when one is set, and it swallows any
 * exception that release() throws.
 */
package pl.garmelix.bluegps;

import android.content.Context;
import pl.garmelix.bluegps.picker.IntentLauncher;

public final class AppStartup {

    public static IntentLauncher callback;
    /**
     * Computed once, when the class loads, by comparing AppUtils' encoded device id with a fixed
     * string. It cannot change afterwards.
     */
    public static final boolean licensed = AppUtils.getEncodedDeviceId().contentEquals(
            "DM4U1-G193K-SA246-1MJET-3TAKA");
    public static boolean ready = false;
    public static boolean enabled = true;

    public static void runCallback() {
        try {
            if (callback == null) {
                callback = null;
                return;
            }
            callback.release();
        } catch (Exception ignored) {
            return;
        }
        // release() is not expected to return normally
        throw null;
    }

    public static void init(Context context) {
        markReady();
    }

    private static void markReady() {
        ready = true;
    }
}
