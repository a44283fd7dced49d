// Stand-in for outside code: the notification builder a.a.c.a.e.b that GPSService calls, which no
// registry serves. Each call is handed on to support-compat's NotificationCompat.Builder.
package a.a.c.a.e;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class b {

    private final NotificationCompat.Builder builder;

    public b(Context context, String channelId) {
        builder = new NotificationCompat.Builder(context, channelId);
    }

    public b h(int defaults) {
        builder.setDefaults(defaults);
        return this;
    }

    public b e(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    public b f(PendingIntent contentIntent) {
        builder.setContentIntent(contentIntent);
        return this;
    }

    public b g(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    public b j(int priority) {
        builder.setPriority(priority);
        return this;
    }

    public b k(int smallIcon) {
        builder.setSmallIcon(smallIcon);
        return this;
    }

    public b l(long when) {
        builder.setWhen(when);
        return this;
    }

    public Notification b() {
        return builder.build();
    }
}
