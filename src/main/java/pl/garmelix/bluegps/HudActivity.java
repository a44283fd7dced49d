/*
 * Shows the current GPS speed in km/h as large white text. The text is drawn into an off-screen
 * bitmap that is flipped vertically when preferences_mirror is on (default true). GPS updates run
 * only between onResume and onPause. Each fix stores the speed and invalidates the view, which
 * redraws from the stored value. Orientation is forced to landscape unless
 * preferences_hud_landscape is false.
 */
package pl.garmelix.bluegps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

public class HudActivity extends Activity
  implements LocationListener
{
  private Matrix matrix;
  private Paint textPaint;
  private int speedKmh;
  private HudView hudView;
  private LocationManager locationManager;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (AppUtils.getPrefs(this).getBoolean("preferences_hud_landscape", true))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    this.locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
    this.hudView = new HudView(this);
    setContentView(this.hudView);
    this.textPaint = new Paint();
    this.matrix = new Matrix();
    this.textPaint.setColor(Color.WHITE);
    this.textPaint.setTypeface(Typeface.MONOSPACE);
    this.textPaint.setTextScaleX(0.7F);
    this.speedKmh = 0;
  }

  @Override
  public void onLocationChanged(Location location)
  {
    // getSpeed is in metres per second, and multiplying by 3.6 gives km/h, truncated; for example,
    // 13.9 m/s gives 50.
    this.speedKmh = (int)(location.getSpeed() * 3.6F);
    this.hudView.invalidate();
  }

  @Override
  protected void onPause()
  {
    // The screen is kept on only between resume and pause, alongside the GPS updates.
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    this.locationManager.removeUpdates(this);
    super.onPause();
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
  @SuppressLint({"MissingPermission"})
  protected void onResume()
  {
    super.onResume();
    // Asks for at most one update per second and per metre. This activity is the listener and is
    // removed again in onPause.
    this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 1.0F, this);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras)
  {
  }

  public class HudView extends View
  {
    Canvas canvas;
    public int height;
    public int width;
    private Bitmap buffer;
    private Paint bitmapPaint = new Paint(Paint.DITHER_FLAG);

    public HudView(Context context)
    {
      super(context);
    }

    @Override
    protected void onDraw(Canvas viewCanvas)
    {
      super.onDraw(viewCanvas);
      // The buffer and its canvas are created in onSizeChanged. Clearing the buffer each frame
      // keeps the previous number from showing through.
      this.buffer.eraseColor(Color.TRANSPARENT);
      HudActivity.this.textPaint.setColor(Color.WHITE);
      HudActivity.this.textPaint.setTextAlign(Paint.Align.RIGHT);
      // The speed is right-aligned and "km/h" left-aligned at the same point, 70% across and 80%
      // down, so the two meet there. The unit text is a quarter of the speed's size; for example,
      // a width of 1000 gives 500 and 125.
      HudActivity.this.textPaint.setTextSize(this.width / 2);
      this.canvas.drawText(Integer.toString(HudActivity.this.speedKmh), 7 * this.width / 10, 4 * this.height / 5, HudActivity.this.textPaint);
      HudActivity.this.textPaint.setTextAlign(Paint.Align.LEFT);
      HudActivity.this.textPaint.setTextSize(this.width / 2 / 4);
      this.canvas.drawText("km/h", 7 * this.width / 10, 4 * this.height / 5, HudActivity.this.textPaint);
      // Scaling y by -1 and then shifting by the bitmap height maps a row at y to height minus y,
      // flipping the image top to bottom.
      if (AppUtils.getPrefs(HudActivity.this).getBoolean("preferences_mirror", true))
      {
        HudActivity.this.matrix.setScale(1.0F, -1.0F);
        HudActivity.this.matrix.postTranslate(0.0F, this.buffer.getHeight());
      }
      viewCanvas.drawBitmap(this.buffer, HudActivity.this.matrix, this.bitmapPaint);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight)
    {
      super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
      this.width = newWidth;
      this.height = newHeight;
      // A new bitmap of the view's full size, with a canvas drawing into it, replaces the old one
      // on each size change.
      this.buffer = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
      this.canvas = new Canvas(this.buffer);
    }
  }
}
