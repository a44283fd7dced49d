/*
 * Starts GPS logging when a Bluetooth headset connects and stops it when one disconnects. Each
 * broadcast's action is logged first. A null action, or a false preferences_enableLogging setting
 * (default true), ends handling before any state is read. Both the profile-based action and the
 * older headset action are checked, and each reads the connection state from its own extra.
 */
package pl.garmelix.bluegps;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import pl.garmelix.bluegps.android.Logger;

public class BTHandsetReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      String action = intent.getAction();
      Logger.info("BTHandsetReceiver.onReceive " + AppUtils.nullToEmpty(action));
      if (action == null)
        return;
      // With this preference off, headset events neither start nor stop GPS, though the action was
      // already logged.
      if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preferences_enableLogging", true))
        return;
      if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"))
      {
        Logger.info("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
        // Only these two states act: any other, including the -1 used when the extra is missing,
        // is ignored.
        if (state == BluetoothProfile.STATE_CONNECTED)
          GPSService.startGPS(context, true);
        else if (state == BluetoothProfile.STATE_DISCONNECTED)
          GPSService.stopGPS(context);
      }
      // This is a separate if rather than an else-if. An action can equal only one of the two
      // strings, so at most one block runs.
      if (action.equals("android.bluetooth.headset.action.STATE_CHANGED"))
      {
        Logger.info("android.bluetooth.headset.action.STATE_CHANGED");
        int state = intent.getIntExtra("android.bluetooth.headset.extra.STATE", -1);
        if (state == BluetoothProfile.STATE_CONNECTED)
          GPSService.startGPS(context, true);
        else if (state == BluetoothProfile.STATE_DISCONNECTED)
          GPSService.stopGPS(context);
      }
    }
    catch (Exception e)
    {
      // Any exception is logged and swallowed, so the receiver never rethrows.
      Logger.error(e);
    }
  }
}
