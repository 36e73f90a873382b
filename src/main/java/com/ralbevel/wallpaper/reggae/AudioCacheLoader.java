package com.ralbevel.wallpaper.reggae;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by the FILENAME extra on the worker thread, registers the map with
 * AudioCacheService and reports the outcome as a local LOADED, FILE_NOT_FOUND, CANCELLED or ERROR
 * broadcast carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcastManager;
    // Volatile because a CANCEL on the main thread reads the signal that the worker sets.
    private volatile CancelSignal cancelSignal;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signals a load still in progress so it stops when the service is destroyed.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled on the main thread, as AudioCacheSaver does, so it reaches a running load.
        if (intent != null && "com.ralbevel.wallpaper.reggae.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            if (cancelSignal != null) {
                cancelSignal.cancel();
            }

            stopSelf();
            // Not queued, since the worker would take it for a load without a file name.
            return START_NOT_STICKY;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");
        String result = "ERROR";

        if (filename != null && filename.length() > 0) {
            // Each load gets a fresh signal, so a cancel only affects the load that is current.
            cancelSignal = new CancelSignalImpl();
            try {
                AudioCacheMap audioCacheMap = AudioCacheMap.read(this, filename, cancelSignal);

                if (cancelSignal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(filename, audioCacheMap);
                    result = "LOADED";
                }
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
