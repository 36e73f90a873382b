/*
 * Robolectric tests for the Audio353913 screen and the parts it drives: the playlist manager that
 * expands or loads the track list, AudioService playback and its notification, TrackLoader
 * downloads, and the long-press track info dialog. Each test opens the launcher activity through
 * open(), which waits until the list holds the expected number of tracks. Waiting goes through
 * runUntil, which starts any pending playlist-manager intents and idles the main looper between
 * polls. The class is its own TrackLoadListener, so loader results land in the loaded field.
 * Static playlist state is reset before each test, and every opened screen is destroyed after it.
 */
package com.ralbevel.wallpaper.reggae;

import static com.ralbevel.wallpaper.reggae.AudioTestSupport.PAGE;
import static com.ralbevel.wallpaper.reggae.AudioTestSupport.SIZE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio353913Test implements TrackLoader.TrackLoadListener
{
    /**
     * Test helper used here for the application context, URLs on a local test server, the list of
     * started-service intents and running the ones sent to a service class; it is closed in
     * tearDown.
     */
    private final AudioTestSupport support = new AudioTestSupport();
    private final Application app = support.context;
    /**
     * Every controller that open() builds is kept here so tearDown can destroy it and no activity
     * outlives its test.
     */
    private final List<ActivityController<Audio353913>> screens = new ArrayList<>();
    /**
     * Holds a Track on success or a "type html" string on error; load() resets it to null and
     * waits until a callback sets it.
     */
    private Object loaded;

    public Audio353913Test() throws Exception
    {
    }

    @Before
    public void setUp()
    {
        // The current playlist and AudioService's playlist are static, so a value left by an
        // earlier test would otherwise reach this one.
        Audio353913_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // One name for every data source opened by descriptor, so the test can give the assets' details.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        // Each descriptor source now reports a 1000 ms duration with no preparation delay, which
        // the tap test expects to see as "00:01".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown()
    {
        for (ActivityController<Audio353913> screen : screens)
            screen.destroy();
        support.close();
        DataSource.reset();
        // Only the tap test sets this property, so clearing it keeps real service binding from
        // reaching later tests.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void theScreenListsThePlaylistFirstByExpandingThenFromTheSavedFile() throws Exception
    {
        String[] titles = app.getResources().getStringArray(R.array.Audio353913_titles);
        // With no saved file and no current playlist, the first screen fills its list by expanding
        // the resource arrays.
        assertEquals(titles[2], list(open(titles.length)).getAdapter().getItem(2));
        // The second open needs the saved file, so the test waits for the manager to finish
        // writing it.
        runUntil(() -> Audio353913_PlaylistManager.getStatus(app) == PlaylistState.SAVED);

        // Dropping the in-memory playlist makes the second screen go to the file; FRESH afterwards
        // shows it was read from there.
        Audio353913_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles[2], list(open(titles.length)).getAdapter().getItem(2));
        assertEquals(PlaylistState.FRESH, Audio353913_PlaylistManager.getStatus(app));
    }

    @Test
    public void tapPlaysTheTrackThroughAudioServiceAndKeepsAnHtmlAnswer() throws Exception
    {
        // Real service binding lets the tap reach AudioService, and the create listener collects
        // every player it makes.
        System.setProperty("robolectric.bindRealServices", "true");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The second item is a URL that the test server answers with the PAGE HTML rather than
        // audio.
        savePlaylist(new AudioItem("Audio353913/tone_1s.wav", "Tone A", "One second", "asset"),
            new AudioItem(support.url("/page/"), "Page", "Not audio", "url"));
        Audio353913 screen = open(2);
        support.started.clear(); // Robolectric counts the screen's bind as a start

        tap(screen, 0);
        // The first player may be created after the tap, so the check waits for one to exist and
        // reach STARTED.
        runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.duration)).getText().toString());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications().get(0);
        // The notification title comes from the playlist title given in savePlaylist, and the text
        // from the item's title.
        assertEquals("Saved tones", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tone A", notification.extras.getString(Notification.EXTRA_TEXT));
        // started too, so the track plays on when the screen unbinds (the runner takes the asks still pending)
        support.runStarted(Audio353913_PlaylistManager.class);
        assertTrue(support.started.stream().anyMatch(intent -> intent.getComponent().getClassName().equals(AudioService.class.getName())));

        // Tapping the HTML item makes the screen keep the page body in lastBadHtml.
        tap(screen, 1);
        runUntil(() -> screen.lastBadHtml != null);
        assertEquals(PAGE, screen.lastBadHtml);
    }

    @Test
    public void trackLoaderDownloadsAudioAndReportsErrorPagesAndNoConnection() throws Exception
    {
        Track track = (Track) load(support.url("/music/tone.mp3"));
        // SIZE is the byte count the test server sends for audio paths.
        assertEquals(SIZE, track.file.length());
        // An error page is reported as type -3 together with its body.
        assertEquals("-3 " + PAGE, load(support.url("/gone/")));
        String refused = support.url("/music/tone.mp3");
        // Once the server is stopped the same URL fails to connect, which is reported as type -2
        // with a null body, so the string reads "-2 null".
        support.server.stop(0);
        assertEquals("-2 null", load(refused));
    }

    @Test
    public void trackInfoShowsTheDetailsOrOnlyTitleAndDescriptionOrSaysItCannot() throws Exception
    {
        // Keyed by "asset", which setUp makes the name of every descriptor source, so the
        // retriever finds these for the bundled track.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        savePlaylist(new AudioItem("Audio353913/tone_1s.wav", "Tone A", "One second", "asset"),
            new AudioItem(support.url("/music/tone.mp3"), "Remote", "From the web", "url"));
        Audio353913 screen = open(2);

        // The message joins title, artist, year and description with newlines.
        assertEquals("Title: Tone A\nArtist: The Tones\nYear: 1977\nOne second", trackInfo(screen, 0));
        // The requested orientation is unspecified by the time the dialog shows.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // The flag only clears after the looper has run the dismiss.
        assertFalse(screen.showingTrackInfo);
        // A URL item gets only its title and description, with no artist or year lines.
        assertEquals("Title: Remote\nFrom the web", trackInfo(screen, 1));

        // Making the retriever throw sends the screen down its failure path: a toast and no
        // dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        longPress(screen, 0);
        String unable = app.getString(R.string.unable_to_get_track_info);
        runUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

    /**
     * Long-presses an item, waits until the screen reports its info dialog, then reads the
     * dialog's message text.
     */
    private String trackInfo(Audio353913 screen, int position) throws InterruptedException
    {
        longPress(screen, position);
        runUntil(() -> screen.showingTrackInfo);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Override
    public void onTrackLoaded(Track track)
    {
        loaded = track;
    }

    @Override
    public void onLoadError(String html, int type)
    {
        loaded = type + " " + html;
    }

    private Object load(String url) throws InterruptedException
    {
        loaded = null;
        // The loader reports through this test's callbacks, which end the wait.
        new TrackLoader(app, new AudioItem(url, "Remote", "", "url"), this).start();
        runUntil(() -> loaded != null);
        return loaded;
    }

    private Audio353913 open(int tracks) throws InterruptedException
    {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo launched = null;
        // The launcher entry must be declared for this class; otherwise launched stays null and
        // the intent built below throws.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
            if (info.activityInfo.name.equals(Audio353913.class.getName()))
                launched = info.activityInfo;
        ActivityController<Audio353913> controller = Robolectric.buildActivity(Audio353913.class,
            main.setClassName(launched.packageName, launched.name)).setup();
        screens.add(controller);
        ListView list = list(controller.get());
        // The list is filled after the playlist arrives, so the adapter can be missing or short at
        // first.
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == tracks);
        return controller.get();
    }

    private static ListView list(Audio353913 screen)
    {
        return screen.findViewById(R.id.tracks);
    }

    private static void tap(Audio353913 screen, int position)
    {
        // The adapter builds the clicked view fresh, and the position is passed as the row id as
        // well.
        list(screen).performItemClick(list(screen).getAdapter().getView(position, null, null), position, position);
    }

    private static void longPress(Audio353913 screen, int position)
    {
        // The long-click listener is called directly with a null view, so it must work from the
        // position alone.
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
    }

    /**
     * Starts the playlist manager for each intent sent to it, as Android would, and runs the main
     * looper, until done.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException
    {
        // At most 500 rounds of a 10 ms sleep, about five seconds plus work, before the assertion
        // below fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            support.runStarted(Audio353913_PlaylistManager.class);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void savePlaylist(AudioItem... items) throws IOException
    {
        // Builds an empty playlist titled "Saved tones", adds the given items and writes it
        // through PlaylistCache to the file the screen loads at open.
        Playlist playlist = new Playlist.PlaylistExpander("Audio353913", "Saved tones").build();
        for (AudioItem item : items)
            playlist.items.add(item);
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput("Audio353913_playlist", 0)))
        {
            new Playlist.PlaylistCache(playlist).write(stream);
        }
    }
}
