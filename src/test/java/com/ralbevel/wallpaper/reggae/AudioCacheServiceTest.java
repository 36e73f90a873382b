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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private AudioTestSupport support;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        support = new AudioTestSupport();
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        controller.destroy();
        support.close();
    }

    private void command(String action, String extra, String value) {
        Intent intent = new Intent("com.ralbevel.wallpaper.reggae.AudioCache.action." + action);
        controller.withIntent(value == null ? intent : intent.putExtra(EXTRA + extra, value)).startCommand(0, 1);
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : support.received(action("AudioCache", "STATUS_CHANGE"))) {
            if (uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private String download(String uri) throws Exception {
        command("DOWNLOAD", "FROM_URI", uri);
        support.runNext(FileDownloader.class);
        return support.await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadEndsInTheCacheAndIsNotRepeated() throws Exception {
        AudioCacheService service = controller.get();
        String uri = support.url("/music/song.mp3");
        support.gate = new CountDownLatch(1);
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getItem(uri).state);
        support.runNext(FileDownloader.class);

        // the body is held back after the first progress report
        support.await(action("FileDownloader", "PROGRESS"));
        Notification notification = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals("song.mp3", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SIZE, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        support.gate.countDown();

        String path = support.await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(SIZE, new File(path).length());
        assertEquals(path, service.getFilePath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(path, support.await(action("AudioCache", "ALREADY_IN_CACHE")).getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(support.context).getNextStartedService());
    }

    @Test
    public void htmlInsteadOfAudioIsAnError() throws Exception {
        String uri = support.url("/page/song.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        support.runNext(FileDownloader.class);
        support.await(action("AudioCache", "ERROR"));
        assertEquals(CacheItem.CacheItemState.ERROR, controller.get().getItem(uri).state);
        assertFalse(new File(controller.get().getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = support.url("/music/song.mp3");
        String path = download(uri);
        command("DELETE", "FROM_URI", uri);
        assertEquals(path, support.await(action("AudioCache", "DELETED")).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheItemState.READY, controller.get().getItem(uri).state);
        assertFalse(controller.get().isCached(uri));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        Intent onlyIfChanged = new Intent("com.ralbevel.wallpaper.reggae.AudioCache.action.SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        controller.withIntent(onlyIfChanged).startCommand(0, 1);
        assertNull(shadowOf(support.context).getNextStartedService());

        controller.get().setItemFlag("uri", true);
        controller.withIntent(onlyIfChanged).startCommand(0, 2);
        support.runNext(AudioCacheSaver.class);
        assertEquals("saved", support.await(action("AudioCache", "SAVED")).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(support.context, "saved", new CancelSignalImpl()).isCached("uri"));

        command("SAVE_CACHE", "FILENAME", "saved");
        support.runNext(AudioCacheSaver.class);
        support.await(action("AudioCache", "SAVED"), 2);
    }

    @Test
    public void cancelStopsASave() throws Exception {
        final CountDownLatch saving = new CountDownLatch(1);
        AudioCacheService.registerCache("cancelled", new AudioCacheMap(null) {
            @Override
            public void save(Context context, String fileName, CancelSignal cancelSignal) throws IOException {
                saving.countDown();
                for (int i = 0; i < 1000 && !cancelSignal.isCancelled(); i++) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                super.save(context, fileName, cancelSignal);
            }
        });
        controller.get().selectFile("cancelled", false);
        command("SAVE_CACHE", null, null);
        ServiceController<AudioCacheSaver> saver = support.runNext(AudioCacheSaver.class);
        assertTrue(saving.await(10, TimeUnit.SECONDS));
        saver.withIntent(new Intent("com.ralbevel.wallpaper.reggae.AudioCacheSaver.action.CANCEL")).startCommand(0, 2);
        assertEquals("cancelled", support.await(action("AudioCache", "CANCELLED")).getStringExtra(EXTRA + "FILENAME"));
        assertFalse(support.context.getFileStreamPath("cancelled").exists());
    }

    @Test
    public void boundClientLoadsASavedCacheAndMergesIt() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setDownloaded("saved", true);
        saved.save(support.context, "loaded", new CancelSignalImpl());

        final AudioCacheService[] bound = new AudioCacheService[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        System.setProperty("robolectric.bindRealServices", "true");
        support.context.bindService(new Intent(support.context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        support.received("none");
        AudioCacheService service = bound[0];

        service.selectFile("loaded", true);
        service.setItemState("in memory", CacheItem.CacheItemState.QUEUED);
        support.runNext(AudioCacheLoader.class);
        assertEquals("loaded", support.await(action("AudioCache", "LOADED")).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("saved"));
        assertTrue(service.hasEntry("in memory"));

        command("LOAD_CACHE", "FILENAME", "missing");
        support.runNext(AudioCacheLoader.class);
        support.await(action("AudioCache", "ERROR"));
        support.context.unbindService(connection);
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AudioCacheService service = controller.get();
        String uri = support.url("/music/other.mp3");
        service.selectFile("other", false);
        service.download(uri, false, false, null);
        service.selectFile("current", false);
        support.runNext(FileDownloader.class);
        support.await(action("FileDownloader", "DOWNLOADED"));
        support.runNext(AudioCacheUpdater.class);
        String path = support.await(action("AudioCache", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH");
        assertEquals(SIZE, new File(path).length());
        assertEquals(path, AudioCacheMap.read(support.context, "other", new CancelSignalImpl()).getPath(uri));
        assertFalse(service.hasEntry(uri));
    }

    @Test
    public void boundServiceAnswersAndBroadcastsItemChanges() throws Exception {
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
        service.setItemState("uri", CacheItem.CacheItemState.DOWNLOADING);
        service.setItemProgress("uri", 40);
        service.setItemFlag("uri", true);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADING", "DOWNLOADING"), statuses("uri"));
        assertEquals(40, service.getItem("uri").progress);
        assertTrue(service.isCached("uri") && service.hasEntry("uri"));
        assertEquals("", service.getFilePath("uri"));
        assertFalse(service.hasEntry("other"));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem("other").state);
    }
}
