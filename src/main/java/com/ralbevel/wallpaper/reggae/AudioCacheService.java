/*
 * Keeps the currently selected audio cache map in memory as an Android service, starting
 * downloads, cache loads, saves and deletions through other services and tracking their results
 * from local broadcasts. Requests arrive as onStartCommand actions or through the binder.
 * download() marks an item QUEUED, starts FileDownloader, records the URI as pending and counts it
 * in activeDownloads; FileDownloaderReceiver then updates item states, re-broadcasts the results
 * and leaves the foreground once the count reaches zero. Loader and saver work is keyed by file
 * name, while the AudioCacheMap objects are shared through the static cacheMaps registry. Each
 * item status change stamps lastUpdateTime, which hasUnsavedChanges() compares with lastSavedTime.
 */
package com.ralbevel.wallpaper.reggae;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service and as a bound one, and implements ItemCallbacks by forwarding
 * progress, state and downloaded flag to whichever map is current in cacheMap; state is kept in
 * instance fields and the static registry, and all of it is changed from receiver callbacks and
 * service calls.
 */
public class AudioCacheService extends Service implements ItemCallbacks {

    // cacheMaps: central map of AudioCacheMap's with cache file names as key. Used to hand cache maps to the saver and loader
    private static Map<String, AudioCacheMap> cacheMaps = null;

    // loading and saving file names so we know when another file must be loaded or saved once current job ends
    private String loadingFile, savingFile, queuedLoadFile = "";

    // file name of the currently selected cache
    String currentFileName = "";

    /**
     * Assigned in onCreate; every broadcast this service sends, and every receiver it registers,
     * goes through this app-local manager, so nothing here leaves the process.
     */
    LocalBroadcastManager localBroadcastManager;

    // Counts active downloads. Never below 0.
    private int activeDownloads;

    // time of last cache save or 0
    private long lastSavedTime;

    // time the running save started; changes after it are not in the file it writes
    private long saveStartTime;

    // time of last cache change or 0
    private long lastUpdateTime;

    // set of download uris whose receiver results are still pending
    private Set<String> pendingDownloads;

    // notification manager and builder are common for all audio notifications
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Used to push progress updates under the same notification id that startForeground uses, so
     * each PROGRESS message replaces the foreground notification rather than adding a new one.
     */
    private NotificationManager notificationManager;

    // local subscriber for FileDownloader broadcasts
    private FileDownloaderReceiver downloaderReceiver;

    // local subscriber for AudioCacheSaver broadcasts
    private AudioCacheSaverReceiver saverReceiver;

    // local subscriber for AudioCacheLoader broadcasts
    private AudioCacheLoaderReceiver loaderReceiver;

    // local subscriber for AudioCacheUpdater broadcasts
    private AudioCacheUpdaterReceiver updaterReceiver;

    // external listener for item status changes
    private ItemCallbacks.ItemStatusListener externalListener;

