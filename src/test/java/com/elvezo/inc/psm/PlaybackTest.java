/*
 * Runs each playback scenario once per screen named in screens(), through Host, so both screens
 * are held to the same behaviour with one AudioService. Actions go through views, menus and touch
 * events; host.drain then runs started services and idle moves the simulated clock. The asserts
 * read both the service's state and what the screen shows. Every source lasts 2000 ms, as Host
 * sets it, so idling 2100 ms passes the end of a track. open must run first in each test, except
 * the binding test, which builds its activity itself.
 */
package com.elvezo.inc.psm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** The playback jobs, done as a user does them on each screen, with the real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * "{0}" labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[] {"Audio283842"}, new Object[] {"Audio283845"});
    }

    private final String screen;
    private Host host;
    private Activity activity;
    private AudioService service;

    public PlaybackTest(String screen) {
        this.screen = screen;
    }

    private void open() throws Exception {
        host = new Host();
        service = host.audioService;
        // start drains after setup, so services the screen starts at launch have run before the
        // test acts.
        activity = host.start(screen).get();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int index) {
        // rows is called for its layout side effect; without it the RecyclerView has no child at
        // the index to return.
        Host.rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(View view) throws Exception {
        view.performClick();
        host.drain();
    }

    private void tap(int id) throws Exception {
        tap(activity.findViewById(id));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Whether the row's title is in bold, the mark of the current track. */
    private boolean bold(int index) {
        Typeface face = ((TextView) row(index).findViewById(R.id.title)).getTypeface();
        // A null typeface counts as not bold.
        return (face != null) && (face.getStyle() == Typeface.BOLD);
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    private String stored(String key) {
        // The preference file the screens store their modes in, read to check what was persisted.
        return activity.getSharedPreferences("com.elvezo.inc.psm.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Opens the options menu and picks the item, as the action bar does. */
    private Menu menu(int pick) throws Exception {
        // MenuBuilder builds the menu with no action bar; onPrepareOptionsMenu runs so checked
        // items reflect the stored modes.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // With pick 0 the menu is only built and prepared, for reading its checked items.
        if (pick != 0) {
            activity.onOptionsItemSelected(menu.findItem(pick));
            host.drain();
        }
        return menu;
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() throws Exception {
        open();
        tap(row(1));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // The title line shows the current item's title, and row 1 reads that title and its
        // description joined by " | ".
        assertEquals(text(R.id.track_title), current());
        assertEquals(Host.rows(activity).get(1), current() + " | " + service.getCurrentItem().description);
        assertFalse(shown(R.id.play));
        assertTrue(shown(R.id.pause));
        // The bar's max is the duration in ms; 2000 ms formats as 0:02, and after 1000 ms the
        // current time reads 0:01.
        assertEquals(2000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:02", text(R.id.time_total));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(bold(1) && !bold(0));
    }

    @Test
    public void buttonsAndMenuDriveTheService() throws Exception {
        open();
        tap(R.id.play);
        // Play with no track chosen starts "Morning Tone", the list's first track.
        assertEquals("Morning Tone", current());
        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        tap(R.id.next);
        // Next moves to the title of the second row.
        assertEquals(Host.rows(activity).get(1).split(" \\| ")[0], current());
        tap(R.id.prev);
        assertEquals("Morning Tone", current());
        menu(R.id.stop);
        assertTrue(service.isStopped());
        menu(R.id.goto_current_track);
        // After a stop, going to the current track finds none and shows the no_current_track
        // toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // While the service holds another list, next and previous only move this list's selection.
        Playlist other = new Playlist("other", Playlist.PlaylistSource.AUTOMATIC, Arrays.asList(AudioItem.empty()));
        // The service now holds a one-item list that is not the screen's list.
        service.setPlaylist(other);
        tap(R.id.next);
        // The service keeps the other list and stays stopped; only the bold mark moves between
        // rows.
        assertTrue((service.getPlaylist() == other) && service.isStopped());
        assertTrue(bold(1) && !bold(0));
        tap(R.id.prev);
        assertTrue(bold(0) && !bold(1));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        open();
        tap(row(0));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        long now = SystemClock.uptimeMillis();
        int y = bar.getHeight() / 2;
        // Three quarters of the width inside the padding; with a max of 2000 this tap maps to
        // about 1500 ms.
        int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 3 / 4;
        // A down and an up at the same point and time make a tap at that position.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The tolerance of 20 allows for pixel rounding; 1500 ms shows as 0:01 because partial
        // seconds are dropped.
        assertEquals(1500, service.getPosition(), 20);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleIndicatorTogglesAndReordersTheList() throws Exception {
        open();
        tap(row(1));
        String playing = current();
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Turning shuffle on stores SHUFFLE and puts the playing track in the top row, while it
        // stays current.
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertTrue(Host.rows(activity).get(0).startsWith(playing + " |"));
        assertEquals(playing, current());
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
    }

    @Test
    public void repeatIndicatorCyclesAndMenusFollowTheStoredModes() throws Exception {
        open();
        // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its toast; both
        // arrays are indexed by tap number.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], stored("REPEAT_MODE"));
        }
        // A fourth tap sets ONE_TRACK again. The menu returned by menu() was prepared before the
        // pick, so it still shows single checked while the store already holds ALL_TRACKS.
        tap(R.id.indicator_repeat);
        Menu menu = menu(R.id.repeat_mode_all);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        // A menu built afresh reflects both stored modes.
        menu = menu(0);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void completionFollowsTheRepeatMode() throws Exception {
        open();
        // The last row that Host.rows reads.
        int last = Host.rows(activity).size() - 1;
        String lastTitle = Host.rows(activity).get(last).split(" \\| ")[0];
        tap(row(last));
        // With repeat OFF, the last track ends in a stop and the play button shows again.
        idle(2100);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        // One tap sets ONE_TRACK, so the last track replays when it ends.
        tap(R.id.indicator_repeat);
        tap(row(last));
        idle(2100);
        assertEquals(lastTitle, current());
        assertTrue(service.isPlaying());
        // A second tap sets ALL_TRACKS, so the next completion wraps to the first track and the
        // title line follows.
        tap(R.id.indicator_repeat);
        idle(2100);
        assertEquals("Morning Tone", current());
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
    }

    @Test
    public void currentTimeBlinksOnlyWhilePaused() throws Exception {
        open();
        tap(row(0));
        TextView time = (TextView) activity.findViewById(R.id.time_current);
        // While playing, the time stays visible at every 500 ms step.
        for (int i = 0; i < 3; i++) {
            idle(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        tap(R.id.pause);
        idle(500);
        // Paused, the visibility differs between two reads 500 ms apart, so it is toggling;
        // resuming shows it at once and it stays shown.
        int first = time.getVisibility();
        idle(500);
        assertTrue(first != time.getVisibility());
        tap(R.id.play);
        assertEquals(View.VISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void shareSendsWhatIsPlaying() throws Exception {
        open();
        tap(row(0));
        menu(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is "Listening to " followed by the current title.
        assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Nothing loaded and no current track in the list: the app's name is shared.
        menu(R.id.stop);
        // After the stop nothing is loaded, and clearing the current index leaves no track, so the
        // app's name is shared.
        service.getPlaylist().setCurrentIndex(-1);
        menu(R.id.share);
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to PSM Audio", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aPlayerErrorShowsInTheTitleLine() throws Exception {
        open();
        // Set after open, so only the player made for the tapped row meets the error at 500 ms;
        // the 600 ms idle passes it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tap(row(0));
        idle(600);
        assertEquals(activity.getString(R.string.unable_to_play_track), text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void aStopBeforeTheServiceConnectsReleasesTheBindAndTheNextStartBindsAgain() throws Exception {
        host = new Host();
        Intent intent = host.launcherIntent(screen);
        // Built without setup and not idled, so create and start begin a bind and the stop comes
        // before the connection is delivered.
        ActivityController<? extends Activity> controller = Robolectric
                .buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .create().start().stop();
        // The stop must release the bind even though it never connected, leaving no connection.
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.start();
        // A new start binds again, exactly once.
        assertEquals(1, shadowOf(host.app).getBoundServiceConnections().size());
    }
}
