/*
 * Runs GPS track logging as a service. startGPS and stopGPS send it intents flagged immediatestart
 * or immediatestop, and handleIntent acts on them. A start registers a GPS listener at the
 * preferred interval, resets distance and times, and writes a KML header. Each fix then appends a
 * timestamped coordinate and adds the distance from the previous fix. A stop removes updates,
 * appends a footer with the total distance, zips the .kml into a .kmz, deletes the .kml only if
 * zipping worked, and starts an upload. State changes go out as SERVICE_UPDATE_ACTION broadcasts,
 * and a destroy while still running sends a broadcast to RestarterReceiver.
 */
package pl.garmelix.bluegps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import pl.garmelix.bluegps.android.Logger;

public class GPSService extends Service
{
  /**
   * The same id is used by startForeground and showNotification, so both target one notification.
   */
  private static int notificationId = 1;
  private static NotificationManager notificationManager;
  /**
   * Set true on start and false on a handled stop. onDestroy reads it to tell an unexpected
   * destroy from a requested one. Because it is static, it is shared by every instance in the
   * process.
   */
  private static boolean running = false;
  private final IBinder binder = new LocalBinder();
  /**
   * Kilometres summed over the track, reset to 0 at each start.
   */
  private double distance;
  private boolean finished;
  private String fileName;
  /**
   * Directory for the .kml and .kmz files, set in onCreate. Every file path built here uses it.
   */
  private File logDir;
  private LocationListener locationListener = new LocationListener()
  {
    @Override
    public void onLocationChanged(Location location)
    {
      double latitude = location.getLatitude();
      double longitude = location.getLongitude();
      float[] results = new float[1];
      // startTime stays -1 until the first fix. That first fix therefore adds no distance, since
      // there is no previous point and lastLatitude and lastLongitude are still 0.
      if (GPSService.this.startTime != -1L)
      {
        Location.distanceBetween(GPSService.this.lastLatitude, GPSService.this.lastLongitude, latitude, longitude, results);
        // distanceBetween reports metres, so dividing by 1000 adds kilometres; for example, 250 m
        // adds 0.25.
        GPSService.this.distance += results[0] / 1000.0F;
      }
      // The fix's own time, not the device clock, becomes stopTime. The first fix also sets
      // startTime, so together they span the track.
      GPSService.this.stopTime = location.getTime();
      if (GPSService.this.startTime == -1L)
        GPSService.this.startTime = GPSService.this.stopTime;
      Logger.debug("Czas: " + Logger.formatTime(GPSService.this.stopTime) + "  Lat:" + latitude + "  Lon:" + longitude + "\n");
      Calendar calendar = GregorianCalendar.getInstance();
      // A UTC calendar makes the fields agree with the trailing Z in the timestamp below.
      calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
      calendar.setTimeInMillis(GPSService.this.stopTime);
      // Calendar months start at 0, so adding 1 gives 01 to 12.
      String when = String.format("%04d-%02d-%02dT%02d:%02d:%02dZ", calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
      // KML gx:coord lists longitude, latitude and altitude, separated by spaces. Each fix adds
      // one when/coord pair inside the gx:Track opened by writeHeader.
      String kml = "        <when>" + when + "</when>\n" + "        <gx:coord>" + longitude + " " + latitude + " " + location.getAltitude() + "</gx:coord>\n";
      // appendToFile only logs an I/O failure, so that point is then absent from the file.
      GPSService.appendToFile(new File(GPSService.this.logDir, GPSService.this.fileName + ".kml"), kml);
      // Stored after the distance step so the next fix measures from this point.
      GPSService.this.lastLatitude = latitude;
      GPSService.this.lastLongitude = longitude;
    }

    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
      Logger.debug("LocationListener onStatusChanged " + status);
      int gpsState = -1;
      // AVAILABLE maps to gpsState 1. Every other status sends -1.
      if (status == LocationProvider.AVAILABLE)
        gpsState = 1;
      // State 0 marks a provider-status report. startGPS sends state 1 and stopGPS sends -1.
      GPSService.sendStateBroadcast(GPSService.this, 0, gpsState);
    }
  };
  private LocationManager locationManager;
  private double lastLatitude;
  private double lastLongitude;
  private long startTime;
  private long stopTime;

