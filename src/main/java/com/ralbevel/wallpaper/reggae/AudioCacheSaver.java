/*
 * Saves an audio cache map to a named file, one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onStartCommand runs on the main thread:
 * on Android O and later it puts the service in the foreground with a quiet notification, handles
 * a CANCEL action at once by tripping the running save's signal, and counts and queues every other
 * intent. onHandleIntent looks up the map, saves it with a fresh cancel signal and broadcasts
 * CANCELLED, SAVED or ERROR. The foreground flag and the pending count are shared by both threads,
 * and foreground ends when the count reaches zero, on cancel, or in onDestroy.
 */
package com.ralbevel.wallpaper.reggae;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheSaver extends IntentService {

    /**
     * Must match the channel created in onCreate, since the notification built in onStartCommand
     * posts to it.
     */
    private static String channelId = "audio_cache";
    /**
     * One fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;

    private LocalBroadcastManager broadcastManager;
    // Volatile because a CANCEL on the main thread reads the signal that the worker sets.
    private volatile CancelSignal cancelSignal;

    /**
     * Records whether startForeground was called, so stopForeground runs only then; it is set on
     * the main thread and cleared there or by the worker.
     */
    private boolean foreground;
    // Saves queued or running; foreground is left when the last of them ends.
    private final AtomicInteger pendingSaves = new AtomicInteger();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26, and startForeground is likewise called
        // only on those versions, so older devices need no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // A save may still be running on the worker, so its signal is tripped to let the save stop
        // early.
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
            // Runs for every non-null intent on O and later, CANCEL included, so each start puts
            // the service in the foreground before anything else.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(
                        getApplicationContext(),
                        channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.ralbevel.wallpaper.reggae.AudioCacheSaver.action.CANCEL")) {
                    // Null until the first save begins; only the save in progress holds this
                    // signal.
                    if (cancelSignal != null) {
                        cancelSignal.cancel();
                    }

                    stopForeground(true);
                    foreground = false;

                    stopSelf();
                    // Not queued, since the worker would take it for a save without a file name.
                    return START_NOT_STICKY;
                }
            }
        }
        // Counted before super queues the intent, so the worker's decrement always comes after
        // this increment.
        pendingSaves.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same name is used as the cache map key and as the file to save to.
        String filename = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");

        AudioCacheMap audioCacheMap = AudioCacheService.getCacheMap(filename);
        // An empty or absent name, or no map for it, skips the save; for example, a filename of ""
        // gives an ERROR broadcast.
        boolean error = audioCacheMap == null || filename == null || filename.length() <= 0;
        if (!error) {
            // A new signal per job, so a cancel aimed at an earlier save does not carry over to
            // this one.
            cancelSignal = new CancelSignalImpl();
            try {
                audioCacheMap.save(this, filename, cancelSignal);
                // A save that returns with its signal set counts as cancelled, not saved.
                if (cancelSignal.isCancelled()) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        // The request's extras, including the filename, are copied so receivers
                        // can tell which save the result belongs to.
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed write is reported through the same ERROR broadcast as a bad request.
                error = true;
            }
        }
        if (error) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null && intent.getExtras() != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcastIntent);
        }

        // Leaves foreground after the last queued job, whatever its outcome.
        if (pendingSaves.decrementAndGet() <= 0 && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }
}
