package com.ralbevel.wallpaper.reggae;

import static org.junit.Assert.assertArrayEquals;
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
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio353913Test implements TrackLoader.TrackLoadListener
{
    private static final String PAGE = "<html><body>Not audio</body></html>";
    private static final byte[] AUDIO = {82, 73, 70, 70, 0, 1, 2, 3};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<Audio353913>> screens = new ArrayList<>();
    private HttpServer server;
    private Object loaded;

    @Before
    public void setUp() throws IOException
    {
        Audio353913_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // One name for every data source opened by descriptor, so the test can give the assets' details.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page", exchange -> answer(exchange, 200, "text/html", PAGE.getBytes("UTF-8")));
        server.createContext("/tone", exchange -> answer(exchange, 200, "audio/wav", AUDIO));
        server.createContext("/gone", exchange -> answer(exchange, 404, "text/html", PAGE.getBytes("UTF-8")));
        server.start();
    }

    @After
    public void tearDown()
    {
        for (ActivityController<Audio353913> screen : screens)
            screen.destroy();
        server.stop(0);
        DataSource.reset();
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void theScreenListsThePlaylistFirstByExpandingThenFromTheSavedFile() throws Exception
    {
        String[] titles = app.getResources().getStringArray(R.array.Audio353913_titles);
        assertEquals(titles[2], list(open(titles.length)).getAdapter().getItem(2));
        runUntil(() -> Audio353913_PlaylistManager.getStatus(app) == PlaylistState.SAVED);

        Audio353913_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(titles[2], list(open(titles.length)).getAdapter().getItem(2));
        assertEquals(PlaylistState.FRESH, Audio353913_PlaylistManager.getStatus(app));
    }

    @Test
    public void tapPlaysTheTrackThroughAudioServiceAndKeepsAnHtmlAnswer() throws Exception
    {
        System.setProperty("robolectric.bindRealServices", "true");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        savePlaylist(new AudioItem("Audio353913/tone_1s.wav", "Tone A", "One second", "asset"),
            new AudioItem(url("/page"), "Page", "Not audio", "url"));
        Audio353913 screen = open(2);

        tap(screen, 0);
        runUntil(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals("00:01", ((TextView) screen.findViewById(R.id.duration)).getText().toString());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
            .getAllNotifications().get(0);
        assertEquals("Saved tones", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tone A", notification.extras.getString(Notification.EXTRA_TEXT));

        tap(screen, 1);
        runUntil(() -> screen.lastBadHtml != null);
        assertEquals(PAGE, screen.lastBadHtml);
    }

    @Test
    public void trackLoaderDownloadsAudioAndReportsErrorPagesAndNoConnection() throws Exception
    {
        Track track = (Track) load(url("/tone"));
        assertArrayEquals(AUDIO, Files.readAllBytes(track.file.toPath()));
        assertEquals("-3 " + PAGE, load(url("/gone")));
        String refused = url("/tone");
        server.stop(0);
        assertEquals("-2 null", load(refused));
    }

    @Test
    public void trackInfoShowsTheDetailsOrOnlyTitleAndDescriptionOrSaysItCannot() throws Exception
    {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1977");
        savePlaylist(new AudioItem("Audio353913/tone_1s.wav", "Tone A", "One second", "asset"),
            new AudioItem(url("/tone"), "Remote", "From the web", "url"));
        Audio353913 screen = open(2);

        assertEquals("Title: Tone A\nArtist: The Tones\nYear: 1977\nOne second", trackInfo(screen, 0));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        assertEquals("Title: Remote\nFrom the web", trackInfo(screen, 1));

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        longPress(screen, 0);
        String unable = app.getString(R.string.unable_to_get_track_info);
        runUntil(() -> unable.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
    }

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
        new TrackLoader(app, new AudioItem(url, "Remote", "", "url"), this).start();
        runUntil(() -> loaded != null);
        return loaded;
    }

    private Audio353913 open(int tracks) throws InterruptedException
    {
        ActivityController<Audio353913> controller = Robolectric.buildActivity(Audio353913.class).setup();
        screens.add(controller);
        ListView list = list(controller.get());
        runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == tracks);
        return controller.get();
    }

    private static ListView list(Audio353913 screen)
    {
        return screen.findViewById(R.id.tracks);
    }

    private static void tap(Audio353913 screen, int position)
    {
        list(screen).performItemClick(list(screen).getAdapter().getView(position, null, null), position, position);
    }

    private static void longPress(Audio353913 screen, int position)
    {
        list(screen).getOnItemLongClickListener().onItemLongClick(list(screen), null, position, position);
    }

    /**
     * Starts the playlist manager for each intent sent to it, as Android would, and runs the main
     * looper, until done.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
        {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null)
                if (service.getComponent().getClassName().equals(Audio353913_PlaylistManager.class.getName()))
                    Robolectric.buildService(Audio353913_PlaylistManager.class, service).create().startCommand(0, 1);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void savePlaylist(AudioItem... items) throws IOException
    {
        Playlist playlist = new Playlist.PlaylistExpander("Audio353913", "Saved tones").build();
        for (AudioItem item : items)
            playlist.items.add(item);
        try (DataOutputStream stream = new DataOutputStream(app.openFileOutput("Audio353913_playlist", 0)))
        {
            new Playlist.PlaylistCache(playlist).write(stream);
        }
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
