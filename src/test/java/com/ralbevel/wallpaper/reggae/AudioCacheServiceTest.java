/*
 * Tests for AudioCacheService, bound through the support helper and driven by start commands or
 * direct calls. Downloads are queued by the service and only run when the test starts the
 * FileDownloader intent it sent, and saving, loading and cache updates work the same way through
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Results are read from the broadcasts
 * support collects, including per-item STATUS_CHANGE broadcasts, and from the cache files written
 * to app storage.
 */
package com.ralbevel.wallpaper.reggae;

import static com.ralbevel.wallpaper.reggae.AudioTestSupport.EXTRA;
import static com.ralbevel.wallpaper.reggae.AudioTestSupport.SIZE;
import static com.ralbevel.wallpaper.reggae.AudioTestSupport.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final AudioTestSupport support = new AudioTestSupport();
    /**
     * Bound once per test instance; support.close in tearDown ends it.
     */
    private final AudioCacheService service = support.bind();

    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void tearDown() {
        support.close();
    }

    // Delivers an intent as Android does for startService
    private void command(String action, String extra, String value, boolean onlyIfChanged) {
        // The intent carries the named extra and ONLY_IF_CHANGED, and always uses start id 1.
        service.onStartCommand(new Intent("com.ralbevel.wallpaper.reggae.AudioCache.action." + action)
                .putExtra(EXTRA + extra, value).putExtra(EXTRA + "ONLY_IF_CHANGED", onlyIfChanged), 0, 1);
    }

    /**
     * Collects, in order, the STATUS extra of each STATUS_CHANGE broadcast about the given URI.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : support.received(action("AudioCache", "STATUS_CHANGE"))) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadEndsInTheCacheOnceAndHtmlIsAnError() throws Exception {
        String uri = support.url("/music/song.mp3");
        // A shut gate keeps the download unfinished while the notification is checked.
        support.gate = new CountDownLatch(1);
        command("DOWNLOAD", "FROM_URI", uri, false);
        // The command only queues the item; the download runs once runNext starts the downloader
        // the service asked for.
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getItem(uri).state);
        support.runNext(FileDownloader.class);

        // the server holds back the body's end, after the first progress report
        support.await(action("FileDownloader", "PROGRESS"));
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", notification.extras.getString(Notification.EXTRA_TEXT));
        // The progress maximum is the full file size.
        assertEquals(SIZE, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        support.gate.countDown();

        String path = support.await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(SIZE, new File(path).length());
        // DOWNLOADING is reported twice, once when the download starts and again with the
        // progress.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        // A second request for a downloaded URI answers ALREADY_IN_CACHE with the same path,
        // leaves the foreground and starts no downloader.
        command("DOWNLOAD", "FROM_URI", uri, false);
        assertEquals(path, support.await(action("AudioCache", "ALREADY_IN_CACHE")).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(support.context).getNextStartedService());

        // The test server answers this path with HTML, so the download ends in ERROR and leaves no
        // file.
        String page = support.url("/page/song.mp3");
        command("DOWNLOAD", "FROM_URI", page, false);
        support.runNext(FileDownloader.class);
        support.await(action("AudioCache", "ERROR"));
        assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = support.url("/music/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri, false);
        support.runNext(FileDownloader.class);
        String path = support.await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH");

        command("DELETE", "FROM_URI", uri, false);
        support.await(action("AudioCache", "DELETED"));
        assertFalse(new File(path).exists() || service.isCached(uri));
        // Deleting puts the item back to READY.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(uri).state);
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        command("SAVE_CACHE", "FILENAME", "saved", false);
        support.runNext(AudioCacheSaver.class);
        assertEquals("saved", support.await(action("AudioCache", "SAVED")).getStringExtra(EXTRA + "FILENAME"));

        // Nothing changed since the last save, so no saver is started.
        command("SAVE_CACHE", "FILENAME", "saved", true);
        assertNull(shadowOf(support.context).getNextStartedService());
        Thread.sleep(10); // a change counts only when its millisecond is later than the save's
        service.setItemFlag("uri", true);
        command("SAVE_CACHE", "FILENAME", "saved", true);
        support.runNext(AudioCacheSaver.class);
        // Waits for the second SAVED broadcast.
        support.await(action("AudioCache", "SAVED"), 2);
        // The flag set after the first save is in the file written by the second.
        assertTrue(AudioCacheMap.read(support.context, "saved", new CancelSignalImpl()).isCached("uri"));
    }

    @Test
    public void cancelStopsASave() throws Exception {
        final CountDownLatch saving = new CountDownLatch(1);
        // This map's save waits until it is cancelled and then saves with the cancelled signal, so
        // it writes nothing.
        AudioCacheService.registerCache("cancelled", new AudioCacheMap(null) {
            @Override
            public void save(Context context, String fileName, CancelSignal cancelSignal) throws java.io.IOException {
                saving.countDown();
                while (!cancelSignal.isCancelled()) {
                    Thread.yield();
                }
                super.save(context, fileName, cancelSignal);
            }
        });
        service.selectFile("cancelled", false);
        command("SAVE_CACHE", "FILENAME", "", false);
        ServiceController<AudioCacheSaver> saver = support.runNext(AudioCacheSaver.class);
        assertTrue(saving.await(10, TimeUnit.SECONDS));
        // The cancel goes to the running saver with a second start id.
        saver.withIntent(new Intent("com.ralbevel.wallpaper.reggae.AudioCacheSaver.action.CANCEL")).startCommand(0, 2);
        assertEquals("cancelled", support.await(action("AudioCache", "CANCELLED")).getStringExtra(EXTRA + "FILENAME"));
        // Idling the saver's looper lets its work finish before checking that it sent no ERROR.
        shadowOf((Looper) ReflectionHelpers.getField(saver.get(), "mServiceLooper")).idle();
        assertTrue(support.received(action("AudioCacheSaver", "ERROR")).isEmpty());
        assertFalse(support.context.getFileStreamPath("cancelled").exists());
    }

    @Test
    public void loadBringsBackASavedCacheMergedWithTheOneInMemory() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded("saved", true);
        saved.save(support.context, "loaded", new CancelSignalImpl());

        // Selecting with true loads the file through AudioCacheLoader, which merges it into the
        // map in memory.
        service.selectFile("loaded", true);
        service.setItemState("in memory", CacheItem.CacheItemState.QUEUED);
        support.runNext(AudioCacheLoader.class);
        assertEquals("loaded", support.await(action("AudioCache", "LOADED")).getStringExtra(EXTRA + "FILENAME"));
        // Both the loaded entry and the one added in memory before the load are present.
        assertTrue(service.isCached("saved") && service.hasEntry("in memory"));

        // A cache file that does not exist ends in ERROR.
        command("LOAD_CACHE", "FILENAME", "missing", false);
        support.runNext(AudioCacheLoader.class);
        support.await(action("AudioCache", "ERROR"));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        String uri = support.url("/music/other.mp3");
        service.selectFile("other", false);
        // The download starts while "other" is selected, and the selection changes before it runs.
        service.download(uri, false, false, null);
        service.selectFile("current", false);
        support.runNext(FileDownloader.class);
        support.await(action("FileDownloader", "DOWNLOADED"));
        // The updater records the finished download in the "other" file, not in the map now
        // selected.
        support.runNext(AudioCacheUpdater.class);
        String path = support.await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, AudioCacheMap.read(support.context, "other", new CancelSignalImpl()).getPath(uri));
        assertFalse(service.hasEntry(uri));
    }

    @Test
    public void boundServiceAnswersAndBroadcastsItemChanges() throws Exception {
        service.setItemState("uri", CacheItem.CacheItemState.DOWNLOADING);
        service.setItemProgress("uri", 40);
        service.setItemFlag("uri", true);
        // Each setter sends its own STATUS_CHANGE, all three showing the item's DOWNLOADING state.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADING", "DOWNLOADING"), statuses("uri"));
        assertEquals(40, service.getItem("uri").progress);
        assertTrue(service.isCached("uri") && service.hasEntry("uri") && !service.hasEntry("other"));
        // No path was ever set for this item, so its file path is empty.
        assertEquals("", service.getFilePath("uri"));
    }
}
