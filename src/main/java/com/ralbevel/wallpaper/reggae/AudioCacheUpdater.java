package com.ralbevel.wallpaper.reggae;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Records a finished download in the cache file it was started for (AUDIO_CACHE_FILENAME) when
 * another cache is selected: marks KEY downloaded at PATH in that cache's map, saves it, and reports
 * the outcome as a local SAVED, CANCELLED or ERROR broadcast carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    private static String channelId = "audio_cache";
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    private CancelSignal cancelSignal;

    private boolean foreground;
    // Updates queued or running; foreground is left when the last of them ends.
    private final AtomicInteger pendingUpdates = new AtomicInteger();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The same quiet channel as AudioCacheSaver's
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Signals a save still in progress so it stops when the service is destroyed.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Started with startForegroundService, so on O and later it goes foreground at once, as
            // AudioCacheSaver does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
        }
        pendingUpdates.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String filename = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.KEY");
            String path = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.PATH");
            String result = "ERROR";

            if (filename != null && filename.length() > 0 && key != null && path != null) {
                // Each update gets a fresh signal, so a cancel only affects the update that is current.
                cancelSignal = new CancelSignalImpl();
                try {
                    // The map registered under the file name, else the one saved in that file, else a new one
                    AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);

                    if (audioCacheMap == null) {
                        try {
                            audioCacheMap = AudioCacheMap.read(this, filename, cancelSignal);
                        } catch (FileNotFoundException e) {
                            audioCacheMap = new AudioCacheMap(null);
                        }
                    }

                    if (audioCacheMap != null) {
                        audioCacheMap.setPath(key, path);
                        audioCacheMap.setDownloaded(key, true);
                        audioCacheMap.setState(key, CacheItem.CacheItemState.DOWNLOADED);
                        audioCacheMap.save(this, filename, cancelSignal);
                    }

                    result = cancelSignal.isCancelled() ? "CANCELLED" : "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.broadcast." + result);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Leaves foreground after the last queued job, whatever its outcome.
        if (pendingUpdates.decrementAndGet() <= 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
