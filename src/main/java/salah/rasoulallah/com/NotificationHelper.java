/*
 * Wraps a Context to create one notification channel per ID and to build notifications that reopen
 * MainActivity at its statistics section. On API 26+, constructing the helper creates channel
 * channelID+notificationID, and getChannelNotification must be given the same ID so its builder
 * refers to that channel. getManager fetches the NotificationManager lazily and caches it for
 * channel registration.
 */
package salah.rasoulallah.com;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {
    public Context mainbase;
    public static final String channelID = "channelIDRasuolallah";
    public static final String channelName = "rasuolallah Channel Name";

    private NotificationManager mManager;

    public NotificationHelper(Context base, int notificationID) {
        super(base);
        mainbase = base;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationID);
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel(int notificationID) {

        // Each notification ID gets its own high-importance channel, and all of them share the
        // same display name.
        NotificationChannel notificationChannel = new NotificationChannel(channelID + notificationID, channelName, NotificationManager.IMPORTANCE_HIGH);
        getManager().createNotificationChannel(notificationChannel);


    }

    public NotificationManager getManager() {
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String title, int notificationID, String desc) {

        Intent intent1 = new Intent(mainbase, MainActivity.class);
        // The statistics extra makes MainActivity scroll to its chart. Request code 9885 + ID
        // keeps one PendingIntent per ID, and FLAG_UPDATE_CURRENT replaces the extras of an
        // existing one.
        intent1.putExtra("statistics", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(mainbase, 9885 + notificationID, intent1, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.stats);
        // On API 26+ the builder is bound to the per-ID channel. Older versions have no channels,
        // so PRIORITY_MAX is set on the builder instead. The builder is returned unbuilt for the
        // caller to finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Notification.Builder androidChannelNotification = new Notification.Builder(getApplicationContext(), channelID + notificationID)
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.icon)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            return androidChannelNotification;
        } else {

            Notification.Builder androidChannelNotification = new Notification.Builder(getApplicationContext())
                    .setContentTitle(title)
                    .setContentText(desc)
                    .setLargeIcon(bitmap)
                    .setSmallIcon(R.drawable.icon)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            return androidChannelNotification;

        }

    }
}
