/*
 * Tests for the playlist manager service, driven by sending it action intents and reading the
 * broadcast each one ends with. Intents are built by hand from the action prefix and extra names,
 * or through the manager's own create helpers, then handed to a ServiceController with a fresh
 * start id. They cover saving and loading, why a load fails (missing, unreadable, stale), the
 * cache's round trip, expanding from resource arrays, and cancelling an expand. A PausingManager
 * subclass holds the worker thread at its first resource or file access, so the status helpers can
 * be checked while a job is under way.
 */
package com.ralbevel.wallpaper.reggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio353913_PlaylistManagerTest
{
    /**
     * Actions are this prefix plus "action.NAME" and broadcasts this prefix plus "broadcast.NAME".
     */
    private static final String PREFIX = Audio353913_PlaylistManager.getActionPrefix();
    // The manager keeps its extra names private; a sender outside it spells them out.
    private static final String EXTRA_PREFIX = "com.ralbevel.wallpaper.reggae.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, for building cache timestamps.
     */
    private static final long HOUR = 3600000L;

    private final AudioTestSupport support = new AudioTestSupport();
    private final Application app = support.context;
    /**
     * Created once per test; each command goes through it with a new start id.
     */
    private ServiceController<PausingManager> manager;
    /**
     * Incremented before each command so no two commands share a start id.
     */
    private int startId;

    public Audio353913_PlaylistManagerTest() throws Exception
    {
    }

    @Before
    public void setUp()
    {
        // The current playlist is static, so it is cleared to keep tests independent.
        Audio353913_PlaylistManager.setCurrentPlaylist(null);
        manager = Robolectric.buildService(PausingManager.class).create();
    }

    @After
    public void tearDown()
    {
        support.close();
    }

    @Test
    public void loadGivesTheSavedPlaylistOrSaysWhyNot() throws Exception
    {
        Audio353913_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Saved").build());
        // Saving the current playlist writes the file "fresh" that the loads below read.
        assertBroadcast("PLAYLIST_SAVED", send(intent("SAVE", "fresh")));
        Audio353913_PlaylistManager.setCurrentPlaylist(null);

        assertBroadcast("PLAYLIST_LOADED", send(intent("LOAD", "fresh")));
        Playlist current = Audio353913_PlaylistManager.getCurrentPlaylist();
        assertEquals("Saved", current.title);

        // A file that was never written gives PLAYLIST_NOT_LOADED with NOT_FOUND.
        assertNotLoaded(PlaylistState.NOT_FOUND, send(intent("LOAD", "missing")));
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput("cut", 0)))
        {
            // The file holds a single long and nothing after it, so reading a playlist from it
            // fails.
            stream.writeLong(1L);
        }
        assertNotLoaded(PlaylistState.ERROR_LOADING, send(intent("LOAD", "cut")));
        // A failed load leaves the earlier playlist in place.
        assertSame(current, Audio353913_PlaylistManager.getCurrentPlaylist());
        // An empty file name ends in an ERROR broadcast, not PLAYLIST_NOT_LOADED, still with
        // ERROR_LOADING as its status.
        Intent error = send(intent("LOAD", ""));
        assertBroadcast("ERROR", error);
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA_PREFIX + "STATUS"));
    }

    @Test
    public void aFileOlderThanTheMaxAgeOrFromTheFutureIsStale() throws Exception
    {
        long now = System.currentTimeMillis();
        Playlist playlist = new Playlist.PlaylistExpander("id", "Cached").build();
        // 25 hours old is past the one-day limit; the other file is dated an hour in the future.
        writeCache("old", now - 25 * HOUR, playlist);
        writeCache("future", now + HOUR, playlist);
        // Without the extra the max age is one day.
        assertNotLoaded(PlaylistState.STALE, send(intent("LOAD", "old")));
        assertNotLoaded(PlaylistState.STALE, send(intent("LOAD", "future")));
        // Stale files set no playlist.
        assertNull(Audio353913_PlaylistManager.getCurrentPlaylist());
        // createLoadIntent's max age of 0 accepts any age.
        assertBroadcast("PLAYLIST_LOADED", send(Audio353913_PlaylistManager.createLoadIntent(app, "old")));
    }

    @Test
    public void cacheWritesAndLoadsThePlaylistBack() throws Exception
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Title");
        expander.iconPathName = "icon.png";
        // The timestamp 1234 is written explicitly so the read can check it survives.
        writeCache("round", 1234L, expander.addTracks(new String[] {"http://127.0.0.1/a.mp3"}, new String[] {"Two"},
            new String[] {"Second"}, new String[] {"url"}).build());
        Playlist.PlaylistCache cache = new Playlist.PlaylistCache();
        cache.load(app, "round");
        assertEquals(1234L, cache.timestamp);
        Playlist back = new Playlist(cache, app);
        AudioItem item = back.items.get(0);
        // The description was never set on the expander, and it reads back as null.
        assertEquals(Arrays.asList("id", "Title", null, "icon.png", "http://127.0.0.1/a.mp3", "Two", "Second", "url"),
            Arrays.asList(back.id, back.title, back.description, back.iconPathName, item.fileName, item.title,
                item.description, item.trackType));
    }

    @Test
    public void expandFillsThePlaylistFromTheArraysAndSavesIt() throws Exception
    {
        Audio353913_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("id", "Tones").build());
        // Expanding replaces the empty current playlist with one item per entry in the resource
        // arrays.
        assertBroadcast("PLAYLIST_EXPANDED", send(expandIntent("expanded")));
        Playlist expanded = Audio353913_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio353913_titles);
        assertEquals(titles.length, expanded.items.size());
        assertEquals(titles[2], expanded.items.get(2).title);
        // The file at index 2 of the files array is the one expected here.
        assertEquals("Audio353913/tone_3s.wav", expanded.items.get(2).fileName);
        // The expanded playlist is the same object AudioService holds in its static field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // After expanding, the manager saves into the named file and sends a second broadcast.
        assertBroadcast("PLAYLIST_SAVED", support.next());
        assertEquals(PlaylistState.SAVED, Audio353913_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("expanded").length() > 0);
    }

    @Test
    public void theHelpersReadTheStatusThatTheManagerSetAndCancelDropsTheExpand() throws Exception
    {
        // Before any command no status is stored, so all three helpers read false.
        assertEquals(PlaylistState.UNKNOWN, Audio353913_PlaylistManager.getStatus(app));
        assertHelpers(false, false, false);
        Playlist empty = new Playlist.PlaylistExpander("id", "Tones").build();
        Audio353913_PlaylistManager.setCurrentPlaylist(empty);
        // While expanding, all three helpers read true; a load sets only the loading one and a
        // save only the saving one.
        assertBroadcast("PLAYLIST_EXPANDED", sendPaused(expandIntent(""), true, true, true));
        assertNotLoaded(PlaylistState.NOT_FOUND, sendPaused(intent("LOAD", "missing"), false, true, false));
        assertBroadcast("PLAYLIST_SAVED", sendPaused(intent("SAVE", "saved"), false, false, true));

        // Reset to the empty playlist so the cancelled expand can be shown to leave it untouched.
        Audio353913_PlaylistManager.setCurrentPlaylist(empty);
        // CANCEL arrives before the expand, and the expand that follows ends in ERROR with
        // CANCELLED_EXPANDING.
        manager.withIntent(new Intent(PREFIX + "action.CANCEL", null, app, Audio353913_PlaylistManager.class))
            .startCommand(0, ++startId);
        Intent error = send(expandIntent("expanded"));
        assertBroadcast("ERROR", error);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA_PREFIX + "STATUS"));
        // the worker has finished the expand: no second ERROR, and the status stays
        shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(support.broadcasts.isEmpty());
        assertEquals(PlaylistState.CANCELLED_EXPANDING, Audio353913_PlaylistManager.getStatus(app));
        assertSame(empty, Audio353913_PlaylistManager.getCurrentPlaylist());
        // The cancelled expand writes no file.
        assertFalse(app.getFileStreamPath("expanded").exists());
    }

    /**
     * Sends the intent while the manager's worker pauses where it first reads or writes, checks the
     * helpers against the status that it set by then, and lets it go on to its broadcast.
     */
    private Intent sendPaused(Intent intent, boolean expanding, boolean loadingOrExpanding, boolean savingOrExpanding)
        throws InterruptedException
    {
        // Shut before the command so the worker stops at its first read or write, after it has
        // stored its status.
        PausingManager.gate = new CountDownLatch(1);
        manager.withIntent(intent).startCommand(0, ++startId);
        // Waits up to ten seconds for the worker to reach that point; a timeout fails the test.
        assertTrue(PausingManager.paused.tryAcquire(10, TimeUnit.SECONDS));
        assertHelpers(expanding, loadingOrExpanding, savingOrExpanding);
        // Opening the gate lets the worker finish and send the broadcast that support.next()
        // returns.
        PausingManager.gate.countDown();
        return support.next();
    }

    /**
     * The manager, whose worker waits at its first resource, file read or file write while the
     * gate is shut.
     */
    public static class PausingManager extends Audio353913_PlaylistManager
    {
        /**
         * A latch with count zero lets every pause pass; sendPaused installs a shut one. Volatile
         * because the test thread replaces it while the worker thread reads it.
         */
        static volatile CountDownLatch gate = new CountDownLatch(0);
        /**
         * Gets one permit each time the worker stops at the gate.
         */
        static final Semaphore paused = new Semaphore(0);

        private static void pause()
        {
            // The test runs on the main looper, so blocking there would leave nothing to open the
            // gate; only the worker thread waits.
            if (Looper.myLooper() != Looper.getMainLooper() && gate.getCount() > 0)
            {
                paused.release();
                try
                {
                    gate.await();
                }
                catch (InterruptedException e)
                {
                    // Rethrown unchecked because getResources cannot declare InterruptedException.
                    throw new RuntimeException(e);
                }
            }
        }

        @Override
        public Resources getResources()
        {
            pause();
            return super.getResources();
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException
        {
            pause();
            return super.openFileInput(name);
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException
        {
            pause();
            return super.openFileOutput(name, mode);
        }
    }

    private void assertHelpers(boolean expanding, boolean loadingOrExpanding, boolean savingOrExpanding)
    {
        // The helpers read the status the manager stored through the application context.
        assertEquals(expanding, Audio353913_PlaylistManager.isExpanding(app));
        assertEquals(loadingOrExpanding, Audio353913_PlaylistManager.isLoadingOrExpanding(app));
        assertEquals(savingOrExpanding, Audio353913_PlaylistManager.isSavingOrExpanding(app));
    }

    private static void assertBroadcast(String name, Intent broadcast)
    {
        assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
    }

    private static void assertNotLoaded(PlaylistState status, Intent broadcast)
    {
        assertBroadcast("PLAYLIST_NOT_LOADED", broadcast);
        // The STATUS extra carries the enum constant's name.
        assertEquals(status.name(), broadcast.getStringExtra(EXTRA_PREFIX + "STATUS"));
    }

    private Intent expandIntent(String fileName)
    {
        // Uses the manager's own builder with the four Audio353913 resource arrays.
        return Audio353913_PlaylistManager.createExpandIntent(app, fileName, R.array.Audio353913_files,
            R.array.Audio353913_titles, R.array.Audio353913_descriptions, R.array.Audio353913_track_types, true);
    }

    private Intent intent(String action, String fileName)
    {
        // A FILENAME extra built from the spelled-out prefix, since the manager's extra names are
        // private.
        return new Intent(PREFIX + "action." + action, null, app, Audio353913_PlaylistManager.class)
            .putExtra(EXTRA_PREFIX + "FILENAME", fileName);
    }

    /**
     * Hands the intent to the manager as startService would, and waits for its next broadcast.
     */
    private Intent send(Intent intent) throws InterruptedException
    {
        // Returns the next broadcast that support collects.
        manager.withIntent(intent).startCommand(0, ++startId);
        return support.next();
    }

    private void writeCache(String fileName, long timestamp, Playlist playlist) throws IOException
    {
        Playlist.PlaylistCache cache = new Playlist.PlaylistCache(playlist);
        // Set after construction so the test chooses the age the manager sees.
        cache.timestamp = timestamp;
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput(fileName, 0)))
        {
            cache.write(stream);
        }
    }
}
