/*
 * Robolectric tests drive both screens, Audio283842 and Audio283845, through a row's long-press
 * context menu. They check the Share intent and the track info dialog for asset, remote-file and
 * stream rows, and they also run the status-page task on its own. Before each test a fresh
 * loopback HttpServer starts, and the metadata shadow is given tags for the asset and for the
 * remote file. The static page and pageHits fields are shared with the server's handler thread.
 * start seeds the rows, pick clicks a menu entry, info waits out the progress dialog and reads its
 * sections, and ok closes the answer.
 */
package com.elvezo.inc.psm;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Track info and sharing from a row's context menu, on both screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrackMenuTest.ManagedDialogs.class, TrackMenuTest.ManagedDialogs45.class})
public class TrackMenuTest {

    /** Android's managed dialogs on the two screens: Robolectric's prepare a dialog only once and never dismiss one. */
    @Implements(Audio283842.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity this shadow wraps; both methods below call into it.
         */
        @RealObject Activity activity;

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return Reflector.reflector(Real.class, activity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            Reflector.reflector(Real.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);

            @Direct void removeDialog(int id);
        }
    }

    // @Implements names a single class, so the second screen needs its own registration; it
    // inherits both methods unchanged.
    @Implements(Audio283845.class)
    public static class ManagedDialogs45 extends ManagedDialogs {
    }

    // Every test loops over both screens with the same steps and expectations, apart from the
    // cases the expected strings single out.
    static final String[] SCREENS = {"Audio283842", "Audio283845"};
    // Seven comma fields: current 3, online 1, peak 5, max 32, unique 2, bitrate 128, then the
    // name; the parser case shows that the comma inside "Test Radio, Live" stays part of the name.
    static final String GOOD = "<html><body>3,1,5,32,2,128,Test Radio, Live</body></html>";
    // Expected info for asset(): the artist and year come from the tags registered in serve, not
    // the item's own "Art" and "2024"; there is no album because no album tag is registered for
    // the asset.
    static final String TONE = "Morning Tone / Tagged Artist / 2025 / A short tone at 440 Hz.";
    // Volatile because tests write it on the test thread while the server's handler thread reads
    // it.
    static volatile String page;
    // Counts only /7.html requests; a test compares it before and after a lookup.
    static volatile int pageHits;
    static HttpServer server;
    static String base;
    final Host host = new Host();
    // AsyncTask work captured by an overridden executor, so a test decides when the lookups run.
    final List<Runnable> held = new ArrayList<>();

