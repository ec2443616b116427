/*
 * Static wrappers that build a notification channel, look up a system service by class and start a
 * service in the foreground with a service type; the private constructor prevents instances.
 */
package salah.rasoulallah.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.Service;
import android.content.Context;

final class ServiceApiHelper {
    private ServiceApiHelper() {
    }

    static NotificationChannel createChannel(
            String id,
            CharSequence name,
            int importance
    ) {
        return new NotificationChannel(id, name, importance);
    }

    static Object systemService(
            Context context,
            Class<?> serviceClass
    ) {
        return context.getSystemService(serviceClass);
    }

    /**
     * The three-argument startForeground exists only from Android 10, so callers check the version
     * first, as service.onStartCommand does.
     */
    static void startForeground(
            Service service,
            int notificationId,
            Notification notification,
            int foregroundServiceType
    ) {
        service.startForeground(
                notificationId,
                notification,
                foregroundServiceType
        );
    }
}
