/*
 * Drives AudioCacheService under Robolectric through the intents it handles and through the screen
 * that binds it, against a local HttpServer. Every request goes through Host.run, which delivers
 * started services and waits until background work settles. The receiver records each cache
 * broadcast in got so a test can read the latest one by action. It also reads the download
 * notification's progress maximum and can run one callback while a download is still going.
 * forgetMaps clears the static cache maps before and after each test, so no entry reaches the next
 * test.
 */
package com.zalnoren.chleh2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** The cache service driven by its intents and by the screen that binds it. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * B prefixes every cache broadcast action and X every extra name, so a test writes B +
     * "DOWNLOADED" or X + "TO_PATH".
     */
    private static final String B = "com.zalnoren.chleh2018.AudioCache.broadcast.", X = "com.zalnoren.chleh2018.extra.";
    /**
     * DATA is the body of every response that is not slow. The first test compares the downloaded
     * file to it byte for byte and expects its length, 40000, as the progress maximum.
     */
    private static final byte[] DATA = new byte[40000];
    /**
     * Holds every recorded broadcast except progress, in arrival order; got(name) scans it for the
     * latest match.
     */
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private String url;
    private Host host;
    private AudioCacheService cache;
    /** Runs once on the service's DOWNLOADING broadcast, while the download goes on. */
    private Callable<?> onDownloading;
    /**
     * Overwritten on each PROGRESS broadcast, so it holds the maximum from the most recent
     * notification.
     */
    private int progressMax;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress broadcasts come from FileDownloader and are not added to got. They only
            // serve to read the notification posted under audio_download_notification.
            if (intent.getAction().endsWith("PROGRESS")) {
                Notification n = shadowOf((NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                progressMax = n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                return;
            }
            got.add(intent);
            // The callback is cleared before it runs, so it fires at most once even if the call
            // causes another DOWNLOADING broadcast. A checked exception is wrapped because
            // onReceive cannot throw one.
            Callable<?> step = onDownloading;
            if (step != null && intent.getAction().equals(B + "DOWNLOADING")) {
                onDownloading = null;
                try {
                    step.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        forgetMaps();
        // "/slow…" trickles 1 KB every 50 ms for 2 s; ".html" answers as a web page.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean slow = path.startsWith("/slow");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body with no declared size, so a slow
            // download cannot know its total in advance. Fast answers declare all 40000 bytes.
            exchange.sendResponseHeaders(200, slow ? 0 : DATA.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < (slow ? 40 : 1); i++) {
                    out.write(DATA, 0, slow ? 1024 : DATA.length);
                    out.flush();
                    Thread.sleep(slow ? 50 : 0);
                }
            } catch (Exception e) {
            }
        });
        // A thread pool lets a slow response keep streaming without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Port 0 let the system choose a free port; url is built from the bound port and ends in
        // "/" so tests can append a file name.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        newHost();
    }

    @After
    public void tearDown() {
        server.stop(0);
        forgetMaps();
    }

    /** The cache maps are process-wide, like the app's files. */
    private static void forgetMaps() {
        for (String k : new String[] {"audio_cache.dat", "Audio494269_cache.dat", "other.dat"})
            AudioCacheService.putCacheMap(k, null);
    }

    /**
     * Each new Host resets the LocalBroadcastManager singleton, so the receiver has to be
     * registered again on the new instance.
     */
    private void newHost() {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.zalnoren.chleh2018.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(B + action);
        // A broadcast is delivered only if all its categories are in the filter, so the default
        // category is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    /**
     * Builds an explicit intent to AudioCacheService. SAVE_CACHE and LOAD_CACHE pass a null uri,
     * which just stores a null extra.
     */
    private Intent cacheIntent(String action, String uri) {
        return new Intent("com.zalnoren.chleh2018.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri);
    }

    /**
     * startService only queues the intent under Robolectric. Host.run delivers it and waits until
     * services and tasks are idle, so checks made after send see finished work.
     */
    private void send(Intent intent) throws InterruptedException {
        host.app.startService(intent);
        host.run();
    }

    /**
     * Returns null when no such broadcast arrived, which the cancel test relies on for DOWNLOADED.
     */
    private Intent got(String name) {
        Intent last = null;
        for (Intent intent : got)
            if (intent.getAction().equals(B + name))
                last = intent;
        return last;
    }

    @Test
    public void downloadIsCachedWithProgressAndAutoplayThenFoundThenDeleted() throws Exception {
        host.launch();
        String uri = url + "a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        send(cacheIntent("DOWNLOAD", uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        String path = got("DOWNLOADED").getStringExtra(X + "TO_PATH");
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, cache.getCachePath(uri));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(uri).status);
        // This equals 40000 because the fast answer declares its Content-Length.
        assertEquals(DATA.length, progressMax);
        // The autoplay PendingIntent must have been sent exactly once, so exactly one test.PLAY
        // broadcast is recorded on the application.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());

        send(cacheIntent("DOWNLOAD", uri));
        assertEquals(path, got("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        String next = url + "b.mp3"; // the answer above took no foreground slot
        send(cacheIntent("DOWNLOAD", next));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A fresh map loaded from audio_cache.dat shows that the second download was written to
        // the file and was not only kept in memory.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(host.app, "audio_cache.dat");
        assertTrue(saved.isCached(next));

        send(cacheIntent("DELETE", uri));
        assertEquals(path, got("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void webPageAnswerFailsAndCancelStopsRunningDownload() throws Exception {
        String page = url + "a.html", slow = url + "slow.mp3";
        // The .html path answers with text/html. ERROR then carries the uri under FILE together
        // with a message, and no file is left at the entry's cache path.
        send(cacheIntent("DOWNLOAD", page));
        assertEquals(page, got("ERROR").getStringExtra(X + "FILE"));
        assertNotNull(got("ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
        assertFalse(new File(cache.getCachePath(page)).exists());

        // The callback sends CANCEL to FileDownloader while the slow body is still arriving. The
        // item then ends CANCELLED, its partial file is gone, and DOWNLOADED never arrives.
        onDownloading = () -> host.app.startService(new Intent("com.zalnoren.chleh2018.FileDownloader.action.CANCEL", null,
                host.app, FileDownloader.class).putExtra(X + "FROM_URI", slow));
        send(cacheIntent("DOWNLOAD", slow));
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(slow).status);
        assertFalse(new File(cache.getCachePath(slow)).exists());
        assertNull(got("DOWNLOADED"));
    }

    @Test
    public void savedCacheIsLoadedByNewService() throws Exception {
        // The entry exists only in memory until SAVE_CACHE writes it. Clearing the maps and
        // building a new Host then starts from nothing.
        cache.setItemCached("track1.wav", true);
        send(cacheIntent("SAVE_CACHE", null).putExtra(X + "FILENAME", "audio_cache.dat"));
        assertNotNull(got("SAVED"));

        forgetMaps(); // a new process
        newHost();
        cache.currentFilename = "audio_cache.dat";
        // LOAD_CACHE carries no FILENAME extra, yet LOADED reports audio_cache.dat, the name set
        // on currentFilename just above.
        send(cacheIntent("LOAD_CACHE", null));
        assertEquals("audio_cache.dat", got("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isCached("track1.wav"));
    }

    @Test
    public void screenMergesAndDeletesOldCacheFile() throws Exception {
        // A map file under the name Audio494269_cache.dat exists before the screen opens.
        // Launching merges its entry into the current map, deletes that file, and makes isNotFound
        // report the name.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setCached("track1.wav", true);
        old.save(host.app, "Audio494269_cache.dat");
        host.launch();
        assertEquals("Audio494269_cache.dat", got("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isCached("track1.wav"));
        assertFalse(host.app.getFileStreamPath("Audio494269_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio494269_cache.dat"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByUpdater() throws Exception {
        String uri = url + "slow.mp3";
        cache.currentFilename = "other.dat"; // set by an earlier screen
        onDownloading = host::launch; // the screen opens while the download runs
        // The screen switches currentFilename to audio_cache.dat partway through the download. The
        // finished entry still lands in other.dat and not in the current map, and DOWNLOADED
        // reports other.dat's path.
        send(cacheIntent("DOWNLOAD", uri));
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertFalse(cache.isCached(uri));
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(host.app, "other.dat");
        assertTrue(other.isCached(uri));
        assertEquals(other.getCachePath(uri), got("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(other.getCachePath(uri)).exists());
    }

    @Test
    public void screenStartDemotesCachedEntryWhoseFileIsGone() throws Exception {
        // Storage is reported as mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio494269 screen = host.launch();
        assertEquals("audio_cache.dat", cache.currentFilename);
        File kept = new File(host.app.getFilesDir(), "kept.wav");
        assertTrue(kept.createNewFile());
        cache.setItemCached("track1.wav", true);
        // track1 points at a path that does not exist, while track2 points at the file just
        // created. Only track1 may lose its cached mark.
        cache.audioCache.setItemPath("track1.wav", kept + ".gone");
        cache.setItemCached("track2.wav", true);
        cache.audioCache.setItemPath("track2.wav", kept.getPath());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stopping and then starting the same activity runs its start steps again without
        // recreating it; host.run waits for the check it starts.
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnStart(screen);
        host.run();
        assertFalse(cache.isCached("track1.wav"));
        assertTrue(cache.isCached("track2.wav"));
    }
}