    /** Loopback server: the status page (/7.html; 404 while page is null) and remote files (404 for "missing"). */
    static void startServer() throws Exception {
        // Port 0 takes any free port on loopback; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean status = exchange.getRequestURI().getPath().equals("/7.html");
            pageHits += status ? 1 : 0;
            // A status request fails while page is null, and any other path fails only if it
            // contains "missing".
            boolean found = status ? page != null : !exchange.getRequestURI().getPath().contains("missing");
            byte[] body = (!found ? "Not found" : status ? page : "RIFF remote tone").getBytes("UTF-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Reset to GOOD on every start, so a page changed by one test never leaks into the next.
        page = GOOD;
    }

    @Before
    public void serve() throws Exception {
        startServer();
        // The tags the metadata reader finds in the asset track and in the remote file.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Opening the same asset yields the start offset that the key for the app's own descriptor
        // is built from.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("audio/track1.wav")) {
            ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), METADATA_KEY_ARTIST, "Tagged Artist");
            ShadowMediaMetadataRetriever.addMetadata("asset@" + fd.getStartOffset(), METADATA_KEY_YEAR, "2025");
        }
        // Only an album is registered here, so the remote row shows title, album and description;
        // this needs base, which startServer sets.
        ShadowMediaMetadataRetriever.addMetadata(base + "/remote.wav", METADATA_KEY_ALBUM, "Far Album");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static AudioItem item(String title, String uri, AudioItem.TrackType type) {
        // The description is always the title plus " notes.", e.g. "Radio notes." in the stream
        // expectations.
        return new AudioItem(title, title + " notes.", uri, type);
    }

    static AudioItem asset() {
        // The item's own artist and year feed the Share text, while Track info shows the tagged
        // values instead.
        AudioItem item = new AudioItem("Morning Tone", "A short tone at 440 Hz.", "track1.wav", AudioItem.TrackType.AUDIO);
        item.artist = "Art";
        item.year = "2024";
        return item;
    }

    static AudioItem remote(String name) {
        return item(name, base + "/" + name + ".wav", AudioItem.TrackType.AUDIO);
    }

    /** Starts the screen with these rows: Audio283845's manager loads them saved, Audio283842 adopts its service's list. */
    static ActivityController<Activity> start(Host host, String screen, AudioItem... items) throws Exception {
        // For "Audio283842" this gives "Audio283842/playlist_764750_633959_283842", because
        // substring(5) drops the first five characters.
        Playlist list = new Playlist(screen + "/playlist_764750_633959_" + screen.substring(5),
                Playlist.PlaylistSource.AUTOMATIC, Arrays.asList(items));
        if (screen.equals("Audio283845")) {
            new Playlist.PlaylistLoader(list).save(host.app, "Audio283845_playlist.json");
        }
        else {
            host.audioService.setPlaylist(list);
        }
        return host.start(screen);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    static void pickOnly(Activity activity, int row, String label) {
        // The list has no row children until it is measured and laid out, and without them
        // getChildAt would return null.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(row).performLongClick();
        idle();
        // The context menu is the latest framework AlertDialog; its entries are matched by their
        // toString text.
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Every entry with that label is clicked; an unknown label clicks nothing and fails
        // silently.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(label)) {
                menu.performItemClick(null, i, 0);
            }
        }
    }

    static void pick(Activity activity, int row, String label) {
        // pick adds an idle so the click's posted work runs; pickOnly leaves it pending for tests
        // that must recreate first.
        pickOnly(activity, row, label);
        idle();
    }

    /** Waits for the lookup; the visible sections of the track info dialog ("" when none shows). */
    static String info() throws Exception {
        Dialog dialog;
        // Polls up to 500 times with a 10 ms sleep, about 5 seconds, idling the main looper each
        // time so the finished lookup can post its result.
        for (int i = 0; i < 500; i++, Thread.sleep(10)) {
            idle();
            dialog = ShadowDialog.getLatestDialog();
            if (!(dialog instanceof ProgressDialog && dialog.isShowing())) {
                break;
            }
        }
        // A dismissed dialog, or one with none of these views visible, gives "".
        dialog = ShadowDialog.getLatestDialog();
        String text = "";
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text,
                R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (dialog.isShowing() && view != null && view.getVisibility() == View.VISIBLE) {
                text += (text.isEmpty() ? "" : " / ") + view.getText();
            }
        }
        // A section spanning several lines, such as "Radio||Test Radio, Live", becomes a single
        // line of the expected string.
        return text.replace(System.lineSeparator(), "|");
    }

    // The info answer is a support-library AlertDialog, unlike the framework one that holds the
    // menu, so the cast differs from pickOnly's.
    static void ok() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle();
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        for (String screen : SCREENS) {
            AudioItem track = asset();
            track.album = "Album";
            Activity activity = start(host, screen, track).get();
            pick(activity, 0, "Share");
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            // The text is built from the item's own fields: title, then artist, album and year in
            // parentheses.
            assertEquals("Listening to Morning Tone (Art, Album, 2024)", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void assetAndRemoteFileInfoAndCancel() throws Exception {
        for (String screen : SCREENS) {
            Activity activity = start(host, screen, asset(), remote("remote")).get();
            pick(activity, 0, "Track info");
            assertEquals(screen, TONE, info());
            ok();
            pick(activity, 1, "Track info");
            assertEquals(screen, "remote / Far Album / remote notes.", info());
            ok();

            // From here the lookup is queued in held rather than run, so its progress dialog can
            // be cancelled before it finishes.
            ShadowPausedAsyncTask.overrideExecutor(held::add);
            pick(activity, 0, "Track info");
            ShadowDialog.getLatestDialog().cancel();
            held.forEach(Runnable::run);
            held.clear();
            // Even after the cancelled lookup has run, no info dialog shows.
            assertEquals(screen, "", info());
            // Puts the normal AsyncTask executor back for the next screen.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void streamInfoReadsTheStatusPageUntilItFails() throws Exception {
        for (String screen : SCREENS) {
            page = GOOD;
            // Each screen gets its own stream address, base plus the screen name.
            Activity activity = start(host, screen, item("Radio", base + "/" + screen, AudioItem.TrackType.STREAM)).get();
            pick(activity, 0, "Track info");
            assertEquals(screen, "Radio||Test Radio, Live / Status: online|Listeners: 3 (2 unique)|Peak listeners: 5"
                    + "|Maximum listeners: 32|Bitrate: 128 kbps / Radio notes.", info());
            ok();
            // A body without the seven comma fields fails to parse, and the dialog falls back to
            // title and description.
            page = "<html><body>Not a status page</body></html>";
            pick(activity, 0, "Track info");
            assertEquals(screen, "Radio / Radio notes.", info());
            ok();
            // After the failure that stream's page is not asked for again.
            page = GOOD;
            int hits = pageHits;
            pick(activity, 0, "Track info");
            assertEquals(screen, "Radio / Radio notes.", info());
            assertEquals(hits, pageHits);
        }
    }

    @Test
    public void assetThatCannotBeOpenedAndNoItem() throws Exception {
        for (String screen : SCREENS) {
            // "lost.wav" cannot be opened as an asset, yet the dialog still shows title and
            // description.
            ActivityController<Activity> controller = start(host, screen, item("Lost", "lost.wav", AudioItem.TrackType.AUDIO));
            pick(controller.get(), 0, "Track info");
            assertEquals(screen, "Lost / Lost notes.", info());
            ok();
            // Recreated before the answer shows: the restored progress dialog has no item left.
            ShadowToast.reset();
            pickOnly(controller.get(), 0, "Track info");
            controller.recreate();
            idle();
            assertEquals(screen, "Unable to get track info.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void recreatingBringsEitherDialogBack() throws Exception {
        // Holds every lookup for the whole test, so each recreation happens while its lookup is
        // still pending.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        for (String screen : SCREENS) {
            ActivityController<Activity> controller = start(host, screen, asset(), remote("remote"));
            for (int row = 0; row < 2; row++) {
                pick(controller.get(), row, "Track info");
                controller.recreate();
                host.drain();
                // Runs a snapshot, so a task added to held during the run does not break the
                // iteration.
                new ArrayList<>(held).forEach(Runnable::run);
                held.clear();
                // Audio283845's list comes after its dialogs are restored: the asset falls back to title and description.
                String expected = row == 1 ? "remote / Far Album / remote notes."
                        : screen.equals("Audio283842") ? TONE : "Morning Tone / A short tone at 440 Hz.";
                assertEquals(screen, expected, info());
                // A second recreation, with the answer already showing, must bring back the same
                // sections.
                controller.recreate();
                host.drain();
                assertEquals(screen, expected, info());
                ok();
            }
        }
    }

    @Test
    public void statusPageParserAndErrorCodes() throws Exception {
        // Bound and then closed at once, so connecting to it fails and gives error -1.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // Columns: page body, server address, expected result; one field too few ("Six" as the
        // sixth) or a non-number in a numeric field gives -3, and a 404 or a refused connection
        // gives -1.
        String[][] cases = {
                {GOOD, base, "3,1,5,32,2,128,Test Radio, Live"},
                {"<BODY>\n0,0,7,100,0,64,\n</BODY>", base, "0,0,7,100,0,64,"},
                {"<body>3,1,5,32,2,Six</body>", base, "error -3"},
                {"<body>3,1,five,32,2,128,Radio</body>", base, "error -3"},
                {null, base, "error -1"},
                {GOOD, "http://127.0.0.1:" + closedPort, "error -1"},
        };
        for (String[] c : cases) {
            page = c[0];
            String uri = c[1] + "/stream";
            List<String> results = new ArrayList<>();
            RemoteTrackTask task = new RemoteTrackTask(new RemoteTrackTask.TrackLoadCallback() {
                public void onTrackLoaded(ShoutcastInfo i) {
                    // Compared by identity with ShoutcastInfo.empty(), so "empty" is recorded only
                    // for that shared instance.
                    results.add(i == ShoutcastInfo.empty() ? "empty" : i.currentListeners + "," + i.online + ","
                            + i.peakListeners + "," + i.maxListeners + "," + i.uniqueListeners + "," + i.bitrate + "," + i.getName());
                }

                public void onTrackError(String errorUri, int code) {
                    // The URI is appended only when it differs from the one requested.
                    results.add("error " + code + (errorUri.equals(uri) ? "" : errorUri));
                }
            });
            // Both halves are called directly on the test thread, with no executor and no looper
            // involved.
            task.onPostExecute(task.doInBackground(uri));
            // An error is expected to come with a following onTrackLoaded(empty), so error cases
            // expect two results.
            assertEquals(c[0], c[2].startsWith("error") ? Arrays.asList(c[2], "empty") : Arrays.asList(c[2]), results);
        }
    }
}
