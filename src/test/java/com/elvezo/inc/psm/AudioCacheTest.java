/*
 * Robolectric tests that drive AudioCacheService through start intents and through the object its
 * binder yields, against a local HttpServer that serves a fixed 20000-byte body. setUp fills that
 * body, starts the server, creates the service and puts it in host.services, then registers a
 * receiver that records each broadcast as its action suffix plus any STATUS extra and keeps the
 * last FILE extra. Tests call host.drain() or until() before asserting, then check the recorded
 * broadcasts, the cache's state and the files on disk.
 */
package com.elvezo.inc.psm;

import static com.elvezo.inc.psm.CacheItem.CacheState.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService, started by its intents and used through its binder, with its parts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    private static final String EXTRA = "com.elvezo.inc.psm.extra.";
    private static final String A = "http://example.com/a.mp3";
    /**
     * The bytes follow the pattern 0..255 repeated, so a copy that is cut, shifted or padded fails
     * the byte-for-byte comparison.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down once /stall.wav has sent its first half, so a test knows the download is
     * mid-body.
     */
    private final CountDownLatch stalled = new CountDownLatch(1);
    /**
     * Lets the /stall.wav handler write the rest of its body; tearDown also counts it down so no
     * handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Filled by the receiver on the main looper, so its content changes only when the looper runs.
     */
    private final List<String> heard = new ArrayList<>();
    private String lastFile;
    private Host host;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            // The cast wraps, e.g. 256 becomes 0 and 300 becomes 44.
            AUDIO[i] = (byte) i;
        }
        // /missing.wav answers 404, *.html is a web page, /stall.wav holds back the rest of its body.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A thread pool lets other requests be served while a /stall.wav handler waits on release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every request, including the 404 ones, records its Accept header, so tests can both
            // check the header and count requests.
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            if (path.equals("/missing.wav")) {
                // Length -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=UTF-8" : "audio/x-wav");
            // The declared length is always the full 20000 bytes, so for /stall.wav the client
            // keeps waiting for the second half.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // 10000 bytes for /stall.wav, all 20000 otherwise.
                int half = path.equals("/stall.wav") ? AUDIO.length / 2 : AUDIO.length;
                body.write(AUDIO, 0, half);
                body.flush();
                if (half < AUDIO.length) {
                    stalled.countDown();
                    // The wait ends after 10 seconds even without release, so the handler always
                    // finishes.
                    release.await(10, TimeUnit.SECONDS);
                    body.write(AUDIO, half, AUDIO.length - half);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();

        host = new Host();
        app = host.app;
        Intent bind = new Intent(app, AudioCacheService.class);
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class, bind).create().get();
        host.services.put(AudioCacheService.class, service);
        // cache is the same object as service, reached the way clients reach it, through the
        // binder's reference.
        cache = (AudioCacheService) ((ServiceBinder<?>) service.onBind(bind)).serviceRef.get();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "LOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.elvezo.inc.psm.AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Example: the action "com.elvezo.inc.psm.AudioCache.broadcast.STATUS_CHANGE" with
                // STATUS QUEUED is recorded as "STATUS_CHANGE QUEUED".
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(EXTRA + "STATUS");
                heard.add(status == null ? action : action + " " + status);
                // Overwritten by every broadcast, and set to null by one without a FILE extra.
                lastFile = intent.getStringExtra(EXTRA + "FILE");
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Frees any handler still held on /stall.wav before the server is stopped without waiting.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void start(String action, String extra, String value) throws Exception {
        // Builds an explicit intent with the action prefix and one extra under the extra prefix,
        // e.g. DOWNLOAD with FROM_URI.
        app.startService(new Intent("com.elvezo.inc.psm.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        host.drain();
    }

    /** Idles the main looper until the background work has brought about done. */
    private static void until(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 seconds; each round idles the main looper so
        // results posted from background threads are delivered.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test when the condition still does not hold at the timeout.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void downloadIntentFetchesTheTrackIntoTheCache() throws Exception {
        String uri = url("/remote.wav");
        start("DOWNLOAD", "FROM_URI", uri);
        String path = cache.generateFilePath(uri);
        assertEquals(path, cache.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(asList("audio/*"), accepts);
        assertTrue(cache.isCached(uri));
        // The item passes through QUEUED and DOWNLOADING to DOWNLOADED, with the plain DOWNLOADING
        // and DOWNLOADED broadcasts after their status changes.
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED",
                "DOWNLOADED"), heard);
    }

    @Test
    public void cancelDownloadStopsTheRunningDownload() throws Exception {
        String uri = url("/stall.wav");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // Runs the downloader by hand with start ids 1 and 2 so the download can be held mid-body
        // and the next queued start intent can be delivered while it waits.
        assertTrue(cache.download(uri, false, false));
        // As on Android: onStartCommand on the main thread, the download on the IntentService's own thread.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Waits until the cache reports DOWNLOADING and the server has sent half the body.
        until(() -> cache.getStatus(uri) == DOWNLOADING && stalled.getCount() == 0);
        cache.cancelDownload(uri);
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The server finishes the body only after the cancel is in place; the test then expects
        // CANCELLED and no partial file.
        release.countDown();
        until(() -> cache.getStatus(uri) == CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteIntentRemovesTheFileAndKeepsTheItemReady() throws Exception {
        String uri = url("/remote.wav");
        cache.download(uri, false, false);
        host.drain();
        String path = cache.getFilePath(uri);
        // Cleared so that only the deletion's broadcasts are compared.
        heard.clear();
        start("DELETE", "FROM_URI", uri);
        until(() -> heard.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertTrue(cache.hasItem(uri));
        assertFalse(cache.isCached(uri));
        // The item goes back to READY and stays in the map; only its file is removed.
        assertEquals(asList("STATUS_CHANGE READY", "DELETED"), heard);

        // A deletion that ends after the service is destroyed leaves the cleared map alone.
        cache.download(uri, false, false);
        host.drain();
        // With a direct executor the deletion's background part runs inside deleteCachedFile,
        // leaving only its main-thread completion for the idle after onDestroy.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertTrue(cache.deleteCachedFile(uri));
        cache.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void saveAndLoadIntentsWriteAndReadBackTheMap() throws Exception {
        String b = "http://example.com/b.mp3";
        cache.setFilePath(A, "/cache/a.mp3");
        cache.setDownloaded(A, true);
        cache.setItemState(A, 1500, PAUSED);
        cache.setItemState(b, 0, ERROR);
        // The saved file holds A as downloaded, 1500, PAUSED and b as ERROR.
        start("SAVE_CACHE", "FILENAME", "test.dat");
        assertTrue(new File(app.getFilesDir(), "test.dat").exists());
        cache.setDownloaded(A, false);
        cache.setItemState(A, 0, READY);
        cache.setStatus("http://example.com/c.mp3", QUEUED);
        // The changes made after the save are undone and the item c added since is gone, so a load
        // replaces the map rather than merging into it.
        start("LOAD_CACHE", "FILENAME", "test.dat");
        CacheItem a = cache.getCacheItem(A);
        assertEquals(asList("/cache/a.mp3", 1500, PAUSED, true), asList(a.filePath, a.progress, a.state, a.downloaded));
        assertEquals(ERROR, cache.getStatus(b));
        assertFalse(cache.hasItem("http://example.com/c.mp3"));
        assertTrue(heard.containsAll(asList("SAVED", "LOADED")));
    }

    @Test
    public void switchCacheSavesTheCurrentCacheBeforeLoadingTheNext() throws Exception {
        cache.switchCache("one.dat");
        host.drain();
        cache.setItemState(A, 700, PAUSED);
        cache.switchCache("two.dat");
        host.drain();
        assertFalse(cache.hasItem(A));
        cache.switchCache("one.dat");
        host.drain();
        assertEquals(700, cache.getCacheItem(A).progress);
        assertEquals(PAUSED, cache.getStatus(A));
        // The first switch loads without saving; each later switch saves the current cache before
        // loading the next, which is why A's progress 700 and PAUSED come back from one.dat.
        assertEquals(asList("LOADED", "STATUS_CHANGE PAUSED", "SAVED", "LOADED", "SAVED", "LOADED"), heard);
    }

    @Test
    public void statusChangesReachTheBinderListenerAlsoAfterALoad() throws Exception {
        List<String> told = new ArrayList<>();
        cache.setListener((uri, status) -> told.add(uri + " " + status));
        cache.setStatus(A, PLAYING);
        // Setting the same status twice notifies once: told and heard each hold a single PLAYING.
        cache.setStatus(A, PLAYING);
        cache.switchCache("one.dat");
        host.drain();
        cache.setStatus(A, STOPPED);
        // Idling delivers the STOPPED broadcast before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(A + " PLAYING", A + " STOPPED"), told);
        assertEquals(asList("STATUS_CHANGE PLAYING", "LOADED", "STATUS_CHANGE STOPPED"), heard);
        // The FILE extra of the status broadcast carries the item's uri.
        assertEquals(A, lastFile);
    }

    @Test
    public void downloadRefusesHtmlAndHttpErrorsAndReusesACachedFile() throws Exception {
        // A text/html answer and a 404 both end in ERROR and leave no file at the item's path.
        for (String path : new String[] {"/page.html", "/missing.wav"}) {
            String uri = url(path);
            cache.download(uri, false, false);
            host.drain();
            assertEquals(ERROR, cache.getStatus(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
        assertEquals(2, heard.stream().filter("ERROR"::equals).count());
        // The ERROR broadcast names the uri that failed last.
        assertEquals(url("/missing.wav"), lastFile);

        String uri = url("/remote.wav");
        cache.download(uri, false, false);
        host.drain();
        heard.clear();
        accepts.clear();
        // With its third argument true, download of an item whose file exists reports READY and
        // ALREADY_IN_CACHE and makes no request.
        assertTrue(cache.download(uri, false, true));
        host.drain();
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), heard);
        assertTrue(accepts.isEmpty());
        // A cached item whose file is gone is fetched again.
        new File(cache.getFilePath(uri)).delete();
        cache.download(uri, false, false);
        host.drain();
        // One new request shows that a cached item whose file is missing is fetched again.
        assertEquals(1, accepts.size());
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void unreadableCacheFileAndUndeletableFileGiveErrors() throws Exception {
        Files.write(new File(app.getFilesDir(), "bad.dat").toPath(), "not json".getBytes("UTF-8"));
        cache.setItemState(A, 5, PAUSED);
        start("LOAD_CACHE", "FILENAME", "bad.dat");
        // A file that is not valid JSON leaves the current map as it was and ends with an ERROR
        // broadcast.
        assertEquals(PAUSED, cache.getStatus(A));
        assertEquals("ERROR", heard.get(heard.size() - 1));

        // A non-empty folder at the item's path cannot be deleted.
        File folder = new File(app.getFilesDir(), "b.mp3");
        // A folder with a child at the item's path makes the file deletion fail.
        new File(folder, "inside").mkdirs();
        cache.setFilePath(A, folder.getPath());
        cache.setDownloaded(A, true);
        heard.clear();
        // deleteCachedFile returns true when it starts the deletion; the failure arrives later as
        // an ERROR broadcast naming A, and the item stays cached.
        assertTrue(cache.deleteCachedFile(A));
        until(() -> heard.contains("ERROR"));
        assertTrue(cache.isCached(A));
        assertEquals(A, lastFile);
    }
}
