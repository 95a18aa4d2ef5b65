package com.melrilia.chimbalaapps.apv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host's part in tests: runs started services, records broadcasts, serves HTTP here. */
final class Host {

    /**
     * Only static helpers; no instances.
     */
    private Host() {
    }

    /**
     * Forgets the receivers of earlier tests: the support library's LocalBroadcastManager is a
     * singleton that outlives Robolectric's reset between tests.
     */
    static void reset() throws ReflectiveOperationException {
        // Clearing the static field makes the next getInstance build a new manager. Call it before
        // any Broadcasts is made in a test, or that receiver is lost with the old manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs an intent through a new instance of the IntentService, as Android's worker thread does. */
    static void handle(Class<? extends IntentService> service, Intent intent) {
        // handleIntent runs the work on the test thread; the idle then delivers what it posted to
        // the main looper, such as local broadcasts.
        Robolectric.buildIntentService(service, intent).create().handleIntent();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen's playlist, laid out tall enough for every row. */
    static RecyclerView list(Activity screen) {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        // The 1000 x 4000 px layout gives every row a child view, so getChildAt(row) works for any
        // row of a shipped playlist.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    /** The context menu of a row, as a long-press builds it. */
    static ContextMenuBuilder contextMenu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list(screen).getChildAt(row).createContextMenu(menu);
        return menu;
    }

    /** Records the local broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) filter.addAction(action);
            // An intent that carries the default category still matches, because every category of
            // an intent must be in the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context()).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        List<String> actions() {
            // Local broadcasts reach onReceive only from the main looper; idle first so the list
            // is complete.
            idle();
            List<String> actions = new ArrayList<>();
            for (Intent intent : received) actions.add(intent.getAction());
            return actions;
        }

        Intent last() {
            idle();
            // Throws IndexOutOfBoundsException when nothing was received.
            return received.get(received.size() - 1);
        }
    }

    /**
     * Handles every IntentService intent started so far, and those that they start, in order.
     *
     * @return the intents started for other services, which are left to the caller.
     */
    static List<Intent> runStartedServices() throws ClassNotFoundException {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> others = new ArrayList<>();
        // Each call pops one intent; intents started while one is handled join the queue, so the
        // loop ends only once the queue is empty.
        for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
            // Started intents must name a component; without one, getComponent() returns null and
            // this throws.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                handle(service.asSubclass(IntentService.class), intent);
            } else {
                others.add(intent);
            }
        }
        return others;
    }

    /** Waits for background work, such as an AsyncTask, to show on the main thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. A timeout returns quietly, so the caller's next
        // assertion reports it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** An HTTP server on this machine (port 0: any free one) serving one body. */
    static HttpServer serve(int port, String path, String contentType, byte[] body) throws IOException {
        // Listens on loopback only; a backlog of 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length becomes Content-Length; with an empty body, 0 makes HttpServer send it
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The server that a setting's URL points at. */
    static HttpServer serve(String settingUrl, String path, String contentType, byte[] body) throws IOException {
        // Uses only the port of the setting's URL; a URL with no port gives -1, which
        // InetSocketAddress rejects.
        return serve(new URL(settingUrl).getPort(), path, contentType, body);
    }

    /**
     * Android's part for a screen: creates the services that it binds, hands their binders to its
     * connections, delivers what it starts, and tells MediaPlayer that every track is a second long.
     */
    static final class App {
        final AudioService audio;
        final AudioCacheService cache;
        private final ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());

        App() throws ReflectiveOperationException {
            // Reset before the services are created, so the receivers they register live on the
            // manager the test will use.
            reset();
            // Every data source reports a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
            audio = Robolectric.buildService(AudioService.class).create().get();
            cache = Robolectric.buildService(AudioCacheService.class).create().get();
            bind(audio, "com.melrilia.chimbalaapps.apv.audio.action.START");
            bind(cache, "com.melrilia.chimbalaapps.apv.AudioCache.action.START");
        }

        private void bind(Service service, String action) {
            ComponentName name = new ComponentName(context(), service.getClass());
            // bindService is answered only for this action and component, with the binder from the
            // service's own onBind.
            application.setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action).setComponent(name), name, service.onBind(null));
        }

        /** Taps a screen's Refresh while its podcast feed, with an episode of each title, is served here. */
        void refresh(Activity screen, String... episodes) throws Exception {
            StringBuilder feed = new StringBuilder("<rss><channel>");
            for (String title : episodes) {
                // Spaces in a title become underscores in its file name: "Episode 1" gives
                // Episode_1.wav.
                feed.append("<item><title>").append(title).append("</title><enclosure url=\"http://localhost:8089/")
                        .append(title.replace(' ', '_')).append(".wav\"/></item>");
            }
            HttpServer server = serve(screen.getString(R.string.podcast_feed_url), "/podcast.rss",
                    "application/rss+xml", feed.append("</channel></rss>").toString().getBytes());
            // The server stops even when the tap or delivery throws, so the next serve can bind
            // the same port.
            try {
                shadowOf(screen).clickMenuItem(R.id.refresh);
                deliver();
            } finally {
                server.stop(0);
            }
        }

        /** Delivers the intents started so far, and those they start; returns those for activities. */
        List<Intent> deliver() throws ClassNotFoundException {
            List<Intent> activities = new ArrayList<>();
            // Idle first so tasks already posted to the main looper have started their services
            // before the queue is read.
            idle();
            // Idling after each intent lets its broadcasts and the intents it starts land before
            // the next one is taken.
            for (Intent intent; (intent = application.getNextStartedService()) != null; idle()) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                if (service == AudioService.class) {
                    // The bound instances get the starts, so a screen sees their effects through
                    // the binder it was given.
                    audio.onStartCommand(intent, 0, 1);
                } else if (service == AudioCacheService.class) {
                    cache.onStartCommand(intent, 0, 1);
                } else {
                    // Any other service must be an IntentService; otherwise asSubclass throws
                    // ClassCastException.
                    handle(service.asSubclass(IntentService.class), intent);
                }
            }
            // Activities are collected only after every service has run, so those started by
            // services are included.
            for (Intent intent; (intent = application.getNextStartedActivity()) != null; ) activities.add(intent);
            return activities;
        }
    }
}
