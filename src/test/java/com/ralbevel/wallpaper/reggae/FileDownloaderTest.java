package com.ralbevel.wallpaper.reggae;

import static com.ralbevel.wallpaper.reggae.AudioTestSupport.EXTRA;
import static com.ralbevel.wallpaper.reggae.AudioTestSupport.SIZE;
import static com.ralbevel.wallpaper.reggae.AudioTestSupport.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private AudioTestSupport support;
    private File folder;

    @Before
    public void setUp() throws Exception {
        support = new AudioTestSupport();
        folder = support.context.getExternalFilesDir(null);
    }

    @After
    public void tearDown() {
        support.close();
    }

    private ServiceController<FileDownloader> start(Intent intent) {
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    private Intent request(String fromUri, String toPath) {
        return new Intent(support.context, FileDownloader.class).putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TO_PATH", toPath);
    }

    private Intent cancel(String fromUri, long timestamp) {
        return new Intent("com.ralbevel.wallpaper.reggae.FileDownloader.action.CANCEL").putExtra(EXTRA + "FROM_URI", fromUri).putExtra(EXTRA + "TIMESTAMP", timestamp);
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        String file = new File(folder, "target.mp3").getPath();
        start(request(support.url("/music/song.mp3"), file));
        assertEquals(file, support.await(action("FileDownloader", "DOWNLOADING")).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(SIZE, support.await(action("FileDownloader", "PROGRESS"), 2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(file, support.await(action("FileDownloader", "DOWNLOADED")).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(SIZE, new File(file).length());

        // each download into a folder is named from its own URI
        start(request(support.url("/music/first.mp3"), folder.getPath()))
                .withIntent(request(support.url("/music/second.mp3"), folder.getPath())).startCommand(0, 2);
        assertEquals(new File(folder, "first.mp3").getPath(), support.await(action("FileDownloader", "DOWNLOADED"), 2).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(new File(folder, "second.mp3").getPath(), support.await(action("FileDownloader", "DOWNLOADED"), 3).getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(SIZE, new File(folder, "second.mp3").length());
    }

    @Test
    public void cancelMatchesTheUriAndIsNotOlderThanTheRequest() throws Exception {
        String uri = support.url("/music/song.mp3");
        File file = new File(folder, "song.mp3");
        support.gate = new CountDownLatch(1);
        ServiceController<FileDownloader> downloader = start(request(uri, file.getPath()).putExtra(EXTRA + "TIMESTAMP", 1000L));
        support.await(action("FileDownloader", "PROGRESS"));

        downloader.withIntent(cancel(support.url("/music/other.mp3"), 2000)).startCommand(0, 2);
        downloader.withIntent(cancel(uri, 500)).startCommand(0, 3);
        assertTrue(support.received(action("FileDownloader", "CANCELLED")).isEmpty());

        downloader.withIntent(cancel(uri, 2000)).startCommand(0, 4);
        assertEquals(uri, support.await(action("FileDownloader", "CANCELLED")).getStringExtra(EXTRA + "FROM_URI"));
        support.gate.countDown();
        // the download itself ends cancelled and leaves no file
        support.await(action("FileDownloader", "CANCELLED"), 2);
        assertFalse(file.exists());
        assertTrue(support.received(action("FileDownloader", "DOWNLOADED")).isEmpty());
    }

    @Test
    public void failuresAreErrors() throws Exception {
        String message = support.context.getString(R.string.error_invalid_parameters);
        start(request(null, folder.getPath()));
        assertEquals(message, support.await(action("FileDownloader", "ERROR")).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        start(request(support.url("/music/song.mp3"), null));
        assertEquals(message, support.await(action("FileDownloader", "ERROR"), 2).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        // an HTTP error status leaves no file
        File file = new File(folder, "missing.mp3");
        start(request(support.url("/missing.mp3"), file.getPath()));
        assertTrue(support.await(action("FileDownloader", "ERROR"), 3).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(file.exists());
    }
}
