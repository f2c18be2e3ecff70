/*
 * The service holds one Playlist and at most one MediaPlayer. play releases the old player, builds
 * a new one and calls prepareAsync, and onPrepared starts it. onCompletion asks the playlist to
 * advance and plays the next track or stops. Every state change goes through setState, which
 * mirrors the state into the playlist, schedules the once-a-second position broadcast only while
 * playing, and broadcasts STATE_CHANGED. stop and fail both release the player, and only stop ends
 * the service.
 */
package com.elvezo.inc.psm;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer. Screens bind to it for the playlist
 * and the player's state, and send it the play, pause, stop, next and previous actions with
 * startService. Every change is broadcast, so the screens and InterstitialHelperBase follow it.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    private static final String ACTION_PLAY = "com.elvezo.inc.psm.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.elvezo.inc.psm.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.elvezo.inc.psm.audio.action.STOP";
    private static final String ACTION_NEXT = "com.elvezo.inc.psm.audio.action.NEXT";
    private static final String ACTION_PREV = "com.elvezo.inc.psm.audio.action.PREV";

    private static final String EXTRA_TRACK_INDEX = "com.elvezo.inc.psm.extra.TRACK_INDEX";
    /**
     * May come with any action; onStartCommand keeps the last value received and echoes it in
     * every STATE_CHANGED broadcast.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.elvezo.inc.psm.extra.PLAYER_TYPE";

    /**
     * Position broadcasts are sent once a second while playing.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /**
     * The track that autoplay plays when a playlist is set, and that PLAY plays when it names none.
     */
    public int startIndex = 0;
    private boolean autoplay = false;

    private Playlist playlist;
    /**
     * Only one player exists at a time, because play releases the old one before creating the
     * next.
     */
    private MediaPlayer player;
    /**
     * The item last handed to the player; null until a track has been played.
     */
    private AudioItem currentItem;
    /**
     * True from onPrepared until the player is released.
     */
    private boolean loaded;
    private PlaybackState playbackState = PlaybackState.Stopped;
    private int playerType = 0;
    /**
     * Bound to the main looper, so position ticks always run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself after each broadcast. setState and onDestroy remove it, so it runs only while
     * the state is Playing.
     */
    private final Runnable positionRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("com.elvezo.inc.psm.broadcast.POSITION_CHANGED");
            intent.putExtra("com.elvezo.inc.psm.extra.SEEK_POSITION", getPosition());
            sendBroadcast(intent);
            handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
        }
    };


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this service in a new ServiceBinder.
        return new ServiceBinder<>(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from restarting this service with a null intent.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // An action the service does not know only updates playerType.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // PLAY without a TRACK_INDEX extra plays startIndex.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Whatever index advance leaves current is played; if that is the same paused
                // track, play resumes it instead of loading it again.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // previous moves the current index first; play then loads that entry from its
                // start, unless it is the paused current track.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        // START only brings the service up.
        return START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        // Ticks are removed first, so no position broadcast is sent after the service is
        // destroyed.
        handler.removeCallbacks(positionRunnable);
        releasePlayer();
        super.onDestroy();
    }


    /**
     * The action strings are private, so other code gets them only through these getters.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }


    public String getPauseAction() {
        return ACTION_PAUSE;
    }


    public String getStopAction() {
        return ACTION_STOP;
    }


    public String getNextAction() {
        return ACTION_NEXT;
    }


    public String getPrevAction() {
        return ACTION_PREV;
    }


    public Playlist getPlaylist() {
        return playlist;
    }


    /**
     * Takes the playlist without touching the player, so a track that is playing goes on. With
     * autoplay on, startIndex is played.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoplay) {
            play(startIndex);
        }
    }


    /**
     * Affects only later setPlaylist calls; the current track is not touched.
     */
    public void setAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }


    public PlaybackState getPlaybackState() {
        return playbackState;
    }


    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }


    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }


    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }


    /**
     * True when the player has a prepared track, playing or paused.
     */
    public boolean isLoaded() {
        return loaded;
    }


    /**
     * True when the current track comes over the network rather than from the assets.
     */
    public boolean isStreaming() {
        return (currentItem != null) && !currentItem.isAsset();
    }


    public AudioItem getCurrentItem() {
        return currentItem;
    }


    /**
     * The now playing text: the current track's title, empty when there is none.
     */
    public String getTitle() {
        return (currentItem != null) ? currentItem.title : "";
    }


    /**
     * Duration in milliseconds, -1 when no track is loaded or the track has none.
     */
    public int getDuration() {
        return loaded ? player.getDuration() : -1;
    }


    /**
     * Position in milliseconds, -1 when no track is loaded.
     */
    public int getPosition() {
        return loaded ? player.getCurrentPosition() : -1;
    }


    public void seek(int position) {
        // Ignored until onPrepared has set loaded.
        if (loaded) {
            player.seekTo(position);
        }
    }


    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist the defaults are OFF here and SEQUENTIAL for shuffle, and setRepeatMode
        // is dropped.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }


    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }


    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }


    /**
     * Plays the playlist's track at index. A pause on that same track resumes; anything else loads
     * the track from its start. An index outside the playlist does nothing.
     */
    private void play(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        // The current index moves even when the same track only resumes, so the playlist's
        // position always follows the last PLAY.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // Example: pausing index 2 during playback and then sending PLAY for index 2 finds loaded,
        // Paused and the same uri, so playback continues from the paused position. A pause made
        // while still preparing leaves loaded false until onPrepared, so a PLAY before then loads
        // the track again.
        if (loaded && (playbackState == PlaybackState.Paused) && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }

        // The old player is released and loaded is cleared before currentItem changes, so the
        // getters never pair the new item with the old player.
        releasePlayer();
        currentItem = item;
        // Both broadcasts go out before preparation starts, so screens show the new title even if
        // loading then fails.
        sendBroadcast(new Intent("com.elvezo.inc.psm.broadcast.TRACK_CHANGED"));
        Intent textIntent = new Intent("com.elvezo.inc.psm.broadcast.NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra("com.elvezo.inc.psm.extra.NOW_PLAYING_TEXT", getTitle());
        sendBroadcast(textIntent);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets sit in the playlist's folder; an empty folder means the assets root.
                String filename = item.uri;
                // Example: folder music and uri a.mp3 open music/a.mp3, while a null or empty
                // folder opens a.mp3 from the assets root.
                if ((playlist.folder != null) && (playlist.folder.length() > 0)) {
                    filename = playlist.folder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, because onPrepared starts the player only from
            // Preparing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        }
        catch (IOException e) {
            e.printStackTrace();
            // An asset that cannot be opened, or a data source that throws IOException, ends here:
            // the player is released, the state becomes Stopped, and the ERROR broadcast goes out.
            fail();
        }
    }


    /**
     * Pausing while the track is still preparing keeps it paused once it is prepared.
     */
    private void pause() {
        // In Paused or Stopped nothing changes and no broadcast is sent.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
        else if (playbackState == PlaybackState.Preparing) {
            // The player is left preparing; onPrepared then sets loaded but does not start
            // playback.
            setState(PlaybackState.Paused);
        }
    }


    private void stop() {
        releasePlayer();
        // stopSelf ends the service once no client is still bound, and onDestroy then finds the
        // player already null.
        setState(PlaybackState.Stopped);
        stopSelf();
    }


    private void releasePlayer() {
        // loaded is cleared first, so getDuration, getPosition and seek stop using the player.
        // currentItem is kept, so getTitle and isStreaming still report the last track after a
        // stop.
        loaded = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }


    /**
     * Stops, then reports the error; in that order the screens keep the message shown.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent("com.elvezo.inc.psm.broadcast.ERROR");
        intent.putExtra("com.elvezo.inc.psm.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        sendBroadcast(intent);
    }


    private void setState(PlaybackState state) {
        playbackState = state;
        // The playlist gets a copy of the state, so code that holds the playlist can read it
        // without the service.
        if (playlist != null) {
            playlist.playbackState = state;
        }

        // Removing the tick first means at most one is ever pending. Entering Playing schedules
        // the first tick a second later, and every other state leaves none.
        handler.removeCallbacks(positionRunnable);
        if (state == PlaybackState.Playing) {
            handler.postDelayed(positionRunnable, POSITION_INTERVAL_MILLIS);
        }

        Intent intent = new Intent("com.elvezo.inc.psm.broadcast.STATE_CHANGED");
        intent.putExtra("com.elvezo.inc.psm.extra.STATE", state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // The extra may be null, as currentItem is before the first play.
        intent.putExtra("com.elvezo.inc.psm.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }


    @Override
    public void onPrepared(MediaPlayer mp) {
        loaded = true;
        // If a pause arrived during preparation the state is Paused, so the track stays loaded but
        // silent until a PLAY resumes it.
        if (playbackState == PlaybackState.Preparing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }


    /**
     * Moves on by the playlist's repeat mode: ONE_TRACK plays the track again, ALL_TRACKS wraps
     * from the last track to the first, OFF stops after the last.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With no playlist, or when advance returns false, the service stops, which also ends it
        // through stopSelf.
        if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Handled here, so the player does not call onCompletion as well.
        fail();
        return true;
    }
}
