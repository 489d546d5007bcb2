package com.syrano.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service that shows the progress of the running download in one notification.
 */
public class DownloadForegroundService extends Service {

    private static final String CHANNEL_ID = "downloads";
    private static final int NOTIFICATION_ID = 1;
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_PERCENT = "percent";

    /**
     * Starts the service, or hands it the new progress when it is already running.
     */
    public static void updateNotificationProgress(Context context, String title, int percent) {
        Intent intent = new Intent(context, DownloadForegroundService.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_PERCENT, percent);
        context.startForegroundService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.download_channel), NotificationManager.IMPORTANCE_LOW));
        }
        int percent = intent.getIntExtra(EXTRA_PERCENT, 0);
        boolean complete = percent >= 100;
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(intent.getStringExtra(EXTRA_TITLE))
                .setOngoing(!complete);
        if (complete) {
            builder.setContentText(getString(R.string.download_complete));
        } else {
            builder.setContentText(percent + "%").setProgress(100, percent, false);
        }
        // The same id each time, so every call updates the one notification.
        startForeground(NOTIFICATION_ID, builder.build());
        if (complete) {
            // The completed notification stays shown after the service stops.
            stopForeground(STOP_FOREGROUND_DETACH);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