  /**
   * Returns false and does nothing when the service is not listed as running. Otherwise it sends
   * an immediatestop intent, broadcasts state -1 and returns true, before the service has actually
   * stopped.
   */
  public static boolean stopGPS(Context context)
  {
    Logger.info("stopGPS");
    if (!isGpsServiceRunning(context))
      return false;
    Intent intent = new Intent(context.getApplicationContext(), GPSService.class);
    intent.putExtra("immediatestop", true);
    context.getApplicationContext().startService(intent);
    sendStateBroadcast(context, -1, 0);
    return true;
  }

  /**
   * Must come after writeHeader and all fixes, because it closes the gx:Track, Placemark, Document
   * and kml elements the header opened. The distance appears in a Snippet, formatted with the
   * R.string.distance pattern, and in a comment. The raw start and stop millis go in a second
   * comment and stay -1 when no fix arrived.
   */
  private void writeTrackFooter()
  {
    String kml = "      </gx:Track>\n      <Snippet><![CDATA[" + String.format(getString(R.string.distance), this.distance) + "]]></Snippet>\n" + "      <!-- Distance:" + this.distance + " -->\n" + "      <!-- StartStop:" + this.startTime + "," + this.stopTime + " -->\n" + "    </Placemark>\n" + "  </Document>\n" + "</kml>";
    appendToFile(new File(this.logDir, this.fileName + ".kml"), kml);
  }

  /**
   * State is 1 for a start request, -1 for a stop and 0 for a provider status. gpsState is 1 when
   * the provider is available, -1 for any other status and 0 from start and stop.
   */
  private static void sendStateBroadcast(Context context, int state, int gpsState)
  {
    Intent intent = new Intent("pl.garmelix.bluegps.action.SERVICE_UPDATE_ACTION");
    intent.putExtra("state", state);
    intent.putExtra("gpsState", gpsState);
    context.sendBroadcast(intent);
  }

