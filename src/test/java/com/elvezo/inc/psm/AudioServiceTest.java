/*
 * Drives AudioService directly through onStartCommand intents and reads back its state getters and
 * the broadcasts it sent, with Robolectric's MediaPlayer giving every source a two-second length.
 * All tests share one three-track playlist built in setUp. send and play deliver an action with a
 * track index, then idle the main looper so player callbacks and broadcasts have landed before the
 * asserts. Timed cases move the simulated clock with idle: 2100 ms is past the end of any track,
 * and positions read after a pause show whether the clock counted while paused.
 */
package com.elvezo.inc.psm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService's rules: its states, the next track by repeat mode, shuffle, seek and errors. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The application whose shadow records every broadcast sent during the test, which sent reads
     * back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo(2000, 0) gives each data source a 2000 ms duration and no preparation delay;
        // it is set before the service is built so every player the service makes uses it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        // Kept in a field so the shuffle test can change its modes and order directly while the
        // service plays from it.
        playlist = tracks("track1.wav", "track2.wav", "track3.wav");
        service.setPlaylist(playlist);
    }

    private static Playlist tracks(String... files) {
        List<AudioItem> items = new ArrayList<>();
        for (String file : files) {
            // Uri and title are both the file name, so current() and the now-playing text both
            // show it, for example "track2.wav" for index 1.
            items.add(new AudioItem(file, "", file, AudioItem.TrackType.AUDIO));
        }
        return new Playlist("test", Playlist.PlaylistSource.AUTOMATIC, items);
    }

    private void send(String action, int index) {
        // The extra key must match the one the service reads; actions that take no index are sent
        // 0. Idling the main looper afterwards runs the posted prepare and state callbacks before
        // send returns.
        service.onStartCommand(new Intent(action).putExtra("com.elvezo.inc.psm.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index) {
        send(service.getPlayAction(), index);
    }

    private void idle(long millis) {
        // idleFor moves the simulated clock, so the shadow player's position and its scheduled
        // completion or error move with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The extra of each broadcast of the action, in the order sent. */
    private List<String> sent(String action, String extra) {
        // Action and extra are given without their shared prefixes: sent("STATE_CHANGED", "STATE")
        // matches com.elvezo.inc.psm.broadcast.STATE_CHANGED and reads
        // com.elvezo.inc.psm.extra.STATE, keeping the broadcast order.
        List<String> values = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.elvezo.inc.psm.broadcast." + action).equals(intent.getAction())) {
                values.add(intent.getStringExtra("com.elvezo.inc.psm.extra." + extra));
            }
        }
        return values;
    }

    private String current() {
        return service.getCurrentItem().uri;
    }

    @Test
    public void actionsMoveThroughTheStatesAndBroadcastThem() {
        play(1);
        assertEquals(Arrays.asList("track2.wav"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(service.isPlaying() && service.isLoaded());
        assertEquals(2000, service.getDuration());
        // 700 ms are played before the pause; the next 700 ms pass while paused and must not
        // count, so after resuming the position is about 700, within 50, and not 1400.
        idle(700);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        idle(700);
        // Play on the paused track resumes it where it was.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals(700, service.getPosition(), 50);
        send(service.getStopAction(), 0);
        assertTrue(service.isStopped() && !service.isLoaded());
        // Once stopped and unloaded the position reads -1, not the last played offset.
        assertEquals(-1, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), sent("STATE_CHANGED", "STATE"));
        // A pause while the track is preparing holds it once it is prepared.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.elvezo.inc.psm.extra.TRACK_INDEX", 0), 0, 1);
        // The play above is not idled, so this pause arrives before the player reports prepared;
        // the service must keep the request and end paused with the track loaded.
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused() && service.isLoaded());
    }

    @Test
    public void nextTrackFollowsTheRepeatModeAtTheListsEnds() {
        play(2);
        // With repeat OFF, the end of the last track stops playback but leaves track3.wav current.
        idle(2100);
        assertTrue(service.isStopped());
        assertEquals("track3.wav", current());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track when it completes, so it is still playing track3.wav
        // after 2100 ms.
        play(2);
        idle(2100);
        assertTrue(service.isPlaying());
        assertEquals("track3.wav", current());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // The mode set mid-track applies at the next completion: track3.wav ends and ALL_TRACKS
        // wraps to track1.wav.
        idle(2100);
        assertEquals("track1.wav", current());
        // The buttons go round whatever the mode.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat OFF, previous from track1.wav wraps to track3.wav and next from there wraps
        // back to track1.wav, and the track plays.
        send(service.getPrevAction(), 0);
        assertEquals("track3.wav", current());
        send(service.getNextAction(), 0);
        assertEquals("track1.wav", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEachOtherOnce() {
        play(1);
        AudioItem playing = service.getCurrentItem();
        // As the screens do: the mode is set and the list shuffled while the track plays on.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle must keep the playing item current, the same object both in the playlist and
        // in the service, as assertSame checks.
        playlist.shuffle();
        assertSame(playing, playlist.getCurrentItem());
        assertSame(playing, service.getCurrentItem());
        List<String> order = Arrays.asList("track1.wav", "track2.wav", "track3.wav");
        List<String> heard = new ArrayList<>(Arrays.asList(current()));
        // Two nexts from the current track in a three-track list; sorted, the heard list must
        // equal all three names, so no track came twice before each had played.
        for (int i = 0; i < 2; i++) {
            send(service.getNextAction(), 0);
            heard.add(current());
        }
        heard.sort(null);
        assertEquals(order, heard);
        // Back to the list's order, going on from the current track.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        String before = current();
        send(service.getNextAction(), 0);
        // Next now follows list order with wrap-around: if before is track3.wav, at index 2, then
        // (2 + 1) % 3 = 0 gives track1.wav.
        assertEquals(order.get((order.indexOf(before) + 1) % 3), current());
    }

    @Test
    public void seekMovesThePlayerOnceATrackIsLoaded() {
        // Not while the track is still preparing.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        // The play above is not idled, so the player is still preparing; this seek must not stick,
        // and the position reads 0 once prepared.
        service.seek(500);
        idle(0);
        assertEquals(0, service.getPosition());
        // Once loaded, a seek to 1500 moves the player; 600 ms more passes 2000, so the track
        // completes and track2.wav becomes current.
        service.seek(1500);
        idle(0);
        assertEquals(1500, service.getPosition());
        idle(600);
        assertEquals("track2.wav", current());
    }

    @Test
    public void anUnplayableSourceStopsWithAnError() {
        // The first entry must fail at once: stopped, unloaded, and one ERROR broadcast whose
        // message is the unable_to_play_track string.
        service.setPlaylist(tracks("missing.wav", "track2.wav"));
        play(0);
        assertTrue(service.isStopped() && !service.isLoaded());
        assertEquals(Arrays.asList(app.getString(R.string.unable_to_play_track)), sent("ERROR", "ERROR_MESSAGE"));
        // A player error mid-track stops there too, without moving on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(2000, 0);
            // Every source now gets an error scheduled 500 ms into playback.
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        // The three-track list is set again so the next data source is taken through the new
        // provider.
        service.setPlaylist(playlist);
        play(0);
        idle(2100);
        assertTrue(service.isStopped());
        // Although 2100 ms passed, the track stays track1.wav: the error stops playback without
        // moving on. The count of 2 includes the first error broadcast.
        assertEquals("track1.wav", current());
        assertEquals(2, sent("ERROR", "ERROR_MESSAGE").size());
    }
}