    // deleteListener will be assigned to cacheMap.deleteListener
    // called from AudioCacheMap with the result of a file deletion
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onFileDeleted(String fileName, String filePath, boolean success) {
            // AudioCacheMap reports the outcome of a deletion here: on success subscribers get a
            // DELETED broadcast with key and path, and on failure they get an ERROR broadcast
            // carrying a localized message that names the path.
            if (success) {
                broadcastDeleted(fileName, filePath);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    // the currently selected AudioCacheMap
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    // statusBroadcaster is assigned to cacheMap.statusListener which is the item status listener. Called for
    // all status changes. Broadcasts status changes to local subscribers. Will also call externalListener.
    private ItemCallbacks.ItemStatusListener statusBroadcaster = new ItemCallbacks.ItemStatusListener() {
        @Override
        // fileName: key of the cache item
        // status: CacheItem.CacheItemState enum
        public final void onItemStatusChanged(final String fileName, final CacheItem.CacheItemState status) {
            // This timestamp is the only input hasUnsavedChanges() compares against lastSavedTime,
            // so any status change, even a progress-only one, makes the next saveIfChanged() start
            // a save.
            lastUpdateTime = System.currentTimeMillis();

            // Subscribers receive the status as the enum constant name string, for example
            // "DOWNLOADING", together with the item's key under the FILE extra.
            Intent localIntent = new Intent();
            localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.STATUS", status.name());
            localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILE", fileName);

            // Once you have the Intent, just send it with the sendBroadcast method.
            localBroadcastManager.sendBroadcast(localIntent);

            // The external listener is called after the local broadcast and only when one has been
            // set; with none, only the broadcast goes out.
            if (externalListener != null) {
                externalListener.onItemStatusChanged(fileName, status);
            }
        }
    };

    // Check whether a cache file has been marked as not found
    static boolean isNotFound(final Context context, final String fileName) {
        // Reads the flag that markNotFound() writes under "notfound_" plus the file name in the
        // private "AudioCacheService" preferences.
        boolean notFound = false;

        // An empty name returns false without reading preferences.
        if (fileName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
            }
        }

        return notFound;
    }

    private static void markNotFound(final Context context, final String fileName) {
        // Null or empty names are ignored; apply() writes the flag asynchronously, while the
        // in-memory preferences already return true to a later isNotFound() call.
        if (fileName != null && fileName.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    // Register an audio cache map under a file name, or remove the entry when cacheMap is null
    public static void registerCache(final String fileName, final AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            // The registry is static and created lazily as a ConcurrentHashMap, so it is shared by
            // every instance of this service and outlives a destroyed service for as long as the
            // process lives.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    // Passing a null map removes the entry under that name.
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    // Save cacheMap if there are any changes
    private void saveIfChanged() {
        // Saves under currentFileName, so it depends on selectFile() having been called with a
        // non-empty name; startSave() ignores an empty one.
        if (hasUnsavedChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    // Save cache map. Creates a new task (AudioCacheSaver) to do the actual saving
    private void startSave(final String fileName, final AudioCacheMap loadedCache) {
        // Skips the call when the name is empty, the map is null, or a save of that same file is
        // already running.
        if (fileName != null && fileName.length() > 0 && loadedCache != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver intent carries only the file name, so the map must be reachable through
            // the static registry under that name before the saver starts.
            registerCache(fileName, loadedCache);

            intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME", fileName);

            // savingFile stays set until a SAVED, CANCELLED or ERROR broadcast for this name
            // clears it, which blocks a second save of the same file until then.
            savingFile = fileName;
            // Example: a save starts at 100 and an item changes at 150; when SAVED arrives
            // lastSavedTime becomes 100, so 150 > 100 still counts as unsaved and the next check
            // saves again.
            saveStartTime = System.currentTimeMillis();

            // Started as a foreground service through ContextCompat, which falls back to
            // startService below Android O.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Get AudioCacheMap object from the central cacheMaps map
    // returns: AudioCacheMap object or null
    public static AudioCacheMap getCacheMap(final String fileName) {
        AudioCacheMap ret = null;

        // Returns null for a null or empty name, for a registry that has not been created yet, or
        // when no map is registered under the name.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            ret = cacheMaps.get(fileName);
        }

        return ret;
    }

    // Check if cache map has unsaved changes
    private boolean hasUnsavedChanges() {
        // Both values start at 0, so a fresh service reports no changes until the first status
        // change or load stamps lastUpdateTime.
        return lastUpdateTime > lastSavedTime;
    }

    // Creates notification builder if needed
    // return: notification builder object
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused for the foreground notification and every progress update; the
        // "audio_cache" channel id must match the channel created in onCreate for Android O and
        // up.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // addPendingDownload: adds url (String) to the pending downloads
    private void addPendingDownload(final String url) {
        // The set is created on demand and reset to null by the receivers once it empties;
        // isPending() treats null as empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(url);
    }

    final void broadcastError() {
        // A generic error carries an empty FILE extra and no ERROR_MESSAGE, unlike
        // broadcastErrorMessage().
        Intent localIntent = new Intent();
        localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILE", "");

        // Once you have the Intent, just send it with the sendBroadcast method.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // saveCache: saves the current cache map under the given file name
    final void saveCache(final String fileName) {
        // Saves the current in-memory map under any given name, which need not be currentFileName;
        // the file name and map are registered together in startSave().
        startSave(fileName, cacheMap);
    }

    // method required by ItemCallbacks interface
    @Override
    public final void setItemProgress(String fileName, int progress) {
        // Each ItemCallbacks method forwards to the current map, whose statusListener then
        // broadcasts the change; with a null map the call is dropped.
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, progress);
        }
    }

    // method required by ItemCallbacks interface
    @Override
    public final void setItemState(String fileName, CacheItem.CacheItemState state) {
        if (cacheMap != null) {
            cacheMap.setState(fileName, state);
        }
    }

    // AudioCacheService (AudioCache) broadcasts every single file downloaded for easy access.
    final void broadcastDownloaded(String fileName, String filePath) {
        // The FROM_URI extra holds the cache key, that is the download URI, and TO_PATH holds the
        // local file path.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fileName);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH", filePath);

        // Once you have the Intent, just send it with the sendBroadcast method.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // selectFile is used to set current title's cache map into memory and/or create a new one.
    // If local cacheMaps does not contain an entry for fileName a new entry will be created, a new audio map
    // initialized and assigned to local cacheMap, and loading of the file (AudioCacheLoader.java) started
    final void selectFile(final String fileName, final boolean allowLoad) {
        // Looks the name up in the static registry first; the two branches decide whether to start
        // a load or to reuse a map that is already registered.
        AudioCacheMap newCache = getCacheMap(fileName);

        if (newCache == null) {
            // Create a new AudioCacheMap object and perform startup actions
            cacheMap = new AudioCacheMap(deleteListener);
            // A fresh map has no status listener until one is attached here; the map is registered
            // before loadCache() so the loader's result can be matched by name.
            cacheMap.statusListener = statusBroadcaster;
            registerCache(fileName, cacheMap);

            // Load data from file
            loadCache(fileName);
        } else {
            // Listeners are reattached because a registered map may have been created elsewhere,
            // or detached by onDestroy of an earlier instance.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusBroadcaster;

            // When loading is allowed and the registered map differs from the current one, the
            // current map is passed to the registered map's mergeFrom before it is replaced, so
            // the call happens while both maps are still available.
            if (allowLoad && cacheMap != null) {
                if (newCache != cacheMap) {
                    newCache.mergeFrom(cacheMap);
                }
            }

            cacheMap = newCache;
        }

        // Set last, after the map is in place; FileDownloaderReceiver compares each broadcast's
        // cache file name with this value to decide whether the broadcast is its own.
        currentFileName = fileName;
    }

    // download: starts a download of the URI through FileDownloader unless it is already pending
    // or already in the cache. Updates the CacheItem status.
    public final boolean download(final String fromURI, final boolean updateEntry, final boolean autoplay, final PendingIntent autoPlayIntent) {
        // A URI that is already pending counts as success and does not start a second download or
        // increase activeDownloads.
        if (isPending(fromURI)) {
            return true;
        }

        if (cacheMap != null) {
            if (fromURI != null && fromURI.length() > 0) {
                // With updateEntry false, a cached item whose file still exists is reported as
                // ALREADY_IN_CACHE and set READY without downloading; with updateEntry true this
                // check is skipped.
                if (!updateEntry && cacheMap.isCached(fromURI)) {
                    final String filePath = cacheMap.getPath(fromURI);
                    final File existingFile = new File(filePath);

                    // If the cached path no longer exists on disk, control falls through and
                    // downloads the file again.
                    if (existingFile.exists()) {
                        cacheMap.setState(fromURI, CacheItem.CacheItemState.READY);

                        final Intent intent = new Intent();

                        intent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromURI);
                        intent.putExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH", filePath);

                        localBroadcastManager.sendBroadcast(intent);

                        return true;
                    }
                }

                // Without network nothing is queued and false is returned, and the item's state is
                // left as it was.
                if (NetworkChecker.isAvailable()) {
                    // Show download progress notification
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // The counter rises before startForeground; every download reuses the same
                    // notification id, so two concurrent downloads show one notification and give
                    // a count of 2.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);

                    // QUEUED is set before the path is created, so subscribers see the queued
                    // state before FileDownloader starts.
                    cacheMap.setState(fromURI, CacheItem.CacheItemState.QUEUED);

                    // Make sure our cache directory is created
                    final File cacheDir = new File(cacheMap.getDirectory());
                    // The directory is created ahead of time because FileDownloader is given a
                    // full target path inside it; mkdirs() returns false when the directory
                    // already exists, and that result is not checked.
                    cacheDir.mkdirs();

                    // The new path is stored in the map first and then read back for the intent,
                    // so the intent carries whatever path the map holds.
                    final String filePath = cacheMap.createPath(fromURI);
                    cacheMap.setPath(fromURI, filePath);

                    final Intent serviceIntent = new Intent(this, FileDownloader.class);

                    serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromURI);
                    serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH", cacheMap.getPath(fromURI));
                    serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.ACCEPT_HEADER", "audio/*");
                    serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY", autoplay);
                    // The current cache file name travels with the download and comes back in
                    // FileDownloader broadcasts, where it sets isOurBroadcast.
                    serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.TIMESTAMP", System.currentTimeMillis());

                    if (autoPlayIntent != null) {
                        serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }

                    // FileDownloader is always told not to overwrite, even when updateEntry is
                    // true.
                    serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.OVERWRITE", false);

                    final ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");

                    serviceIntent.putStringArrayListExtra("com.ralbevel.wallpaper.reggae.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // Start FileDownloader service
                    startService(serviceIntent);

                    // add uri to the pending downloads so we can later decide if received broadcast was ours
                    addPendingDownload(fromURI);

                    // The URI is added to pendingDownloads just above, after startService;
                    // receivers remove it when a result arrives, and isPending() uses it to stop
                    // duplicates.
                    return true;
                }
            }
        }

        // Returns false for a null map, a null or empty URI, or no network.
        return false;
    }

    // loadCache: starts loading of a cache file (AudioCacheLoader) unless that file is already being loaded
    final void loadCache(final String fileName) {
        // A load of the file already in loadingFile is not restarted; loadingFile is cleared by
        // the loader receiver on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME", fileName);

            loadingFile = fileName;

            startService(intent);

            // Starting a load of the queued file removes it from the queue, so the saver receiver
            // does not start it a second time.
            if (fileName.equals(queuedLoadFile)) {
                queuedLoadFile = "";
            }
        }
    }

    // broadcastDeleted: broadcasts a download deleted message
    final void broadcastDeleted(String fileName, String filePath) {
        // Sent both by the map's delete listener and by delete() once FileDeleteTask succeeds.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fileName);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH", filePath);

        // Once you have the Intent, just send it with the sendBroadcast method.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    // method required by ItemCallbacks interface
    @Override
    public final void setItemFlag(String fileName, boolean downloaded) {
        // Forwards the downloaded flag to the current map; it is dropped when the map is null.
        if (cacheMap != null) {
            cacheMap.setDownloaded(fileName, downloaded);
        }
    }

    // broadcastErrorMessage: broadcasts an error message for a file so it can be shown to the UI
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        // Carries a user-readable message, so subscribers can show the text for that key.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    // isPending: check if pending downloads contain a download uri, pendingDownloads can be null if no downloads have been initiated
    final boolean isPending(final String fromURI) {
        // Returns false when no download has been recorded yet (null set) or when the URI is null.
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    public final boolean downloadQuietly(final String uri) {
        // Same as download() with cache reuse enabled, no autoplay and no autoplay intent.
        return download(uri, false, false, null);
    }

    public final boolean delete(final String fileName) {
        // Returns true for any key the current map reports as cached, even when the path is empty;
        // returns false when the key is not cached or the name is empty.
        boolean ret = false;

        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (cacheMap.isCached(fileName)) {
                final String filePath = cacheMap.getPath(fileName);

                if (filePath != null && filePath.length() > 0) {
                    final File fileEntry = new File(filePath);

                    // An existing file is deleted asynchronously by FileDeleteTask; the item is
                    // reset only in its callback, and failure produces an ERROR message instead of
                    // a DELETED broadcast.
                    if (fileEntry.exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public final void onDeleteFinished(final boolean success) {
                                if (success) {
                                    cacheMap.setDownloaded(fileName, false);
                                    cacheMap.setState(fileName, CacheItem.CacheItemState.READY);

                                    broadcastDeleted(fileName, filePath);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);

                        ret = true;
                    } else {
                        // A cached entry whose file is already gone is reset to not downloaded and
                        // READY straight away, and no DELETED broadcast is sent.
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setState(fileName, CacheItem.CacheItemState.READY);
                    }
                }

                ret = true;
            }
        }

        return ret;
    }

    public final CacheItem getItem(final String fileName) {
        // Without a current map, getItem returns CacheItem.empty(), hasEntry and isCached return
        // false, and getFilePath returns "".
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        }

        return CacheItem.empty();
    }

    public final boolean hasEntry(final String fileName) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(fileName);
        }

        return false;
    }

    public final boolean isCached(final String fileName) {
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        }

        return false;
    }

    public final String getFilePath(final String fileName) {
        if (cacheMap != null) {
            return cacheMap.getPath(fileName);
        }

        return "";
    }

    final void broadcastLoaded(final String fileName) {
        // Tells subscribers that the named cache file has been applied to the current map.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME", fileName);

        // Once you have the Intent, just send it with the sendBroadcast method.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(final String fileName) {
        // Sent for a cancelled save or load of the named cache file.
        Intent localIntent = new Intent();
        localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME", fileName);

        // Once you have the Intent, just send it with the sendBroadcast method.
        localBroadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh ServiceBinder wrapping this service is returned for each bind, giving clients
        // direct access to its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, notification channel, current map and receivers; the
        // receivers must be registered before any loader, saver or downloader result can be
        // handled.
        super.onCreate();

        // Get a handle to the Local Broadcast Manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // create notification manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Init notification channel for Android O upwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the builder in getNotificationBuilder(); low importance,
            // secret lockscreen visibility, no badge, lights or vibration keep the download
            // notification quiet.
            String channelId = "audio_cache";

            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(channel);
        }

        // If the cacheMap object is null or the empty map initiate a new one
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces a null map or the shared EMPTY map so that the listeners below are attached
            // to a map of this service's own.
            cacheMap = new AudioCacheMap(deleteListener);
        }

        // The map built by the field initializer only receives the delete listener, so the status
        // listener is attached here.
        cacheMap.statusListener = statusBroadcaster;

        // Each receiver is registered only while its field is null, so a repeated onCreate on the
        // same instance does not register it twice.
        if (downloaderReceiver == null) {
            // This is our intent filter to receive DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR messages from FileDownloader
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.DOWNLOADED");

            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
            }
        }

        if (saverReceiver == null) {
            // This is our intent filter to receive SAVED, CANCELLED and ERROR messages from AudioCacheSaver class
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.SAVED");

            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, statusIntentFilter);
                // Clearing savingFile on registration means a name left over from an earlier run
                // cannot block startSave().
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // This is our intent filter to receive LOADED, FILE_NOT_FOUND, CANCELLED and ERROR messages from AudioCacheLoader class
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.LOADED");

            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.ERROR");
            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.CANCELLED");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, statusIntentFilter);
                // Likewise, clearing loadingFile lets loadCache() start any file.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // This is our intent filter to receive SAVED, CANCELLED and ERROR messages from AudioCacheUpdater class
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.ralbevel.wallpaper.reggae.AudioCacheUpdater.broadcast.SAVED");

            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, statusIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first; each one that existed resets its matching in-progress file
        // name.
        if (downloaderReceiver != null) {
            // Stop listening for FileDownloader broadcasts
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // savingFile is cleared here, before saveIfChanged() below, so the final save can start
        // even for a name that was still being saved; its result is no longer received by this
        // instance.
        if (saverReceiver != null) {
            // Stop listening for AudioCacheSaver broadcasts
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            // Stop listening for AudioCacheLoader broadcasts
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            // Stop listening for AudioCacheUpdater broadcasts
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes
        saveIfChanged();

        // Detaches both listeners from the map, which may still be held in the static registry, so
        // the map no longer calls back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Dispatches on the intent action; START only brings the service up, and unmatched actions
        // do nothing.
        final String action = intent.getAction();

        if (action.equals("com.ralbevel.wallpaper.reggae.AudioCache.action.START")) {
            // Only starts the service
        } else if (action.equals("com.ralbevel.wallpaper.reggae.AudioCache.action.SAVE_CACHE")) {
            String saveFile = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");

            // A missing or empty FILENAME extra falls back to currentFileName; if both are empty,
            // startSave() ignores the request.
            if ((saveFile == null || saveFile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                saveFile = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.ONLY_IF_CHANGED", false);

            // With ONLY_IF_CHANGED false the save always starts; with true it starts only when
            // lastUpdateTime is newer than lastSavedTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(saveFile);
            }
        } else if (action.equals("com.ralbevel.wallpaper.reggae.AudioCache.action.LOAD_CACHE")) {
            String loadFile = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");

            // The same fallback applies to loads; an empty result is ignored by loadCache().
            if ((loadFile == null || loadFile.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                loadFile = currentFileName;
            }

            loadCache(loadFile);
        } else if (action.equals("com.ralbevel.wallpaper.reggae.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.ralbevel.wallpaper.reggae.AudioCache.action.DOWNLOAD")) {
            final String fromURI = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");
            // The OVERWRITE extra is passed as download()'s updateEntry flag, which makes it skip
            // the already-cached check.
            final boolean overwrite = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY_INTENT");

            download(fromURI, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ralbevel.wallpaper.reggae.AudioCache.action.DELETE")) {
            final String fromURI = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");

            delete(fromURI);
        }

        // Do not recreate the service after it has been killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        return true;
    }

    // This is the receiver that keeps track of all the download status messages
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles FileDownloader results; the action tests are separate if statements, and
            // each intent matches at most one of them.
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.AUDIO_CACHE_FILENAME");
            // A broadcast is treated as ours when its cache file name equals currentFileName;
            // otherwise it is still handled when the current map already has an entry for the URI.
            final boolean isOurBroadcast = cacheFilename != null && cacheFilename.equals(currentFileName);

            if ("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    // DOWNLOADING moves the item to DOWNLOADING, marks the URI pending (a second
                    // add is harmless for a set) and re-broadcasts it under this service's action.
                    if (isOurBroadcast || cacheMap.hasEntry(fromURI)) {
                        final String filePath = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH");

                        cacheMap.setState(fromURI, CacheItem.CacheItemState.DOWNLOADING);

                        // Because foreign broadcasts for known URIs also pass the check above,
                        // such downloads become pending here as well, even if this service never
                        // started them.
                        addPendingDownload(fromURI);

                        final Intent localIntent = new Intent();

                        localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI", fromURI);
                        localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH", filePath);

                        localBroadcastManager.sendBroadcast(localIntent);
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isOurBroadcast || cacheMap.hasEntry(fromURI)) {
                        final String filePath = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH");
                        // Computed before the URI is removed from pendingDownloads below; checking
                        // afterwards would always find it not pending.
                        boolean movePendingDownload = isOurBroadcast || isPending(fromURI);

                        // The downloaded flag is set before the state change, so subscribers that
                        // react to DOWNLOADED already see the flag.
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheItemState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY", false);

                        // Autoplay sends the caller's PendingIntent once the file is in place; a
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // remove uri from pending downloads
                        if (pendingDownloads != null) {
                            // Removing the last URI resets the set to null, matching the lazily
                            // created state that isPending() expects.
                            pendingDownloads.remove(fromURI);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, filePath);

                        // Only downloads counted by this service decrement the counter; a foreign
                        // broadcast for an unknown URI leaves activeDownloads unchanged.
                        if (movePendingDownload) {
                            activeDownloads--;

                            // Example: with 2 active downloads the first DOWNLOADED leaves 1 and
                            // the notification stays; the second reaches 0, saves if anything
                            // changed and removes the foreground notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with a different cache file is passed on to
                    // AudioCacheUpdater under that file's name, whether or not the current map
                    // also took it in above.
                    if (!isOurBroadcast) {

                        final String filePath = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH");

                        // Needs a non-empty cache file name, URI and path; otherwise the result is
                        // not passed on.
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromURI != null && !fromURI.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent serviceIntent = new Intent("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first, and the three explicit extras that follow replace
                                // any copies with the same keys.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.KEY", fromURI);
                            serviceIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.PATH", filePath);

                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isOurBroadcast || cacheMap.hasEntry(fromURI)) {
                        // Byte counts default to 0 when missing and are cast to int for the
                        // builder's setProgress.
                        final long progress = intent.getLongExtra("com.ralbevel.wallpaper.reggae.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.ralbevel.wallpaper.reggae.extra.TOTAL_BYTES", 0);
                        final String toFilePath = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.TO_PATH");
                        String toFileName = "";

                        if (toFilePath != null) {
                            // The file name for the notification is taken after the last slash, or
                            // after the last backslash when there is no slash; for example
                            // "/data/cache/song.mp3" becomes "song.mp3", and a path without
                            // separators is used whole.
                            int ofs = toFilePath.lastIndexOf('/');

                            if (ofs < 0) {
                                ofs = toFilePath.lastIndexOf('\\');
                            }

                            if (ofs >= 0) {
                                toFileName = toFilePath.substring(ofs + 1);
                            } else {
                                toFileName = toFilePath;
                            }
                        }

                        // The shared builder is updated in place, so the content text and progress
                        // persist until the next PROGRESS message or a new download resets the
                        // text.
                        final Notification notification = getNotificationBuilder().setContentText(toFileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isOurBroadcast || cacheMap.hasEntry(fromURI)) {
                        // The item is set CANCELLED, but only pending or own downloads release
                        // their slot in the count.
                        cacheMap.setState(fromURI, CacheItem.CacheItemState.CANCELLED);

                        // Same bookkeeping as DOWNLOADED: drop the pending URI, decrement, and at
                        // zero save and leave the foreground.
                        if (isOurBroadcast || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0) {
                    if (isOurBroadcast || cacheMap.hasEntry(fromURI)) {
                        // The item is set ERROR, and subscribers get the downloader's message when
                        // it has one, otherwise a generic error with an empty FILE extra.
                        cacheMap.setState(fromURI, CacheItem.CacheItemState.ERROR);

                        String errorMessage = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent localIntent = new Intent();

                            localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.ERROR");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILE", fromURI);

                            localBroadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        // remove uri from pending downloads
                        if (isOurBroadcast || isPending(fromURI)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromURI);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;

                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // This is the receiver that keeps track of all the file saving status messages
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles AudioCacheSaver outcomes; each outcome is acted on only when its file name
            // equals savingFile, so results for other files are ignored.
            final String action = intent.getAction();

            if ("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    // Only a successful save of the file being saved advances lastSavedTime, to
                    // the time that save started. Cancel and error leave earlier changes counted
                    // as unsaved.
                    lastSavedTime = saveStartTime;

                    // Subscribers are told which cache file was written.
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.ralbevel.wallpaper.reggae.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME", fileName);

                    localBroadcastManager.sendBroadcast(localIntent);

                    // savingFile is cleared before any queued load starts, so a later save of the
                    // same name is no longer blocked.
                    savingFile = "";

                    // Load any cache file that was queued while saving
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        // A non-empty queued name is loaded through loadCache(), which also clears
                        // the queue when it starts; the explicit reset after it covers the case
                        // where loadCache() skips the call.
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }

            }

            if ("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    // A cancelled save clears savingFile but does not touch lastSavedTime, so
                    // earlier changes are still counted as unsaved.
                    broadcastCancelled(fileName);
                    savingFile = "";

                    // Load any cache file that was queued while saving
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFile)) {
                    // A failed save sends a generic error and, like a cancel, keeps the changes
                    // counted as unsaved.
                    broadcastError();
                    savingFile = "";

                    // Load any cache file that was queued while saving
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    // This is the receiver that keeps track of all the file loading status messages
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles AudioCacheLoader outcomes for two kinds of load: a normal load of the
            // current file, and a merge-and-delete load of another file whose contents are folded
            // into the current one.
            final String action = intent.getAction();

            if ("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");
                // MERGE_AND_DELETE comes from the loader's broadcast and selects which of the two
                // paths below runs.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.MERGE_AND_DELETE", false);

                if (fileName != null && fileName.length() > 0) {
                    if (mergeAndDelete) {
                        // The merge path only applies to a file other than the current one; a
                        // merge broadcast naming the current file does nothing.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // Try to get cache map from central cache map map
                            final AudioCacheMap loadedCache = AudioCacheService.getCacheMap(fileName);

                            // Nothing happens when no map is registered under the loaded file's
                            // name.
                            if (loadedCache != null) {
                                // If we got a valid audio map assign callback listeners first
                                loadedCache.deleteListener = deleteListener;
                                // Listeners are attached before any merging, so the status changes
                                // caused by the merge are broadcast and stamp lastUpdateTime.
                                loadedCache.statusListener = statusBroadcaster;

                                // The current map is passed to the loaded map's mergeFrom, and the
                                // loaded map then becomes current.
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.mergeFrom(cacheMap);
                                }

                                // Assign data to local cache map
                                cacheMap = loadedCache;

                                // The merged map is registered under the current file name, not
                                // the loaded one, so later saves write it to the current file.
                                registerCache(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that file is deleted asynchronously, and the
                                // result of the deletion is not used.
                                final File fileEntry = getFileStreamPath(fileName);
                                final String filePath = fileEntry.getAbsolutePath();

                                if (fileEntry.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(final boolean success) {
                                        }
                                    }).execute(filePath);
                                }

                                // Marking the loaded file as not found makes isNotFound() return
                                // true for it from now on.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    // Remove cache map from central cache map map
                                    if (cacheMaps != null) {
                                        // The registry entry under the loaded name is dropped; the
                                        // same map stays reachable under currentFileName.
                                        cacheMaps.remove(fileName);
                                    }
                                }

                                // Stamping lastUpdateTime makes hasUnsavedChanges() true, so the
                                // merged result is written on the next saveIfChanged().
                                lastUpdateTime = System.currentTimeMillis();

                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // If fileName equals currentFileName, set the AudioCacheMap data. Otherwise just do nothing
                        if (fileName.equals(currentFileName)) {
                            // A normal load is applied only when it is for the current file;
                            // selectFile with allowLoad true takes the registered map and passes
                            // the in-memory map to its mergeFrom when the two differ.
                            selectFile(fileName, true);

                            // A load that completes for the queued name removes it from the queue.
                            if (fileName.equals(queuedLoadFile)) {
                                queuedLoadFile = "";
                            }

                            lastUpdateTime = System.currentTimeMillis();

                            broadcastLoaded(fileName);

                            // loadingFile is cleared only on this path; a loaded file that is not
                            // current leaves loadingFile set to that name.
                            loadingFile = "";
                        }
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");

                // Cancel, not-found and error results matter only for the file recorded in
                // loadingFile, and each one clears it so the file can be loaded again.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);

                    loadingFile = "";
                }
            }

            if ("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only marked as not found; no error is broadcast, and
                // loadingFile is not cleared on this path.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.MERGE_AND_DELETE", false);

                // Errors in merge-and-delete loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();

                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which receives the downloads for other cache files
     * that FileDownloaderReceiver passes on; any non-empty KEY is accepted.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.KEY");
                // Unlike the downloader receiver, any non-empty key counts as ours; there is no
                // check on the cache file name.
                final boolean isOurBroadcast = key != null && key.length() > 0;

                if (isOurBroadcast) {
                    final String path = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY", false);

                    // Autoplay is sent from the updater's result as well, so a download passed on
                    // with autoplay can still start playback.
                    if (autoplay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.ralbevel.wallpaper.reggae.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Keys that are not pending are only re-broadcast as downloaded and leave the
                    // counter alone; the early return skips the bookkeeping below.
                    if (!isPending(key)) {
                        // Not a pending download of this service: only broadcast the result
                        broadcastDownloaded(key, path);

                        return;
                    }

                    // isPending() has just confirmed that the set is non-null and holds the key,
                    // so the set can be used directly here.
                    pendingDownloads.remove(key);

                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }

                    broadcastDownloaded(key, path);

                    // The counter is decremented and clamped at zero; at zero the service saves if
                    // changed and leaves the foreground, as in the downloader receiver.
                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.KEY");
                final boolean isOurBroadcast = key != null && key.length() > 0;

                if (isOurBroadcast) {
                    // A cancelled update frees a pending download's slot without any broadcast,
                    // and non-pending keys are ignored.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ralbevel.wallpaper.reggae.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ralbevel.wallpaper.reggae.extra.KEY");
                final boolean isOurBroadcast = key != null && key.length() > 0;

                if (isOurBroadcast) {
                    // Handle only pending downloads of this service
                    if (isPending(key)) {
                        // The same bookkeeping runs for an updater error, again without
                        // broadcasting the failure to subscribers.
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
