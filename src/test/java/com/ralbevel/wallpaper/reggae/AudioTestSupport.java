/*
 * Gives each audio test a loopback HTTP server, a log of local broadcasts, a bound
 * AudioCacheService and a way to run started services. The constructor starts the server and
 * registers the recorder, so close must follow every construction; bind is optional, and close
 * undoes it only when a service connected. Broadcasts land in one list in arrival order. received
 * and await only read that list and count from the start of the test, while next removes from its
 * head, which lowers those counts. runNext and runStarted both drain the same queue of
 * started-service intents that Robolectric keeps.
 */
package com.ralbevel.wallpaper.reggae;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The test's own HTTP server, a recorder of local broadcasts, a bound client, a runner of started services. */
class AudioTestSupport {
    /**
     * Prefix of every extra name; the tests append FROM_URI, TO_PATH, TIMESTAMP, PROGRESS_BYTES or
     * ERROR_MESSAGE to it.
     */
    static final String EXTRA = "com.ralbevel.wallpaper.reggae.extra.";
    /**
     * Length of each /music/ body: 3 × 1024 × 1024 = 3,145,728 bytes, also sent as the
     * Content-Length.
     */
    static final int SIZE = 3 * 1024 * 1024;
    static final String PAGE = "<html><body>Not audio</body></html>";

    final Application context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    // every start of a service that the app asked for and runStarted took
    final List<Intent> started = new ArrayList<>();
    final HttpServer server;
    /**
     * Set by connection once the binder arrives; null until then, and null after a bind that never
     * connected.
     */
    AudioCacheService bound;
    // holds back the last 512 KB of /music/ bodies until it opens
    CountDownLatch gate = new CountDownLatch(0);

    /**
     * Only appends; LocalBroadcastManager delivers on the main looper, so the list grows only
     * while a test idles that looper.
     */
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked in its type argument; a binder of any other class throws
            // ClassCastException here.
            bound = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    AudioTestSupport() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One thread per exchange: a /music/ response parked on gate would otherwise hold the
        // single dispatcher thread and stall every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/music/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is the full SIZE, so the client sees one fixed-length body that
            // pauses: 2,621,440 bytes go out first, and the last 524,288 only after gate.await
            // returns.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE - 512 * 1024]);
                // Flushes so the client receives the first part, and can report progress, before
                // the handler blocks on gate.
                out.flush();
                gate.await();
                out.write(new byte[512 * 1024]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // /page/ and /gone/ send the same HTML body and differ only in status, 200 or 404.
        server.createContext("/page/", exchange -> answer(exchange, 200));
        server.createContext("/gone/", exchange -> answer(exchange, 404));
        server.start();

        IntentFilter filter = new IntentFilter();
        // 14 names for each of 4 components registers 56 actions, such as
        // com.ralbevel.wallpaper.reggae.FileDownloader.broadcast.ERROR.
        for (String action : ("PROGRESS DOWNLOADING DOWNLOADED CANCELLED ERROR STATUS_CHANGE ALREADY_IN_CACHE DELETED SAVED LOADED"
                + " PLAYLIST_EXPANDED PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED").split(" ")) {
            filter.addAction(action("FileDownloader", action));
            filter.addAction(action("AudioCache", action));
            filter.addAction(action("Audio353913.PlaylistManager", action));
            filter.addAction(action("AudioCacheSaver", action));
        }
        // With DEFAULT listed, intents that carry that category still match; intents with no
        // category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        byte[] body = PAGE.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // Binds to AudioCacheService as a client would; Robolectric creates the real service
    AudioCacheService bind() {
        // Must be set before bindService; close clears it again.
        System.setProperty("robolectric.bindRealServices", "true");
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so bound stays null until the looper
        // idles.
        shadowOf(Looper.getMainLooper()).idle();
        return bound;
    }

    // LocalBroadcastManager outlives a test, so its receivers go with the test
    void close() {
        // Delay 0 stops at once, without waiting for open exchanges such as one parked on gate.
        server.stop(0);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        // A non-null bound shows that bind connected, so only then is there a connection to undo
        // and a property to clear.
        if (bound != null) {
            context.unbindService(connection);
            System.clearProperty("robolectric.bindRealServices");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String action(String component, String name) {
        return "com.ralbevel.wallpaper.reggae." + component + ".broadcast." + name;
    }

    List<Intent> received(String action) {
        // Idles first so that broadcasts still queued in LocalBroadcastManager are delivered and
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    // Runs the main looper until the count-th broadcast of the action has come, and returns it
    Intent await(String action, int count) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before failing; count is 1-based, so 2
        // returns the second match, and nothing is removed from the list.
        for (int i = 0; i < 1000; i++) {
            List<Intent> found = received(action);
            if (found.size() >= count) {
                return found.get(count - 1);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action);
    }

    Intent await(String action) throws InterruptedException {
        return await(action, 1);
    }

    // Runs the main looper until a broadcast has come, and takes the oldest one
    Intent next() throws InterruptedException {
        // Gives up after about ten seconds, and then an empty list makes remove(0) throw
        // IndexOutOfBoundsException.
        for (int i = 0; i < 1000 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return broadcasts.remove(0);
    }

    // Starts the next service that the app asked to start of the given class, as Android would
    <T extends Service> ServiceController<T> runNext(Class<T> serviceClass) {
        Intent intent;
        do {
            // Each intent that names another class is taken off the queue and dropped.
            intent = shadowOf(context).getNextStartedService();
            assertNotNull("no start of " + serviceClass.getSimpleName(), intent);
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    // Starts each service of the given class that the app has asked to start so far, as Android would
    void runStarted(Class<? extends Service> serviceClass) {
        Intent intent;
        while ((intent = shadowOf(context).getNextStartedService()) != null) {
            // Records every intent it takes, of any class, though only those of serviceClass are
            // run.
            started.add(intent);
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            }
        }
    }
}
