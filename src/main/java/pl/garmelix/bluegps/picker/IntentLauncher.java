/*
 * Declares a launcher API that takes an activity, folder path, id, listener and starting file
 * path; each of its three methods throws UnsupportedOperationException whenever it is called.
 */
package pl.garmelix.bluegps.picker;

import android.app.Activity;
import android.content.Intent;

public class IntentLauncher {

    /**
     * Declares no methods.
     */
    public interface ResultListener {
    }

    public void launch(Activity activity, String folderPath, int launcherId,
                       ResultListener resultListener, String startingFilePath) {
        throw new UnsupportedOperationException();
    }

    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        throw new UnsupportedOperationException();
    }

    public void release(){
        throw new UnsupportedOperationException();
    }


}
