/*
 * Tests the three screens' playlist managers by starting their services with intents on a
 * Robolectric application and then reading back the broadcasts, the stored status and the static
 * current playlist. Before each test, a loopback HTTP server is started. It answers /playlist.m3u
 * with a short M3U, or with 404 when `missing` is set. A default ProxySelector sends every port
 * 8000 request to it, and teardown restores the old selector and stops the server. Managers are
 * reached by reflection on static methods found by screen name, so the same checks run for each
 * entry of MANAGERS.
 */
package com.elvezo.inc.psm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The three playlist managers and the expandable playlist of Audio283845. The res arrays name
 * http://localhost:8000/; the JVM's proxy selector sends those requests to this test's own loopback
 * server, so nothing connects to port 8000.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every intent extra key the managers read or send; FILENAME, STATUS, PLAYLIST_ID
     * and the resource ids are appended to it.
     */
    private static final String EXTRA = "com.elvezo.inc.psm.PlaylistManager.extra.";
    /**
     * Each name is turned into both the manager class "<name>_PlaylistManager" and the
     * "<name>.PlaylistManager.action." and ".broadcast." prefixes.
     */
    private static final String[] MANAGERS = {"Audio283842", "Audio283844", "Audio283845"};
    private static final String M3U = "#EXTM3U\n#EXTINF:2,Remote Tone\nremote.wav\n"
            + "#EXTINF:-1,Radio Again\nhttp://localhost:8000/stream\n";
    /**
     * Rows in the "title uri type" form of tracks(). The first two come straight from
     * Audio283845's arrays, and the last two are the M3U entries put where the playlist entry was.
     */
    private static final List<String> EXPANDED = Arrays.asList(
            "Morning Tone track1.wav AUDIO", "Local Radio http://localhost:8000/stream STREAM",
            "Remote Tone http://localhost:8000/remote.wav AUDIO", "Radio Again http://localhost:8000/stream STREAM");

    /**
     * JUnit builds a new instance for every test, so each test gets its own host and application.
     */
    private final Host host = new Host();
    private final Application app = host.app;
    /**
     * Read at construction, before serve() replaces it, so stop() can put the JVM-wide selector
     * back.
     */
    private final ProxySelector selector = ProxySelector.getDefault();
    private HttpServer server;
    /**
     * Both fields are set on the test thread and read on the HTTP server's handler thread, hence
     * volatile.
     */
    private volatile boolean missing;
    private volatile Runnable onFetch;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and backlog 0 takes the system default; the
        // real address is only read back through getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Proxied requests carry the full URL, but getPath() still yields just the path, so
            // only /playlist.m3u can succeed and every other path, such as /remote.wav, gets 404.
            boolean found = !missing && exchange.getRequestURI().getPath().equals("/playlist.m3u");
            // Runs before any response is sent, so a test can act while the manager is still
            // waiting inside its fetch.
            if (onFetch != null) {
                onFetch.run();
            }
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends a 404 with no body; the empty write below then adds nothing,
            // and closing the stream ends the exchange.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? body : new byte[0]);
            }
        });
        server.start();
        // An HTTP proxy at the server's real port, so a request for localhost:8000 reaches this
        // server without anything listening on 8000.
        Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only port 8000 is redirected; every other URI connects directly.
                return Collections.singletonList((uri.getPort() == 8000) ? proxy : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The current playlists are static, so they are cleared here to keep one test's playlist
        // from reaching the next.
        for (String screen : MANAGERS) {
            call(screen, "setCurrentPlaylist", (Object) null);
        }
    }

    @After
    public void stop() {
        ProxySelector.setDefault(selector);
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    private static Class<?> manager(String screen) throws ClassNotFoundException {
        return Class.forName("com.elvezo.inc.psm." + screen + "_PlaylistManager");
    }

    /**
     * Matches a declared method by name alone, so the name must not be overloaded. Invoking on
     * null means it must be static. A reflection failure or a thrown exception becomes an
     * AssertionError, and so does a name that is not found.
     */
    private static Object call(String screen, String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : manager(screen).getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    // Lets the test reach methods of the manager that are not public.
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        }
        catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError(method);
    }

    private PlaylistStatus status(String screen) {
        // Reads the status the manager keeps for its screen through the application context.
        return (PlaylistStatus) call(screen, "readStatus", (ContextWrapper) app);
    }

    /**
     * Builds an explicit intent for the screen's manager service. A null filename leaves FILENAME
     * out, as CANCEL does, and an empty string still sets it, which is what the error test relies
     * on.
     */
    private static Intent job(String screen, String action, String filename) {
        Intent intent = new Intent("com.elvezo.inc.psm." + screen + ".PlaylistManager.action." + action)
                .setClassName("com.elvezo.inc.psm", "com.elvezo.inc.psm." + screen + "_PlaylistManager");
        return (filename == null) ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** An EXPAND of Audio283845's arrays, saved afterwards to t.json. */
    private static Intent expand(String screen) {
        // Every screen is given Audio283845's arrays, so all three managers expand the same four
        // rows.
        return job(screen, "EXPAND", "t.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio283845_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio283845_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio283845_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio283845_track_types);
    }

    /** Starts the job as a screen would and lets the host run it; gives the manager's broadcasts. */
    private List<String> run(String screen, Intent intent) throws Exception {
        // Cleared first, so the list returned holds only what this job broadcast.
        shadowOf(app).clearBroadcastIntents();
        app.startService(intent);
        // The service is only queued by startService; the job and its broadcasts happen during the
        // drain.
        host.drain();
        return broadcasts(screen);
    }

    /** Each broadcast of the screen's manager: its name and the status it carries. */
    private List<String> broadcasts(String screen) {
        // Turns each of the manager's broadcasts into "NAME" or "NAME STATUS", for example
        // "PLAYLIST_NOT_LOADED STALE"; broadcasts of other managers are skipped.
        String prefix = "com.elvezo.inc.psm." + screen + ".PlaylistManager.broadcast.";
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(prefix)) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                sent.add(intent.getAction().substring(prefix.length()) + ((status == null) ? "" : " " + status));
            }
        }
        return sent;
    }

    private static List<String> tracks(Playlist playlist) {
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            // One string per item, such as "Saved Tone track2.wav AUDIO", so whole playlists
            // compare with assertEquals.
            tracks.add(item.title + " " + item.uri + " " + item.trackType);
        }
        return tracks;
    }

    private static Playlist saved(String title) {
        // A one-track playlist whose title is the only part that varies, so a test can tell which
        // playlist a manager holds.
        return new Playlist("Audio283845/playlist_764750_633959_283845", Playlist.PlaylistSource.AUTOMATIC,
                Collections.singletonList(new AudioItem(title, "Kept", "track2.wav", AudioItem.TrackType.AUDIO)));
    }

    /** Sets the time saved in the playlist file. */
    private void savedAt(String filename, long time) throws Exception {
        File file = new File(app.getFilesDir(), filename);
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // Replaces only the first "saved":<digits> field of the JSON written by SAVE, so the
        // loader sees the chosen time.
        Files.write(file.toPath(), json.replaceFirst("\"saved\":\\d+", "\"saved\":" + time).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void eachManagerSavesLoadsAndExpandsThroughItsIntents() throws Exception {
        for (String screen : MANAGERS) {
            // Save, load and expand are checked in order, and each step starts from what the step
            // before left behind.
            call(screen, "setCurrentPlaylist", saved("Saved Tone"));
            assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(screen, job(screen, "SAVE", "t.json")));
            assertEquals(PlaylistStatus.SAVED, status(screen));
            call(screen, "setCurrentPlaylist", (Object) null);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(screen, job(screen, "LOAD", "t.json")));
            // A load straight after a save gives FRESH, not SAVED.
            assertEquals(PlaylistStatus.FRESH, status(screen));
            assertEquals(Arrays.asList("Saved Tone track2.wav AUDIO"), tracks((Playlist) call(screen, "getCurrentPlaylist")));
            // Because SAVE_AFTER_EXPANDING is set, the expansion ends in a second broadcast and
            // status SAVED.
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(screen, expand(screen)));
            assertEquals(PlaylistStatus.SAVED, status(screen));
            assertEquals(4, ((Playlist) call(screen, "getCurrentPlaylist")).size());
        }
    }

    @Test
    public void expanderPutsEachM3uEntryInPlaceAndDropsAFailedFetch() throws Exception {
        call("Audio283845", "setCurrentPlaylist", saved("Template"));
        // The playlist entry is fetched once and replaced in place by its two M3U entries, which
        // gives the four EXPANDED rows.
        run("Audio283845", expand("Audio283845"));
        assertEquals(EXPANDED, tracks(Audio283845_PlaylistManager.getCurrentPlaylist()));
        // From here the server answers 404, and the failed entry is dropped without replacement,
        // so only the two array rows remain.
        missing = true;
        run("Audio283845", expand("Audio283845"));
        assertEquals(EXPANDED.subList(0, 2), tracks(Audio283845_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void cancelStopsTheRunningExpansionAndTheLoadsAfterIt() throws Exception {
        for (String screen : MANAGERS) {
            call(screen, "setCurrentPlaylist", saved("Template"));
            Class<?> manager = manager(screen);
            // The CANCEL is delivered straight to the running service instance while its expansion
            // is blocked in the fetch, with start id 2 because the expansion holds id 1.
            onFetch = () -> host.services.get(manager).onStartCommand(job(screen, "CANCEL", null), 0, 2);
            // After the cancel, no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows; there is only the
            // error.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(screen, expand(screen)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(screen));
            // The cancelled expansion leaves the current playlist as it was.
            assertEquals("Template", ((Playlist) call(screen, "getCurrentPlaylist")).getItem(0).title);
            // This load fetches nothing, so onFetch never fires, yet the load is still reported as
            // cancelled.
            assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(screen, job(screen, "LOAD", "t.json")));
            // onFetch is still set, so this second expansion again ends as cancelled and keeps the
            // status.
            assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), run(screen, expand(screen)));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(screen));
        }
    }

    @Test
    public void emptyFileNamesAndNoCurrentPlaylistAreErrors() throws Exception {
        for (String screen : MANAGERS) {
            // serve() cleared the current playlist, so expanding has nothing to start from and
            // fails.
            assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(screen, expand(screen)));
            // The error broadcast carries no playlist id, since there is no playlist.
            assertFalse(shadowOf(app).getBroadcastIntents().get(0).hasExtra(EXTRA + "PLAYLIST_ID"));
            // An empty filename fails a load, and even with a playlist present it fails a save.
            assertEquals(Arrays.asList("ERROR ERROR_LOADING"), run(screen, job(screen, "LOAD", "")));
            call(screen, "setCurrentPlaylist", saved("Saved Tone"));
            assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(screen, job(screen, "SAVE", "")));
            assertEquals(PlaylistStatus.ERROR_SAVING, status(screen));
        }
    }

    @Test
    public void loaderTakesAPlaylistUpToItsMaximumAge() throws Exception {
        // One hour in milliseconds. The checks below place the default maximum age after 23 hours
        // and before 25.
        long hour = 3600000L;
        for (String screen : MANAGERS) {
            call(screen, "setCurrentPlaylist", saved("Saved Tone"));
            run(screen, job(screen, "SAVE", "t.json"));
            savedAt("t.json", System.currentTimeMillis() - 23 * hour);
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(screen, job(screen, "LOAD", "t.json")));
            savedAt("t.json", System.currentTimeMillis() - 25 * hour);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(screen, job(screen, "LOAD", "t.json")));
            // A maximum age of 0 lets the same 25-hour-old file load, so zero turns the age limit
            // off.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                    run(screen, job(screen, "LOAD", "t.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            // A saved time one hour in the future also counts as STALE, not as fresh.
            savedAt("t.json", System.currentTimeMillis() + hour);
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(screen, job(screen, "LOAD", "t.json")));
            assertTrue(new File(app.getFilesDir(), "t.json").delete());
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(screen, job(screen, "LOAD", "t.json")));
            // A file that is present but unreadable gives ERROR_LOADING rather than NOT_FOUND and
            // leaves that status behind.
            Files.write(new File(app.getFilesDir(), "t.json").toPath(), "not json".getBytes(StandardCharsets.UTF_8));
            assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(screen, job(screen, "LOAD", "t.json")));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(screen));
        }
    }

    private static MenuItem refreshItem(Activity activity) {
        // Gives null when the screen's options menu has no refresh item, as Audio283842's does
        // not.
        return shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
    }

    private void saveForAudio283845(String title) throws Exception {
        Audio283845_PlaylistManager.setCurrentPlaylist(saved(title));
        // Writes the file that Audio283845's screen loads when it starts, then clears the
        // broadcasts so only the screen's own ones are seen.
        run("Audio283845", job("Audio283845", "SAVE", "Audio283845_playlist.json"));
        shadowOf(app).clearBroadcastIntents();
    }

    @Test
    public void audio283845OpensItsSavedPlaylist() throws Exception {
        saveForAudio283845("Saved Tone");
        Activity activity = host.start("Audio283845").get();
        // On start the screen loads the saved playlist and then saves it again.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts("Audio283845"));
        // Rows show "title | description", and the saved track's description is "Kept".
        assertEquals(Arrays.asList("Saved Tone | Kept"), Host.rows(activity));
    }

    @Test
    public void audio283845ExpandsWhenNoSavedPlaylistIsFresh() throws Exception {
        Activity activity = host.start("Audio283845").get();
        // Without the file, the load reports NOT_FOUND, and the screen falls back to expanding its
        // arrays and saving the result.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts("Audio283845"));
        assertEquals(Arrays.asList("Morning Tone | A short tone at 440 Hz.",
                "Local Radio | The live stream of the local stream server.",
                "Remote Tone | The tracks of the local stream server.",
                "Radio Again | The tracks of the local stream server."), Host.rows(activity));
        // By the time the expansion has finished, the refresh item no longer shows a spinner.
        assertNull(refreshItem(activity).getActionView());
    }

    @Test
    public void audio283845RefreshItemExpandsAgainWithItsSpinner() throws Exception {
        saveForAudio283845("Saved Tone");
        Activity activity = host.start("Audio283845").get();
        MenuItem refresh = refreshItem(activity);
        // Selecting refresh puts a visible spinner in place of the item before the job has run.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView().isShown());
        shadowOf(app).clearBroadcastIntents();
        // Only the drain runs the queued expansion, and the spinner goes away once it ends.
        host.drain();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts("Audio283845"));
        assertEquals(4, Host.rows(activity).size());
        assertNull(refresh.getActionView());
    }

    @Test
    public void audio283845SavesOnLeavingAndReloadsOnComingBack() throws Exception {
        saveForAudio283845("Saved Tone");
        ActivityController<Activity> controller = host.start("Audio283845");
        shadowOf(app).clearBroadcastIntents();
        // Pausing and stopping the screen saves its playlist.
        controller.pause().stop();
        host.drain();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), broadcasts("Audio283845"));
        // Replaces the saved file while the screen is stopped, so coming back must load "Other
        // Tone".
        saveForAudio283845("Other Tone");
        controller.restart().resume();
        host.drain();
        // contains is used because coming back may broadcast more than the load alone.
        assertTrue(broadcasts("Audio283845").contains("PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Other Tone | Kept"), Host.rows(controller.get()));
    }

    @Test
    public void audio283842BuildsFromItsArraysWithoutRefreshItem() throws Exception {
        // This screen builds three rows from its arrays without ever starting its manager, so the
        // status stays UNKNOWN and there is no refresh item.
        Activity activity = host.start("Audio283842").get();
        assertEquals(3, Host.rows(activity).size());
        assertFalse(host.services.containsKey(Audio283842_PlaylistManager.class));
        assertEquals(PlaylistStatus.UNKNOWN, Audio283842_PlaylistManager.readStatus(app));
        assertNull(refreshItem(activity));
    }
}