  @SuppressLint({"DefaultLocale"})
  private static String timestampFileName()
  {
    Calendar calendar = Calendar.getInstance();
    // Uses local time with a two-digit year (year minus 2000), giving a name shaped like
    // yyMMdd-HHmmss.
    return String.format("%02d%02d%02d-%02d%02d%02d", -2000 + calendar.get(Calendar.YEAR), 1 + calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
  }

  // Packs the source file into a single-entry zip archive (KMZ)
  public static boolean zipFile(File targetFile, File sourceFile)
  {
    byte[] data;
    FileOutputStream fileStream = null;
    try
    {
      RandomAccessFile input = new RandomAccessFile(sourceFile, "r");
      try
      {
        // The whole source is read into one array, sized from the file length, before the target
        // is opened.
        data = new byte[(int)input.length()];
        input.seek(0L);
        input.read(data);
      }
      finally
      {
        // The input is closed even when reading fails, and the exception then reaches the outer
        // catch.
        input.close();
      }
      fileStream = new FileOutputStream(targetFile);
      ZipOutputStream zipStream = new ZipOutputStream(new BufferedOutputStream(fileStream));
      ZipEntry entry = new ZipEntry(sourceFile.getName());
      // The entry keeps the source's modification time, and after success the archive file gets
      // that time too.
      entry.setTime(sourceFile.lastModified());
      zipStream.putNextEntry(entry);
      zipStream.write(data);
      zipStream.closeEntry();
      // Closing the zip stream finishes the archive and closes the buffered and file streams
      // beneath it.
      zipStream.close();
      fileStream.close();
    }
    catch (Exception e)
    {
      Logger.error(e);
      try
      {
        if (fileStream != null)
          fileStream.close();
      }
      catch (Exception closeError)
      {
      }
      return false;
    }
    targetFile.setLastModified(sourceFile.lastModified());
    return true;
  }

  /**
   * Opens the file in append mode, creating it if absent. Any error is logged and false returned,
   * though callers here ignore the result.
   */
  private static boolean appendToFile(File file, String text)
  {
    try
    {
      FileWriter writer = new FileWriter(file, true);
      writer.append(text);
      writer.flush();
      writer.close();
      return true;
    }
    catch (Exception e)
    {
      Logger.error(e);
    }
    return false;
  }

  private Notification buildNotification()
  {
    // Notification channels exist only from API 26. Each call re-registers channel_01, which the
    // notifications below are posted to.
    if (Build.VERSION.SDK_INT >= 26)
    {
      NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel channel = new NotificationChannel("channel_01", getString(R.string.logginInProgress), NotificationManager.IMPORTANCE_DEFAULT);
      channel.setShowBadge(true);
      channel.enableVibration(false);
      channel.enableLights(false);
      channel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, null);
      manager.createNotificationChannel(channel);
    }
    // An existing pending intent is reused with fresh extras.
    PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "channel_01");
    builder.setDefaults(Notification.DEFAULT_ALL);
    builder.setAutoCancel(false);
    builder.setContentIntent(contentIntent);
    builder.setContentTitle(getString(R.string.logginInProgress));
    builder.setPriority(NotificationCompat.PRIORITY_MAX);
    builder.setSmallIcon(R.mipmap.ic_launcher);
    builder.setWhen(System.currentTimeMillis());
    return builder.build();
  }

  @SuppressLint({"MissingPermission"})
  private void handleIntent(Intent intent)
  {
    // A null intent, as after a sticky restart, or an intent without extras does nothing.
    if (intent == null)
      return;
    Bundle extras = intent.getExtras();
    if (extras == null)
      return;
    if (extras.getBoolean("immediatestart"))
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      if (notificationWanted())
        showNotification();
      running = true;
      // The file name comes from the start intent. It names the .kml written now and the .kmz
      // built at stop.
      this.fileName = intent.getStringExtra("filename");
      int frequency;
      try
      {
        // preferences_freq is stored as a string of seconds; for example, "5" becomes a 5000 ms
        // minimum interval below. A value that does not parse falls back to 5.
        frequency = Integer.parseInt(prefs.getString("preferences_freq", "5"));
      }
      catch (Exception e)
      {
        Logger.error(e);
        frequency = 5;
      }
      this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
      // A minimum distance of 0 means updates are limited by time only.
      this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, frequency * 1000, 0.0F, this.locationListener);
      Logger.info("Intent received - Start Logging Now");
      this.distance = 0.0D;
      this.lastLatitude = 0.0D;
      this.lastLongitude = 0.0D;
      // -1 marks that no fix has arrived yet, which onLocationChanged checks for the first point.
      this.startTime = -1L;
      this.stopTime = -1L;
      writeHeader();
    }
    // Stopping uses locationManager and fileName set by an earlier start in this service instance;
    // without one, as after a sticky restart, it only stops the service.
    if (extras.getBoolean("immediatestop"))
    {
      if (this.locationManager == null)
      {
        // The received intent targets GPSService, so this stops this service.
        stopService(intent);
        return;
      }
      this.locationManager.removeUpdates(this.locationListener);
      // Cleared before stopService so onDestroy does not treat this stop as unexpected and ask
      // RestarterReceiver to restart.
      running = false;
      Logger.info("Intent received - Stop logging now");
      writeTrackFooter();
      // The .kml is deleted only when zipping succeeded, so a failure keeps the raw track.
      if (zipFile(new File(this.logDir, this.fileName + ".kmz"), new File(this.logDir, this.fileName + ".kml")))
        new File(this.logDir, this.fileName + ".kml").delete();
      // The listener only sets finished. The service is stopped right after the upload starts,
      // without waiting for the result.
      KmzUploadTask.startUpload(this, false, new KmzUploadTask.UploadListener()
      {
        @Override
        public void onUploadResult(int result)
        {
          GPSService.this.finished = true;
        }
      }
      , true);
      stopService(intent);
    }
  }

  public static boolean isGpsServiceRunning(Context context)
  {
    return isServiceRunning(context, GPSService.class);
  }

  /**
   * Scans the system's list of running services for a class-name match, requesting up to
   * Integer.MAX_VALUE entries.
   */
  public static boolean isServiceRunning(Context context, Class<?> serviceClass)
  {
    for (ActivityManager.RunningServiceInfo info : ((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
      if (serviceClass.getName().equals(info.service.getClassName()))
        return true;
    return false;
  }

  private boolean notificationWanted()
  {
    // On API 26 and above the preference is ignored and a notification is always wanted, since
    // startGPS starts the service as a foreground service there.
    return (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("preferences_no_notification", false)) || (Build.VERSION.SDK_INT >= 26);
  }

  private void cancelNotification()
  {
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // cancelAll clears every notification this app posted, not only this service's.
    notificationManager.cancelAll();
  }

  private void showNotification()
  {
    Notification notification = buildNotification();
    notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(notificationId, notification);
  }

  public static boolean startGPS(Context context, boolean cancelAlarm)
  {
    Logger.info("startGPS request");
    if (cancelAlarm)
      StopGPSReceiver.cancelAlarm(context);
    if (isGpsServiceRunning(context))
      return false;
    // Without fine location, nothing starts and false is returned.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
      return false;
    Intent intent = new Intent(context.getApplicationContext(), GPSService.class);
    intent.putExtra("immediatestart", true);
    // The file name is GPSLog plus a local timestamp. The service adds the .kml and .kmz
    // extensions.
    intent.putExtra("filename", "GPSLog" + timestampFileName());
    // ContextCompat uses startForegroundService on API 26 and up and plain startService below.
    ContextCompat.startForegroundService(context.getApplicationContext(), intent);
    // State 1 is broadcast as soon as the start is requested, before the service has handled it.
    sendStateBroadcast(context, 1, 0);
    return true;
  }

  private void writeHeader()
  {
    // Opens the kml, Document, Placemark and gx:Track elements, which writeTrackFooter closes in
    // reverse order. The file name is wrapped in CDATA.
    String kml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">\n<Document>\n  <name><![CDATA[" + this.fileName + "]]></name>\n" + "  <visibility>1</visibility>\n" + "  <open>0</open>\n" + "  <Snippet><![CDATA[" + getString(R.string.createdBy) + " <A href=\"" + getString(R.string.http) + "\">BlueGPS</A>]]></Snippet>\n" + "  <Placemark>\n" + "      <name>GPS</name>\n" + "      <Style>\n" + "        <LineStyle>\n" + "          <color>ff0000E6</color>\n" + "          <width>4</width>\n" + "        </LineStyle>\n" + "      </Style>\n" + "      <gx:Track>\n";
    appendToFile(new File(this.logDir, this.fileName + ".kml"), kml);
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return this.binder;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    Logger.info("GPSService onCreate");
    // onCreate runs before onStartCommand, so logDir is set before any intent is handled.
    this.logDir = AppUtils.getKmzDir(this);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Logger.info("GPSService onDestroy");
    // locationManager is null when no start was handled in this instance.
    if (this.locationManager != null)
      this.locationManager.removeUpdates(this.locationListener);
    // If running is still true, no stop was handled. RestarterReceiver then gets was_running and a
    // fresh file name.
    if (running)
    {
      Logger.warn("Service unexpectedly destroyed while GPSLogger was running. Will send broadcast to RestarterReceiver.");
      Intent intent = new Intent(getApplicationContext(), RestarterReceiver.class);
      intent.putExtra("was_running", true);
      intent.putExtra("filename", "GPSLog" + timestampFileName());
      sendBroadcast(intent);
    }
    cancelNotification();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    super.onStartCommand(intent, flags, startId);
    Logger.info("GPSService onStartCommand");
    // startForeground runs before the intent is handled, so the foreground deadline is met even
    // for a null intent. Before API 26 it is skipped while preferences_no_notification is on.
    if (notificationWanted())
      startForeground(notificationId, buildNotification());
    handleIntent(intent);
    // After being killed, the service is restarted with a null intent.
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent intent)
  {
    Logger.info("GPSService onTaskRemoved: " + intent.toString());
  }

  public class LocalBinder extends Binder
  {
  }
}
