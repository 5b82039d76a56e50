/*
 * Runs the local transfer bridge inside a foreground service so it keeps serving while the app is
 * in the background. onCreate posts the persistent notification, starts the Bridge, and holds a
 * partial wake lock and a high-performance Wi-Fi lock for the service's lifetime; onDestroy undoes
 * all three. The bridge sits in a static volatile field so other components see the running
 * instance, or null when none runs. A folder request from the bridge goes to the resumed activity
 * if there is one, otherwise to a tappable notification.
 */
package ixrorio.transfer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

public final class TransferService extends Service {
    static volatile Bridge bridge;
    PowerManager.WakeLock wake;
    WifiManager.WifiLock wifi;

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(
                "transfer",
                "نقل الألعاب",
                NotificationManager.IMPORTANCE_LOW
        ));
        // Notification id 17 is the foreground one; id 18 is shared by the pick prompt and the
        // start-failure message, so each replaces the previous one.
        startForeground(17, notification(
                "مساعد نقل الألعاب يعمل محلياً",
                new Intent(this, MainActivity.class)
        ));
        try {
            // choose is posted with runOnUiThread so it runs on the UI thread no matter which
            // thread invokes this callback.
            bridge = new Bridge(folder -> {
                MainActivity active = MainActivity.active.get();
                if (active != null && active.resumed) {
                    active.runOnUiThread(() -> active.choose(folder));
                } else {
                    // With no resumed activity, the folder travels as an extra on a pick intent;
                    // SINGLE_TOP lets an existing top MainActivity receive it instead of a new
                    // copy being stacked.
                    notifications.notify(18, notification(
                            "اضغط لاختيار ملفات الألعاب المطلوبة من الموقع",
                            new Intent(this, MainActivity.class)
                                    .setAction("pick")
                                    .putExtra("folder", folder)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            | Intent.FLAG_ACTIVITY_NEW_TASK)
                    ));
                }
            }, false);
            bridge.start();
            // Locks are taken only after start succeeds, so a failed start leaves them null and
            // onDestroy skips them.
            wake = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ixrorio:transfer");
            wake.acquire();
            wifi = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ixrorio-transfer");
            wifi.acquire();
        } catch (Exception e) {
            // A bridge that started before a lock failed is closed; clearing the field makes a failed
            // start look the same as no running bridge to other readers.
            if (bridge != null) bridge.close();
            bridge = null;
            notifications.notify(18, notification(
                    "تعذر بدء المساعد؛ قد تكون نسخة أخرى تعمل",
                    new Intent(this, MainActivity.class)
            ));
            stopSelf();
        }
    }

    Notification notification(String text, Intent intent) {
        // Every notification uses request code 1 with FLAG_UPDATE_CURRENT, so an equal intent
        // reuses one PendingIntent and its extras are replaced by the latest folder.
        PendingIntent open = PendingIntent.getActivity(
                this, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE
        );
        return new Notification.Builder(this, "transfer")
                .setContentTitle("ixrorio — نقل الألعاب")
                .setContentText(text)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentIntent(open)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY, the system does not recreate the service by itself after killing
        // the process.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The bridge is closed before the field is cleared, and each lock is released only if
        // held, since acquire may never have run.
        if (bridge != null) bridge.close();
        bridge = null;
        if (wake != null && wake.isHeld()) wake.release();
        if (wifi != null && wifi.isHeld()) wifi.release();
        super.onDestroy();
    }
}
