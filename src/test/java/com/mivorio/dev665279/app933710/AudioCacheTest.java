/*
 * Robolectric tests of the audio cache: an AudioCacheService queues a download, a FileDownloader
 * fetches it from a local HttpServer, and AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater
 * write and read the cache map files. Started services are not run automatically. Each test takes
 * the next started intent recorded by Robolectric and runs its worker method by reflection, so the
 * order of next and runNext calls must match the order in which the code under test starts
 * services. A recorder registered with LocalBroadcastManager collects every FileDownloader and
 * AudioCache broadcast. The tests then check the last broadcast of each kind or the sequence of
 * cache events.
 */
package com.mivorio.dev665279.app933710;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action and extra name in this test; helper methods take the name
     * without it.
     */
    private static final String P = "com.mivorio.dev665279.app933710.";
    /**
     * Body served for ordinary audio paths; setUp fills it so a wrong byte order or a truncated
     * file fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[3000];

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Counts every request the server receives, including html and slow ones, so tests can prove
     * that a file was not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Holds the slow response after its first 2 MiB until the test or tearDown counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every recorded broadcast in arrival order, shared by last and cacheEvents.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Services made by newCache, destroyed in tearDown so none outlives its test.
     */
    private final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh LocalBroadcastManager, so receivers left by earlier tests see nothing here.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (int i = 0; i < AUDIO.length; i++) {
            // The cast wraps, so the bytes run 0 to 127, -128 to -1, and then repeat every 256
            // positions.
            AUDIO[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.endsWith(".html")) {
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                    // With a length of 0 the built-in server sends a chunked body of unknown
                    // length.
                    exchange.sendResponseHeaders(200, 0);
                    exchange.getResponseBody().write("<html></html>".getBytes());
                } else if (path.startsWith("/slow")) {
                    // 3 MiB: the first 2 MiB fill one buffer, the rest waits for the test.
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // The declared 3 MiB length (3 << 20 = 3145728) is what the downloader sees as
                    // the total; the cancel test expects it as the notification's progress
                    // maximum.
                    exchange.sendResponseHeaders(200, 3 << 20);
                    OutputStream out = exchange.getResponseBody();
                    out.write(new byte[2 << 20]);
                    out.flush();
                    // The wait is capped at 20 seconds, so a test that never releases the latch
                    // still lets the handler thread finish.
                    release.await(20, TimeUnit.SECONDS);
                    out.write(new byte[1 << 20]);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    exchange.getResponseBody().write(AUDIO);
                }
            } catch (Exception e) {
                // the client went away
            }
            // Closing in every branch ends the exchange even after a write failed.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"SAVED", "LOADED", "DELETED", "DOWNLOADED", "DOWNLOADING",
                "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An IntentFilter accepts an intent only if every category the intent carries is in the
        // filter, so broadcasts that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so a handler still blocked on a slow
        // response can return.
        release.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> cache : caches) {
            cache.destroy();
        }
        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        server.stop(0);
    }

    private AudioCacheService newCache() {
        // Only create is run. Intents are handed to onStartCommand by the tests themselves.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(controller);
        return controller.get();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, which delivers LocalBroadcastManager
        // broadcasts and other posted work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 400 times at 25 ms, about 10 seconds in all, and idles the main looper after
        // each sleep so results posted from background threads arrive. The final assert fails the
        // test if the condition never became true.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.call());
    }

    private Intent next(Class<?> service) {
        // Pops the oldest service start Robolectric recorded, so each call consumes exactly one
        // start.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("expected a start of " + service.getSimpleName(), intent);
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates the service for the intent and hands the intent to its worker method, as IntentService does. */
    private <T extends Service> T handle(Class<T> service, Intent intent) throws Exception {
        T instance = Robolectric.buildService(service, intent).create().get();
        // onHandleIntent is looked up by reflection and made accessible. It then runs
        // synchronously on the test thread, and the idle afterwards delivers the broadcasts it
        // sent.
        Method method = service.getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(instance, intent);
        idle();
        return instance;
    }

    private <T extends Service> T runNext(Class<T> service) throws Exception {
        return handle(service, next(service));
    }

    private Intent last(String action) {
        // Scans the whole list and keeps the latest match. The result is null when no broadcast
        // with that action arrived.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                found = intent;
            }
        }
        return found;
    }

    private List<String> cacheEvents() {
        List<String> events = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            if (action.startsWith(P + "AudioCache.broadcast.")) {
                // A STATUS_CHANGE is recorded as its status extra, any other cache broadcast as
                // the text after its last dot. For example, ...AudioCache.broadcast.DOWNLOADED
                // gives "DOWNLOADED", and a STATUS_CHANGE carrying QUEUED gives "QUEUED".
                events.add(action.endsWith("STATUS_CHANGE") ? intent.getStringExtra(P + "extra.STATUS")
                        : action.substring(action.lastIndexOf('.') + 1));
            }
        }
        return events;
    }

    private Intent cacheIntent(String action, String uri) {
        // An explicit intent to AudioCacheService; the action name is given without its prefix.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadIntentCachesTheFileAndDeleteIntentRemovesIt() throws Exception {
        AudioCacheService cache = newCache();
        String uri = base + "/music/song.mp3";
        // Start ids 1, 2 and 3 in this test only tell the three requests apart.
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // The cache only started the downloader, so the download runs here, and it is finished
        // once the call returns.
        runNext(FileDownloader.class);

        Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
        assertNotNull(downloaded);
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        // The cached file is named after the last segment of the URL path and placed in the
        // "audio" folder of the cache directory.
        assertEquals(new File(app.getCacheDir(), "audio/song.mp3").getAbsolutePath(), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        List<String> events = cacheEvents();
        assertEquals("QUEUED", events.get(0));
        assertTrue(events.indexOf("DOWNLOADING") < events.indexOf("DOWNLOADED"));
        assertEquals("DOWNLOADED", events.get(events.size() - 1));
        CacheItem item = cache.getItem(uri);
        assertTrue(item.loaded);
        assertEquals("song.mp3", item.fileName);
        // Once the download is recorded, the cache service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asked again, the file is not fetched a second time.
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
        idle();
        // No FileDownloader start means the cached path was reused.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, hits.get());
        assertTrue(shadowOf(cache).isForegroundStopped());

        cache.onStartCommand(cacheIntent("DELETE", uri), 0, 3);
        // Deletion finishes off the test thread, so the test polls for its broadcast.
        waitFor(() -> last("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(uri).loaded);
        // The item stays in the map, no longer loaded and back in the READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void cancelStopsTheRunningDownloadAfterItsProgressNotification() throws Exception {
        AudioCacheService cache = newCache();
        String uri = base + "/slow/long.mp3";
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        Intent request = next(FileDownloader.class);
        // The downloader is started through onStartCommand instead of handle, so the download runs
        // off the test thread while the server holds back its last megabyte.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        downloader.get().onStartCommand(request, 0, 1);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The progress equals 2 << 20 (2097152) exactly once the first buffer arrives, because the
        // server then blocks.
        waitFor(() -> shadowOf(notifications).getNotification(R.id.audio_download_notification) != null
                && shadowOf(notifications).getNotification(R.id.audio_download_notification)
                        .extras.getInt(Notification.EXTRA_PROGRESS) == 2 << 20);
        Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        assertEquals("long.mp3", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3 << 20, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

        // cancelDownload sends a cancel to FileDownloader as a service start, popped on the next
        // line.
        cache.cancelDownload(uri);
        // Another URI's cancel leaves the download alone.
        Intent cancel = next(FileDownloader.class);
        // A copy of the cancel that names another URI, used to show the cancel is matched by URI.
        Intent other = new Intent(cancel).putExtra(P + "extra.FROM_URI", base + "/other.mp3");
        downloader.get().onStartCommand(other, 0, 2);
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.get().onStartCommand(cancel, 0, 3);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        // Destroying the downloader and idling the looper lets the cancel reach the cache, which
        // marks the item CANCELLED.
        downloader.destroy();
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));

        String path = last("AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.TO_PATH");
        // The partial data lives in "<path>.part" while the download is under way.
        File part = new File(path + ".part");
        assertTrue(part.exists());
        release.countDown();
        // The partial file disappears only after the released response lets the blocked worker
        // finish.
        waitFor(() -> !part.exists());
        // A cancel that matched no running download reaches the worker too; it is no request.
        handle(FileDownloader.class, other);
        assertFalse(new File(path).exists());
        assertNull(last("FileDownloader.broadcast.DOWNLOADED"));
        assertNull(last("FileDownloader.broadcast.ERROR"));

        // A cancel-all that carries only its action stops the downloader as well.
        FileDownloader idleDownloader = Robolectric.buildService(FileDownloader.class).create().get();
        broadcasts.clear();
        // The intent carries no component and no URI, only the cancel action.
        idleDownloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL"), 0, 1);
        idle();
        assertTrue(shadowOf(idleDownloader).isStoppedBySelf());
        assertNotNull(last("FileDownloader.broadcast.CANCELLED"));
    }

    @Test
    public void unacceptableContentTypeEndsInError() throws Exception {
        AudioCacheService cache = newCache();
        String uri = base + "/page.html";
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        runNext(FileDownloader.class);

        assertEquals("Unacceptable content-type.",
                last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        // The cache's ERROR broadcast carries the downloader's message in its FILE extra.
        assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(cache.hasFile(uri));
        // list() returns null for a missing folder, so this also requires that the audio folder
        // exists and is empty.
        assertEquals(0, new File(app.getCacheDir(), "audio").list().length);
    }

    @Test
    public void folderTargetTakesTheUrlNameAndNoOverwriteKeepsTheFile() throws Exception {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        // When TO_PATH names an existing folder, the file name is taken from the URL.
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", base + "/a/track.ogg")
                .putExtra(P + "extra.TO_PATH", folder.getAbsolutePath());
        handle(FileDownloader.class, request);
        File target = new File(folder, "track.ogg");
        assertEquals(target.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(target.toPath()));
        assertEquals(1, hits.get());

        Files.write(target.toPath(), "kept".getBytes());
        broadcasts.clear();
        // With OVERWRITE set to false, an existing target is reported as downloaded and not
        // fetched; hits stays at 1 and the content stays "kept".
        handle(FileDownloader.class, new Intent(request).putExtra(P + "extra.OVERWRITE", false));
        assertEquals(target.getAbsolutePath(), last("FileDownloader.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertEquals("kept", new String(Files.readAllBytes(target.toPath())));
        assertEquals(1, hits.get());
    }

    @Test
    public void savedMapIsLoadedBackByTheNextService() throws Exception {
        AudioCacheService cache = newCache();
        // Setting the current map file starts an AudioCacheLoader, which every later runNext has
        // to consume in order.
        cache.setCurrent("saved.dat");
        runNext(AudioCacheLoader.class); // nothing saved yet
        String uri = base + "/saved.mp3";
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        runNext(FileDownloader.class);
        // The finished download saves the current map.
        AudioCacheSaver saver = runNext(AudioCacheSaver.class);
        // The saver runs in the foreground under its own notification id.
        assertEquals(R.id.audio_cache_saver_notification, shadowOf(saver).getLastForegroundNotificationId());
        assertEquals("saved.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath("saved.dat").exists());
        String path = cache.getPath(uri);

        caches.remove(0).destroy();
        // Clearing the static registration for the file makes the next service read the map back
        // from disk instead of sharing the old instance.
        AudioCacheService.registerMap("saved.dat", null);
        AudioCacheService next = newCache();
        next.setCurrent("saved.dat");
        // Before its loader runs, the new service knows nothing of the saved entry.
        assertFalse(next.contains(uri));
        runNext(AudioCacheLoader.class);
        assertEquals("saved.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(next.hasFile(uri));
        assertEquals(path, next.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.getItem(uri).state);
    }

    @Test
    public void preloadMergesAnotherFileOnce() throws Exception {
        AudioCacheService first = newCache();
        first.setCurrent("first.dat");
        runNext(AudioCacheLoader.class);
        // A QUEUED entry is saved so the merge can be checked by its state.
        first.setState("http://example.invalid/queued.mp3", CacheItem.CacheState.QUEUED);
        // SAVE_CACHE with a FILENAME extra writes the map to that file rather than to first.dat.
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "old.dat"), 0, 1);
        runNext(AudioCacheSaver.class);
        assertTrue(app.getFileStreamPath("old.dat").exists());
        caches.remove(0).destroy();

        AudioCacheService cache = newCache();
        cache.setCurrent("shared.dat");
        runNext(AudioCacheLoader.class);
        cache.preload("old.dat");
        runNext(AudioCacheLoader.class);
        // The entry read from old.dat now appears in the current map with its saved state.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://example.invalid/queued.mp3").state);
        // The merged file is deleted afterwards, off the test thread.
        waitFor(() -> !app.getFileStreamPath("old.dat").exists());
        cache.preload("old.dat");
        // With old.dat gone, a second preload starts no loader.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadFinishedForAnotherFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService cache = newCache();
        cache.setCurrent("before.dat");
        runNext(AudioCacheLoader.class);
        String uri = base + "/late.mp3";
        cache.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        Intent request = next(FileDownloader.class);
        // Changing the current map while the request is pending starts a saver for before.dat and
        // a loader for after.dat; both starts are consumed here without being run.
        cache.setCurrent("after.dat");
        next(AudioCacheSaver.class);
        next(AudioCacheLoader.class);
        // The download finishes only after the switch, so its result belongs to a map that is no
        // longer current.
        handle(FileDownloader.class, request);

        AudioCacheUpdater updater = runNext(AudioCacheUpdater.class);
        // The updater runs in the foreground while it writes the result into the other map's file.
        assertTrue(shadowOf(updater).getLastForegroundNotification() != null);
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertFalse(cache.contains(uri));
        // The file of the other map now records the download.
        AudioCacheService.registerMap("before.dat", null);
        handle(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "before.dat"));
        assertTrue(AudioCacheService.findMap("before.dat").hasFile(uri));
        assertEquals(path, AudioCacheService.findMap("before.dat").getPath(uri));
    }
}
