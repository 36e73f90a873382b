/*
 * Drives FileDownloader through its start intents against the loopback server of AudioTestSupport,
 * and checks what it broadcasts and what it writes under the app's external files folder. Each
 * test builds the service with start, which always stamps the request with TIMESTAMP 1000, and
 * sends further commands to the same controller with withIntent. Results are read back with
 * support.await, whose counts run from the start of the test. tearDown stops the server and
 * unregisters the recorder after every test.
 */
package com.ralbevel.wallpaper.reggae;

import static com.ralbevel.wallpaper.reggae.AudioTestSupport.EXTRA;
import static com.ralbevel.wallpaper.reggae.AudioTestSupport.SIZE;
import static com.ralbevel.wallpaper.reggae.AudioTestSupport.action;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Built per test instance, so each test gets its own server and broadcast list; its
     * constructor can throw, hence the declared Exception.
     */
    private final AudioTestSupport support = new AudioTestSupport();
    private final File folder = support.context.getExternalFilesDir(null);

    public FileDownloaderTest() throws Exception {
    }

    @After
    public void tearDown() {
        support.close();
    }

    /**
     * A null path stores FROM_URI as a null extra; flags 0 and start id 1 make this a first start.
     */
    private ServiceController<FileDownloader> start(String path, String toPath) {
        Intent intent = new Intent().putExtra(EXTRA + "FROM_URI", path == null ? null : support.url(path)).putExtra(EXTRA + "TO_PATH", toPath);
        return Robolectric.buildService(FileDownloader.class, intent.putExtra(EXTRA + "TIMESTAMP", 1000L)).create().startCommand(0, 1);
    }

    private String downloaded(int count) throws InterruptedException {
        // Takes the count-th DOWNLOADED broadcast of the whole test, so 3 means the third.
        return support.await(action("FileDownloader", "DOWNLOADED"), count).getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void downloadsToAFileAndIntoAFolder() throws Exception {
        String file = new File(folder, "target.mp3").getPath();
        start("/music/song.mp3", file);
        assertEquals(file, support.await(action("FileDownloader", "DOWNLOADING")).getStringExtra(EXTRA + "TO_PATH"));
        // The second PROGRESS broadcast must report all 3,145,728 bytes.
        assertEquals(SIZE, support.await(action("FileDownloader", "PROGRESS"), 2).getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(file, downloaded(1));
        assertEquals(SIZE, new File(file).length());

        // each download into a folder is named from its own URI
        start("/music/first.mp3", folder.getPath()).withIntent(new Intent()
                .putExtra(EXTRA + "FROM_URI", support.url("/music/second.mp3")).putExtra(EXTRA + "TO_PATH", folder.getPath())).startCommand(0, 2);
        // Counts 2 and 3 because the first download's DOWNLOADED broadcast is still in the list;
        // start id 2 queues the second request behind the first.
        assertEquals(new File(folder, "first.mp3").getPath(), downloaded(2));
        assertEquals(new File(folder, "second.mp3").getPath(), downloaded(3));
    }

    @Test
    public void cancelMatchesTheUriAndIsNotOlderThanTheRequest() throws Exception {
        File file = new File(folder, "song.mp3");
        // Holds back the tail of every /music/ body, so the download is still running after its
        // first PROGRESS.
        support.gate = new CountDownLatch(1);
        ServiceController<FileDownloader> downloader = start("/music/song.mp3", file.getPath());
        support.await(action("FileDownloader", "PROGRESS"));

        Intent cancel = new Intent("com.ralbevel.wallpaper.reggae.FileDownloader.action.CANCEL");
        // The URI differs from the running download's, so even the newer timestamp 2000 cancels
        // nothing.
        downloader.withIntent(cancel.putExtra(EXTRA + "FROM_URI", support.url("/music/other.mp3")).putExtra(EXTRA + "TIMESTAMP", 2000L)).startCommand(0, 2);
        // Same URI, but 500 is older than the request's 1000, so this cancel is ignored too; the
        // same Intent object is reused, so its extras carry over.
        downloader.withIntent(cancel.putExtra(EXTRA + "FROM_URI", support.url("/music/song.mp3")).putExtra(EXTRA + "TIMESTAMP", 500L)).startCommand(0, 3);
        assertTrue(support.received(action("FileDownloader", "CANCELLED")).isEmpty());
        // Keeps FROM_URI song.mp3 from the previous put and raises TIMESTAMP to 2000, which
        // matches the request and cancels it.
        downloader.withIntent(cancel.putExtra(EXTRA + "TIMESTAMP", 2000L)).startCommand(0, 4);

        // the download ends cancelled once and leaves no file; the queued cancels are no downloads
        support.gate.countDown();
        support.await(action("FileDownloader", "CANCELLED"));
        // Runs the service's own looper so the queued commands finish before the broadcasts are
        // counted.
        shadowOf((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).idle();
        assertEquals(1, support.received(action("FileDownloader", "CANCELLED")).size());
        assertTrue(support.received(action("FileDownloader", "ERROR")).isEmpty());
        assertFalse(file.exists());
        assertTrue(support.received(action("FileDownloader", "DOWNLOADED")).isEmpty());
    }

    @Test
    public void badParametersAndHttpErrorsAreErrors() throws Exception {
        // A missing URI is rejected before any request is made, with the invalid-parameters string
        // as the message.
        start(null, folder.getPath());
        assertEquals(support.context.getString(R.string.error_invalid_parameters),
                support.await(action("FileDownloader", "ERROR")).getStringExtra(EXTRA + "ERROR_MESSAGE"));

        File file = new File(folder, "missing.mp3");
        // No context serves /missing.mp3, so the JDK server answers 404; this is the second ERROR
        // of the test.
        start("/missing.mp3", file.getPath());
        assertTrue(support.await(action("FileDownloader", "ERROR"), 2).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        // A failed download leaves no file behind.
        assertFalse(file.exists());
    }
}
