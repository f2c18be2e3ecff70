/*
 * Shows one playlist of audio tracks in a RecyclerView and drives playback by binding to
 * AudioService, sending it intents and reacting to its state, position and error broadcasts. The
 * playlist is built straight from resource arrays or, when expandable, is loaded, expanded and
 * saved through Audio283842_PlaylistManager; that result arrives in PlaylistManagerReceiver and
 * reaches the service through syncServicePlaylist. The service binding and the three receivers are
 * set up in onStart and released in onStop. Shuffle and repeat modes persist in shared
 * preferences. Row context menus start ringtone, track info and cache actions, and
 * pendingRequestCode and pendingPosition carry a permission request across its callbacks.
 */
package com.elvezo.inc.psm;

import android.Manifest.permission;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that displays and plays audio items in a playlist.
 */
public class Audio283842 extends AndromoActivity
        implements
           View.OnClickListener,
           PlaylistAdapter.OnTrackClickListener,
           PlaylistAdapter.OnTrackMenuListener {

    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * it in or starts the metadata fetch every time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each value serves both as the runtime permission request code and as the action kept in
     * pendingRequestCode. saveTrackWithPermission and onRequestPermissionsResult map 1, 2 and 3 to
     * the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_CODE_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND_PERMISSION = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult checks for it, and it
     * must stay apart from 1 to 3 because those share the same pendingRequestCode flow.
     */
    private static final int REQUEST_CODE_CHANGE_SYSTEM_SETTINGS = 50;

    /**
     * Context menu group ids. onCreateTrackMenu uses the track index as each entry's item id, so
     * onContextItemSelected switches on the group to pick the action and reads the position from
     * the item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_ITEM = 11;
    private static final int MENU_GROUP_ADD_TO_CACHE = 12;
    private static final int MENU_GROUP_STOP_CACHING = 13;
    private static final int MENU_GROUP_START = 14;
    private static final int MENU_GROUP_BEGIN = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_PLAYLIST = 18;
    private static final int MENU_GROUP_DELETE_CACHED_FILE = 19;

    /**
     * Set when the playback connection reports the service and cleared in onDestroy. Binding is
     * asynchronous, so nearly every method that uses it checks for null first and does nothing
     * when it is null.
     */
    private AudioService audioService;
    /**
     * Set by cacheServiceConnection. When it is null, the cache menu actions fall back to starting
     * AudioCacheService with an explicit intent.
     */
    private AudioCacheService cacheService;

    private static boolean sAutoStart = true;

    /**
     * -1 until onCreate reads it from AppInfo. It is used to fetch the app name for share text
     * when a track gives no description.
     */
    int appId = -1;

    /**
     * Both hold the ringtone, notification or alarm action and its track index while a permission
     * dialog, permission request or settings screen is open. -1 in either means nothing is
     * pending, and every outcome path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    private CacheBinding cacheSession;
    /**
     * Views are looked up lazily and cached. onStop clears seekBar and titleView so the next
     * lookup finds the current views again, and a null seekBar also ends the one-second progress
     * loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Both keep their initial value until applyThemeColors assigns them. themeColor tints the
     * transport controls and an active shuffle or repeat indicator, and tintColor tints an
     * inactive indicator.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Background color taken from the toolbar swatch and applied to the music controls layout.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTitleText. It is saved in instance state and compared with the
     * no_track string to decide whether a Stopped state or an empty now-playing text clears the
     * title.
     */
    private String statusText;
    /**
     * bindRequested turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, so it never binds twice, and onStop unbinds
     * when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers them, and onStop unregisters them and sets them back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache state reconciliation task. onStop cancels it so it stops touching the list after the
     * activity is hidden.
     */
    private CacheStateTask cacheStateTask;
    private boolean cacheBound;

    /**
     * These flags decide both whether onCreateTrackMenu adds the matching entry and whether
     * onContextItemSelected acts on it.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * Shared by every instance. isParentReachable uses it to test the active theme.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * The inflated content of the track info dialog. It is kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The track info dialog's content. All of it is written to and read back from saved state, so
     * the dialog shows the same text after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose information is being fetched. A non-null value means the "getting track
     * info" dialog is active, and it is saved as a parcelable so the fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and set back to null once the info is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose status page could not be read, compared by isNewStreamUri
     * and kept across configuration changes.
     */
    volatile String lastFailedStreamUri;

    /**
     * True when the track resources describe a playlist that the playlist manager must expand.
     * Such a playlist is then loaded, refreshed and saved through the manager instead of being
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList starts track 0. onCreate resets it to
     * false.
     */
    private boolean autoplayPending;
    /**
     * Set while the instance is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item. It is null before the options menu exists and whenever the refresh
     * action is removed, and startRefreshAnimation uses startProgressPending to defer the
     * animation until the item exists.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * then starts it, and the flag is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show. onPrepareDialog fills the dialog only when it
     * is set, and the OK button or cancelling the dialog clears it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this activity shows. When the service already plays an equivalent playlist,
     * this field is replaced by the service's own instance so both share the current index and
     * state.
     */
    private Playlist playlist;

    /**
     * The visibility the blink runnable applies on its next tick, before it flips the value.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the thread that built the
     * activity. Dialog changes made from task callbacks are posted here.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 when no default display is found.
     */
    private int rotation = -1;


    // Service connections
    //=============================================================================================

    // Service connection for the audio service.
    private ServiceConnection playServiceConnection = new ServiceConnection() {
        // Adopts the bound service, updates the seek bar and buttons, and resumes blinking when
        // playback is paused. It then reconciles playlists: if the service holds a non-empty
        // playlist equal to this one, the activity takes the service's instance; if the service
        // holds none, it is given this activity's playlist. A different non-empty playlist in the
        // service is left alone, so that playlist keeps playing.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateProgressUi();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Taking the service's instance keeps the highlighted row and the playing
                    // track in step, because both then read the same current index.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and autoplay turned off every time the service
                        // is given or shares a playlist here, so binding alone never starts
                        // playback.
                        audioService.startIndex = 0;
                        audioService.setAutoplay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoplay(false);
                }

                // Autoplay waits for the connection because playTrackAt needs audioService.
                // Without it, only the index would change.
                if (autoplayPending) {
                    playTrackAt(0);
                    autoplayPending = false;
                }
            }

            // The indicators are redrawn from the stored modes once the controls and the service
            // both exist.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only serviceBound is cleared. bindRequested stays true, so onStart does not bind again
        // and onStop still calls unbindService.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    // Service connection for the cache service.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once connected, the cache service is pointed at this activity's own cache file, so its
        // entries are kept apart from other players.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("Audio283842_cache.dat");
        }

        // cacheSession is dropped along with the binding, so nothing keeps a session from a
        // service that is gone.
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };


    // Analytics and navigation (overrides)
    //=============================================================================================

    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics category.
        return getString(R.string.Audio283842_activity_title);
    }


    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }


    protected boolean isDetailActivity() {
        return false;
    }


    protected boolean isParentReachable() {
        // Parent navigation is offered only when the theme checker reports the material theme.
        return themeChecker.isTheme(this, "material");
    }


    protected boolean isToolbarEnabled() {
        return true;
    }


    // AndromoActivity methods (overrides)
    //=============================================================================================

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch gave no background color, and the controls keep their current
        // background. The text color goes to applyThemeColors, where -1 means the toolbar theme's
        // text color is used.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }


    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which holds the music_controls stub, the recycler and the ad
        // layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Steps in order: set the title, inflate the controls, wire the buttons, set up the list,
        // restore dialog and internal state, obtain the playlist, then set the volume stream, ads,
        // rotation and colors. The playlist step must come after restoring state, because the
        // restored dialog flags decide the load age.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283842_activity_title);

        // Inflate controls layout; hide the stub if inflation fails.
        ViewStub stub = findViewById(R.id.music_controls);
        // With NO_ID as the inflated id, the inflated root keeps the id declared in the
        // music_controls layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause fields are filled only if empty, because updatePlayPauseButtons fills
        // them lazily the same way.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }


        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler must exist in audio_main. It is used without a null check here and in
        // playTrackAt.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not loaded yet, so the app's name id is read only once.
        if (appId == -1) {
            // appId is read only while it is still -1.
            appId = AppInfo.getAppId(this);
        }

        // Restore the state of the track info dialogs across configuration changes.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Retain states of track info dialog and "getting track info" dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState, including the
            // odd "LastBad7Html" key.
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog was open. gettingTrackInfo then
            // keeps the playlist load from asking for progress below.
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            // Retain dialog content.
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Retain internal state.
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view after recreation.
            if (statusText != null) {
                setTitleText(statusText);
            }

            // The refresh state and the expandable flag are restored so the recreated menu matches
            // what was shown before.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoplayPending = false;

        // Get the list of audio tracks from the playlist manager or the application.
        if (!Audio283842_PlaylistManager.isLoadingOrExpanding(this)) {

            // The playlist manager is not active - get the audio track list ourselves.

            // Check if the playlist can expand.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283842_track_types, R.array.Audio283842_track_files);
            if (playlistExpandable) {

                // Example: when the track info dialog was open before a rotation,
                // showProgressIfLoading is false, so loadPlaylist receives 0 instead of
                // DAY_IN_MILLIS.
                boolean showProgressIfLoading = !showingTrackInfo && !gettingTrackInfo;
                needRefreshAction = true;
                // A saved playlist up to a day old is accepted. 0 is passed instead when no
                // progress should show.
                loadPlaylist(showProgressIfLoading ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable playlist is built right away from the resource arrays, with the
                // stored shuffle and repeat modes and this class's name. refreshList then attaches
                // it to the recycler.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistKey = "Audio283842/playlist_764750_633959_283842";

                Playlist.PlaylistBuilder tracksBuilder = builder.withTracks(this, R.array.Audio283842_track_files, R.array.Audio283842_track_titles, R.array.Audio283842_track_descriptions, R.array.Audio283842_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = loadShuffleMode();
                tracksBuilder.repeatMode = loadRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        }
        else {

            // The playlist manager is active - wait for it to send playlist to the broadcast receiver.

            if (savedInstanceState == null) {
                // Set default playlist expandable state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio283842_track_types, R.array.Audio283842_track_files);
                // These defaults apply only on a fresh start. After recreation, the values
                // restored above are kept while the manager finishes.
                needRefreshAction = playlistExpandable;
            }

            // An expand in progress shows the refresh animation. The menu does not exist yet, so
            // startRefreshAnimation only sets startProgressPending.
            if (Audio283842_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // AdManager is given the activity and the content ad layout.
        AdManager.attach(this, adLayout);

        // The rotation is read once, on creation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyThemeColors to use the toolbar theme's text color, because no swatch color
        // is known yet.
        applyThemeColors(-1);
    }


    @Override
    public void onBackPressed() {
        // Back is handled by the superclass alone.
        super.onBackPressed();
    }


    /**
     * Stores the first fully visible row (0 when none is fully visible), and also the playback
     * state name and current track when a playlist exists. refreshList scrolls back to listIndex.
     * Nothing is written until layoutManager exists.
     */
    private void savePreferences() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes the preferences before returning.
                    editor.commit();
                }
            }
        }
    }


    @Override
    protected void onStart() {
        // Loads the player type, binds to the playback service, registers the three receivers and
        // updates the progress controls. onStop undoes each step.
        super.onStart();

        // Load the preferred player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the playback service.
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before bindService so a second onStart before the connection
            // arrives does not bind again. BIND_AUTO_CREATE creates the service if it is not
            // running.
            bindRequested = true;
            Intent startIntent = new Intent("com.elvezo.inc.psm.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.elvezo.inc.psm.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register a receiver for broadcasts from the audio service.
        if (serviceReceiver == null) {
            // Receives state, now-playing text, position, track change and error broadcasts from
            // the audio service. The null field check means registration happens once per start.
            IntentFilter filter = new IntentFilter("com.elvezo.inc.psm.broadcast.STATE_CHANGED");
            filter.addAction("com.elvezo.inc.psm.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.elvezo.inc.psm.broadcast.POSITION_CHANGED");
            filter.addAction("com.elvezo.inc.psm.broadcast.TRACK_CHANGED");
            filter.addAction("com.elvezo.inc.psm.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        // Create and register a receiver for broadcasts from the set ringtone service.
        if (ringtoneReceiver == null) {
            // Receives the result broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.elvezo.inc.psm.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.elvezo.inc.psm.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Create and register a receiver for broadcasts from the playlist manager.
        if (playlistReceiver == null) {
            // Receives the results of the playlist manager's load, save and expand actions and its
            // errors.
            IntentFilter filter = new IntentFilter("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update progress indicator.
        updateProgressUi();
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react. A manager status of EXPANDED runs the expand again, and
        // SAVED reloads the saved file when it is at most a day old. Any other status leaves the
        // current list.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio283842_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Load the expanded playlist.
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Show the last saved playlist if it's not older than one day.

                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding. expandPlaylist already asks
        // the manager to save after expanding.
        if (playlistExpandable && !Audio283842_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the playlist.
            savePlaylist();
        }

        // cancel(true) may interrupt the background loop, and doInBackground also checks
        // isCancelled before each item.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind still pending, or dropped by onServiceDisconnected, is released as well.
        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind whose connection never arrived, and both flags are
            // reset so the next onStart binds again.
            unbindService(playServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing the cached views makes setTitleText and the receiver look them up again. A null
        // seekBar also stops progressRunnable from rescheduling itself.
        titleView = null;

        seekBar = null;

        // Ends the refresh animation and clears any deferred start.
        stopRefreshAnimation();
    }


    @Override
    protected void onPause() {
        // Saves the list scroll position and current track on every pause, so refreshList can
        // restore the row later.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }


    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the pending item and the service reference.
        // Unbinding happens earlier, in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Everything written here is read back in onCreate under the same keys. The dialog state
        // is written even when no dialog is open, so stale content is restored as null or false.
        super.onSaveInstanceState(outState);

        // Let basic activity preferences persist while showing "get track info" dialog or track info dialog.
        if (pendingTrackItem != null) {
            // Saved only when a fetch is pending. Otherwise onCreate reads null and treats the
            // progress dialog as not shown.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastFailedStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Let track info dialog content persist.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Let internal state persist.
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring is done in onCreate; this override only defers to the superclass.
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Remember that the instance is being retained across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only records the retained state; the retained object is whatever the superclass returns.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    protected void onResume() {
        // No work on resume beyond the superclass.
        super.onResume();
    }


    @Override
    protected void onUserLeaveHint() {
    }



    // Dialogs
    //=============================================================================================

    /**
     * Create a dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused until removeDialog. Content therefore
        // goes into onPrepareDialog, which runs every time the dialog is shown.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate progress dialog shown while metadata loads. Cancelling it stops
                // the task and removes the dialog, so the next request creates a fresh one; with
                // no task running, cancelling does nothing extra.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog. Both OK and
                // cancel clear showingTrackInfo, so the dialog is not marked for re-showing after
                // recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }


    /**
     * Prepare a dialog for use.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the track info dialog, it fills the kept view from the trackInfo fields. For the
        // progress dialog, it starts the fetch that will later call showTrackInfo.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is not marked as showing or its view was never
            // inflated.
            if (showingTrackInfo && trackInfoView != null) {

                // Find and initialize the track info dialog's main elements.
                TextView dialogTitle = trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title falls back to the track_has_no_title string.
                if (dialogTitle != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        dialogTitle.setText(trackInfoTitle);
                    }
                    else {
                        dialogTitle.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView dialogArtist = trackInfoView.findViewById(R.id.artist_text);
                boolean haveArtist = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                if (haveArtist) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogArtist != null) {
                        dialogArtist.setText(trackInfoArtist);
                        dialogArtist.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (dialogArtist != null) {
                        dialogArtist.setVisibility(View.GONE);
                    }
                }

                // Album
                View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView dialogAlbum = trackInfoView.findViewById(R.id.album_text);
                boolean haveAlbum = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                if (haveAlbum) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogAlbum != null) {
                        dialogAlbum.setText(trackInfoAlbum);
                        dialogAlbum.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (dialogAlbum != null) {
                        dialogAlbum.setVisibility(View.GONE);
                    }
                }

                // Year
                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView dialogYear = trackInfoView.findViewById(R.id.year_text);
                boolean haveYear = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                if (haveYear) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogYear != null) {
                        dialogYear.setText(trackInfoYear);
                        dialogYear.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (dialogYear != null) {
                        dialogYear.setVisibility(View.GONE);
                    }
                }

                // Shoutcast info
                View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView dialogShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                boolean haveShoutcastInfo = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                if (haveShoutcastInfo) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogShoutcast != null) {
                        dialogShoutcast.setText(trackInfoShoutcast);
                        dialogShoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (dialogShoutcast != null) {
                        dialogShoutcast.setVisibility(View.GONE);
                    }
                }

                // Description
                View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView dialogDescription = trackInfoView.findViewById(R.id.description_text);
                boolean haveDescription = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                if (haveDescription) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (dialogDescription != null) {
                        dialogDescription.setText(trackInfoDescription);
                        dialogDescription.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // trackInfoScrollY is 0 for fresh info and holds the saved offset after
                        // recreation.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (dialogDescription != null) {
                        dialogDescription.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams read their status page through RemoteTrackTask. Files read metadata
                // from an asset or a remote file.
                if (item.trackType.isLive()) {
                    // A live stream page is fetched again only when its uri differs from
                    // lastFailedStreamUri.
                    // Otherwise the dialog opens with ShoutcastInfo.empty(), which leaves out the
                    // listener statistics.
                    if (isNewStreamUri(item.uri)) {
                        // Load a page from a remote server to get metadata
                        // for a Shoutcast or Icecast stream.
                        pendingTrackItem = item;
                        // The listener gets the activity and the item, and the task is kept in
                        // trackInfoTask so it can be cancelled.
                        AudioTrackLoadListener listener = new AudioTrackLoadListener(this, item);
                        RemoteTrackTask remoteTask = new RemoteTrackTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                    else {
                        // Show track info that was loaded from the previous page.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Extract metadata from a file asset or a remote file.
                    pendingTrackItem = item;
                    // Both metadata tasks report to the same callback type. Only the input
                    // differs: an asset file descriptor or a uri.
                    AudioTrackInfoCallback callback = new AudioTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;

                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // A non-empty playlist folder is prefixed. Example: folder "music" and
                            // uri "a.mp3" open the asset "music/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AudioTrackApplyRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteMetadataTask remoteMetaTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteMetaTask;
                        remoteMetaTask.execute(item.uri);
                    }
                }
            }
            else {
                // No item to get track info for.
                if (handler != null) {
                    handler.post(new AudioTrackErrorRunnable(this));
                }
            }
        }
    }


    /**
     * Returns true if the given uri is not null and differs from the last stream that failed.
     */
    private boolean isNewStreamUri(String uri) {
        // Example: with lastFailedStreamUri "a", the uri "a" gives false and "b" gives true. A
        // null uri gives false.
        if ((uri == null) || uri.equals(lastFailedStreamUri)) {
            return false;
        }
        return true;
    }


    /**
     * Drops the task reference without cancelling the task.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
    }


    /**
     * Drops the pending item, so a later save writes no "GettingTrackInfo" entry.
     */
    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }


    /**
     * Resets the saved scroll so the next info dialog opens at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }


    /**
     * Show information about the specified track.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task and pending item are cleared at once, while the dialog swap is posted to the
        // handler. removeDialog and showDialog therefore run on the handler's thread even when a
        // task callback calls this method.
        trackInfoTask = null;
        pendingTrackItem = null;

        // Remove the progress dialog, then show the track info dialog.
        if (handler != null) {
            handler.post(new Runnable() {
                             public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 String newline = System.getProperty("line.separator");
                                 // A null info or the ShoutcastInfo.empty() instance (compared by
                                 // reference) gives a plain title and no stream section.
                                 if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
                                     trackInfoTitle = item.title;
                                     trackInfoShoutcast = "";
                                 }
                                 else {
                                     // Example: title "Song" and stream name "Radio" give "Song",
                                     // a blank line, then "Radio". An empty stream name leaves the
                                     // title alone.
                                     if (shoutcastInfo.getName().length() > 0) {
                                         trackInfoTitle = item.title + newline + newline + shoutcastInfo.getName();
                                     }
                                     else {
                                         trackInfoTitle = item.title;
                                     }

                                     // Five status lines: online or offline (any non-zero online
                                     // value counts as online), current and unique listeners,
                                     // peak, maximum and bitrate. They are joined with the
                                     // platform line separator, with no trailing separator.
                                     String[] listenerPhrase =
                                             {
                                                     shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline),
                                                     getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners),
                                                     getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners),
                                                     getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners),
                                                     getString(R.string.metadata_bitrate, shoutcastInfo.bitrate),
                                             };

                                     StringBuilder builder = new StringBuilder();
                                     builder.append(listenerPhrase[0]);
                                     for (int i = 1; i < listenerPhrase.length; i++) {
                                         builder.append(newline);
                                         builder.append(listenerPhrase[i]);
                                     }

                                     trackInfoShoutcast = builder.toString();
                                 }

                                 // Artist, album and year are cleared, so onPrepareDialog hides
                                 // those sections. The description comes from the item.
                                 trackInfoArtist = "";
                                 trackInfoAlbum = "";
                                 trackInfoYear = "";
                                 trackInfoDescription = item.description;
                                 trackInfoScrollY = 0;
                                 // The flag must be set before showDialog, because onPrepareDialog
                                 // fills the dialog only when it is true.
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                             }
                         }
            );
        }
    }

    private static String buildEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Stores the action and position, then asks the user to allow system settings changes. Allow
     * opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues from there. Cancel, dismissal or any other button clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:  // "Cancel"
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:  // "Allow"
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.elvezo.inc.psm"));
                        startActivityForResult(intent, REQUEST_CODE_CHANGE_SYSTEM_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(message, buttonListener, cancelListener);
    }


    /**
     * Sets a track only with external storage write permission. If already granted, it applies the
     * action at once and clears the pending pair. If a rationale is due, it first shows a dialog
     * whose Allow button requests the permission. Otherwise it requests it directly. Both requests
     * use the action as the request code, and onRequestPermissionsResult finishes the job.
     */
    private void saveTrackWithPermission(int type, int position) {
        pendingRequestCode = type;
        pendingPosition = position;

        int result = ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:  // "Cancel"
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:  // "Allow"
                                // pendingRequestCode equals the type stored above, so
                                // onRequestPermissionsResult can map it back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio283842.this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(message, buttonListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // We have permission, so set the track now.
            switch (type) {
                case REQUEST_CODE_SET_RINGTONE_PERMISSION:
                    setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION:
                    setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION:
                    setTrackAs(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }


    /**
     * The same listener handles both buttons and tells them apart by the which argument. The
     * cancel listener covers the back key and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.allow, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_CODE_SET_ALARM_SOUND_PERMISSION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }


    /**
     * Handle results returned by activities started for a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen continues to the storage permission step, but
        // only when permission now holds and both pending values are set. Without permission, the
        // pending pair is dropped. The superclass is called for every result.
        switch (requestCode) {
            case REQUEST_CODE_CHANGE_SYSTEM_SETTINGS:
                boolean permissionGranted;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionGranted = Settings.System.canWrite(this);
                }
                else {
                    // Before API 23 there is no runtime check for this permission.
                    permissionGranted = true;
                }

                if (permissionGranted) {
                    if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                        saveTrackWithPermission(pendingRequestCode, pendingPosition);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Set the visibility of the share button.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // The share button is not visible - remove it.
            menu.removeItem(R.id.share);
        }

        // Show the refresh button only when the playlist can be refreshed.
        if (needRefreshAction) {
            // refreshItem is kept so the animation helpers can swap its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();

                int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = loadRepeatMode();

                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                // Both groups play the chosen row through playTrackAt.
                case MENU_GROUP_START:
                    playTrackAt(position);
                    String eventName = buildEventName();
                    String eventCategory = getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_BEGIN:
                    playTrackAt(position);
                    eventName = buildEventName();
                    eventCategory = getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when this playlist is the service's and the position is
                // its current track. Otherwise the item is ignored.
                case MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Rewinds a track. For the track currently playing from this playlist, the service
                // seeks to 0 and the cached progress is set to 0. For any other track, only the
                // cached progress is reset, and only when the cache service is bound. The list is
                // redrawn only when something changed.
                case MENU_GROUP_PLAYLIST: {
                    if (audioService != null) {
                        boolean refreshView = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.startIndex = 0;
                                audioService.setAutoplay(false);
                                audioService.seek(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                }
                                refreshView = true;
                            }
                            else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    refreshView = true;
                                }
                            }
                        }

                        if (refreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Shares the selected row's now-playing text as plain text. A missing playlist or
                // item shows an error toast and sends nothing.
                case MENU_GROUP_SHARE: {
                    if (shareMenuEnabled) {
                        String nowPlayingText = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                nowPlayingText = buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                // The ringtone, notification and alarm actions first need permission to change
                // system settings, then storage permission. Each step keeps the action and
                // position in the pending pair.
                case MENU_GROUP_RINGTONE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE_PERMISSION, position);
                        }
                    }
                }
                break;
                case MENU_GROUP_NOTIFICATION: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND_PERMISSION, position);
                        }
                    }
                }
                break;
                case MENU_GROUP_ALARM: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveTrackWithPermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, position);
                        }
                        else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND_PERMISSION, position);
                        }
                    }
                }
                break;
                // Marks the item and opens the progress dialog; onPrepareDialog then starts the
                // fetch.
                case MENU_GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            pendingTrackItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                // Caches a cacheable, non-live track with autoplay on. When the cache service is
                // not bound, a DOWNLOAD intent carries the uri and the autoplay flag instead.
                case MENU_GROUP_CACHE_ITEM: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.trackType.isLive()) {
                                boolean autoPlay = true;
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, autoPlay);
                                }
                                else {
                                    Intent intent = new Intent("com.elvezo.inc.psm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.elvezo.inc.psm.extra.AUTOPLAY", autoPlay);
                                    startService(intent);
                                }

                                eventName = buildEventName();
                                eventCategory = getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
                // Same as the cache action but with autoplay off, so the track is downloaded only.
                case MENU_GROUP_ADD_TO_CACHE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (selectedItem.isCacheable() && !selectedItem.trackType.isLive()) {
                                boolean autoPlay = false;
                                if (cacheService != null) {
                                    cacheService.download(selectedItem.uri, false, autoPlay);
                                }
                                else {
                                    Intent intent = new Intent("com.elvezo.inc.psm.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.elvezo.inc.psm.extra.AUTOPLAY", autoPlay);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // Stopping a download needs the bound cache service. Without it, the action does
                // nothing.
                case MENU_GROUP_STOP_CACHING: {
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                }
                break;
                // Deletes the cached copy, through the bound service or through a DELETE intent
                // when none is bound.
                case MENU_GROUP_DELETE_CACHED_FILE: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.elvezo.inc.psm.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }


    /**
     * Maps the three RingtoneManager types to their display names, and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }


    /**
     * Check whether the device has telephony.
     *
     * @return True if the device has a phone, or if that can't be determined.
     */
    private boolean hasTelephony() {
        // A missing telephony service counts as a phone, so ringtone options stay on when the
        // phone type cannot be read.
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String text;
        switch (item.getItemId()) {
            case R.id.share:
                // Build the text describing the currently playing or selected track.
                text = "";
                if ((audioService != null) && audioService.isLoaded()) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }

                            text += currentItem.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty text falls back to "listening to" followed by the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                result = true;
                break;
            case R.id.stop: {
                // Stop the audio even if we're paused
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                result = true;

                break;
            }
            case R.id.goto_current_track:
                // Always shows the no-current-track toast and consumes the item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat choices apply only when a playlist exists. Otherwise result stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.refresh: {
                // Saves the scroll position first so the expanded list can restore it, then asks
                // the manager to expand and save.
                savePreferences();
                expandPlaylist();

                String eventName = buildEventName();
                String eventCategory = getActivityTitleForAnalytics();
                result = true;
            }
            break;
            default:
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }



    // Implementation
    //=============================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Declared with an empty onReceive; no registration of it appears here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }


    // A broadcast receiver to handle broadcasts from the audio service.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless this activity's playlist is the service's. The state name
         * extra must name an AudioService.PlaybackState, because valueOf throws for a missing or
         * unknown name.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only handle broadcasts while this activity's playlist is the one being played.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.elvezo.inc.psm.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.elvezo.inc.psm.extra.STATE");
                intent.getIntExtra("com.elvezo.inc.psm.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the track title and the pause button, stops the blink with
                    // the time visible, and resets progress to 0:00.
                    case Preparing:
                        // The audio service is preparing to play the audio uri.
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing refreshes the seek bar, which also restarts the one-second position
                    // polling.
                    case Playing:
                        // The audio service is playing the audio uri, or is streaming from it.

                        updateProgressUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        // The audio service has paused playing the audio uri.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // The audio service has stopped playing or streaming the audio uri.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Stopped clears the title unless it already shows the no_track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.elvezo.inc.psm.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is cached. The position is
                // also formatted for the current-time text.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.elvezo.inc.psm.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.elvezo.inc.psm.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The audio service's now playing text has changed.
                String metadata = intent.getStringExtra("com.elvezo.inc.psm.extra.NOW_PLAYING_TEXT");
                if ((metadata == null) || (metadata.length() == 0)) {
                    metadata = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        String statusText = Audio283842.this.statusText;
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            metadata = "";
                        }
                    }
                }

                setTitleText(metadata);
            }
            else if ("com.elvezo.inc.psm.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.elvezo.inc.psm.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("com.elvezo.inc.psm.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }


    /**
     * Both ringtone service actions are matched, and no work is done for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elvezo.inc.psm.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.elvezo.inc.psm.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Applies the playlist manager's results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, apply the stored modes, sync the service and redraw. NOT_LOADED falls
     * back to an expand, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or plays one equal to the old list, so the new list is handed to it
                // below.
                boolean playlistNeedsUpdate = false;
                if (audioService != null) {
                    if (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                        playlistNeedsUpdate = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio283842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored modes override whatever the loaded playlist carried.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service playlist to match the new playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Make sure the updated playlist persists.
                    savePlaylist();

                    // Hands the service this list again after syncing. audioService is non-null
                    // here, because the flag is only set when it was bound.
                    if (playlistNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateProgressUi();

                    // A paused track makes the current-time text blink.
                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist manager was not able to load a previously saved playlist.
                expandPlaylist();
            }
            else if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, but without saving, because expandPlaylist asked the
                // manager to save after expanding. The refresh animation ends even when no
                // playlist came back.
                boolean playlistNeedsUpdate = false;
                if (audioService != null) {
                    if (((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                        playlistNeedsUpdate = true;
                    }
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio283842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the audio service playlist to match the new playlist.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playlistNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus, because valueOf throws for any
                // other name. Only ERROR_EXPANDING gets a response.
                String status = intent.getStringExtra("com.elvezo.inc.psm.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


    /**
     * Hand the new playlist to the audio service, keeping the current track
     * position when the service is playing an equivalent playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, the new one is handed over directly. If its playlist is
        // equal to this activity's, the index is kept as it is. A service playlist that is not the
        // same as the new one makes the method return without touching the service. Otherwise the
        // service's current track is located in the new playlist and the service's playback state
        // is copied onto it.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null) {
                Playlist.empty();
                if (!oldServicePlaylist.isEqual(playlist)) {
                    if (!oldServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service is at index 3, and its item there matches the playing
                    // track, so the new playlist's index becomes 3. If the item there no longer
                    // matches, the playing item is searched for in the new playlist, first as an
                    // item and then by uri. If it is now at 5, 5 is used; if neither search finds
                    // it, -1 leaves the index unchanged.
                    int newIndex = oldServicePlaylist.getCurrentIndex();
                    if ((newIndex == -1) || !AudioItem.isSameTrack(oldServicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Look for the track the service is playing in the new playlist.
                        AudioItem templateItem = audioService.getCurrentItem();
                        if (templateItem != null) {
                            newIndex = newPlaylist.indexOf(templateItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(templateItem.uri);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    // When an item is selected, start playback and switch to player
    @Override
    public final void onTrackSelected(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);

            String eventName = buildEventName();
            String eventCategory = getActivityTitleForAnalytics();
        }
    }


    /**
     * The playlist is handed over through setCurrentPlaylist before startService. The SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.elvezo.inc.psm.Audio283842.PlaylistManager.action.SAVE", null,
                this, Audio283842_PlaylistManager.class);

        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", "Audio283842_playlist.json");
        Audio283842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    private void expandPlaylist() {
        // Sets an empty playlist shell with the key, modes and class name as the manager's current
        // playlist. The intent passes the resource array ids for files, titles, descriptions and
        // types, the file name, and a request to save after expanding. The result arrives as
        // PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.elvezo.inc.psm.Audio283842.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283842_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistKey = "Audio283842/playlist_764750_633959_283842";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = getClass().getName();
        Audio283842_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283842_track_files);
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283842_track_titles);
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283842_track_descriptions);
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283842_track_types);
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", "Audio283842_playlist.json");
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }


    /**
     * Request a playlist from the manager.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Asks the manager to read the saved playlist file if it is no older than maxAgeMillisecs.
        // The result arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
        // expand.
        Intent intent = new Intent("com.elvezo.inc.psm.Audio283842.PlaylistManager.action.LOAD", null, this, Audio283842_PlaylistManager.class);
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", "Audio283842_playlist.json");
        intent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }


    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * scrolls to the row stored by savePreferences and handles a pending autoplay.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283842));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Autoplay starts track 0 when the service is stopped, or when it is paused on a
            // different playlist. A playing service, or one paused on this playlist, is left
            // alone. The pending flag is cleared in every case once the service is known.
            if (autoplayPending && (playlist != null) && (audioService != null)) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean autoplay = false;
                if (audioService.isStopped()) {
                    autoplay = true;
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        autoplay = true;
                    }
                }

                if (autoplay) {
                    playTrackAt(0);
                }

                autoplayPending = false;
            }
        }
    }


    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = 0;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.elvezo.inc.psm.extra.TRACK_INDEX", position);
                    intent.putExtra("com.elvezo.inc.psm.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = buildEventName();
                    String eventCategory = getActivityTitleForAnalytics();
                }
            }
            else if (itemId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (itemId == R.id.prev) {
                // When this playlist is playing, the service moves to the previous track.
                // Otherwise only the local index moves and the list is redrawn. With no playlist,
                // a toast is shown.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.next) {
                // Next works the same way, advancing the local index with a MANUAL reason when the
                // service is not playing this list.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (itemId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each step.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);

                    menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (hasTelephony()) {
                        menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }


    /**
     * Reads the stored repeat mode name, defaulting to OFF when it is unset. valueOf throws if the
     * stored name is unknown. The fallbacks below try the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.psm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }


    /**
     * Reads the stored shuffle mode under the key "PLAYLIST_MODE", defaulting to SEQUENTIAL. The
     * fallbacks mirror loadRepeatMode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.psm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Sets the mode on this playlist and reshuffles it when shuffle turns on. The service's
     * playlist gets the same mode and is shuffled separately unless it has the same tracks as this
     * one. Switching to SEQUENTIAL only changes the mode field here. The mode is persisted, and a
     * non-empty message is toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }


        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service playlist unless it has the same tracks as this activity's playlist.
            boolean needsShuffle = false;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        needsShuffle = true;
                    }
                }
                else {
                    needsShuffle = true;
                }
            }

            if (needsShuffle) {
                servicePlaylist.shuffle();
            }
        }


        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.psm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * Applies the repeat mode to the service and the playlist, redraws the indicator, persists the
     * name under "REPEAT_MODE" and toasts a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.elvezo.inc.psm.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }


    /**
     * SEQUENTIAL and unknown modes reset the icon and use the inactive tintColor. SHUFFLE keeps
     * the current icon and recolors it with themeColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK swaps to the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted with themeColor,
     * and OFF and unknown modes with tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int resId;
            switch (mode) {
                case OFF:
                    resId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resId));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    resId = R.drawable.ic_repeat_one_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resId));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    resId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resId));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    resId = R.drawable.ic_repeat_black_24dp;
                    indicator.setImageDrawable(getResources().getDrawable(resId));
                    indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * One Toast is created and reused, so quick taps replace its text instead of queuing new
     * toasts. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }


    /**
     * Example: title "Song", artist "A" and album "B" give "Song (A, B)", and the uri follows
     * after a space when the item allows it. Without a title, the uri alone is used. A null item
     * gives an empty text. The result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                text = title;

                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                if (item.showUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }


    /**
     * Marks the track current, then asks the service to play it, but only when both the adapter
     * row and the service exist. The title view is dropped so the next lookup refreshes it. If the
     * service is not bound yet, the same play intent is also used to bind.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected track.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Ask the audio service to play the selected track.
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoplay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.elvezo.inc.psm.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                titleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateProgressUi();
                }
            }
        }
    }


    // Update the play-pause button depending on player state
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while playing and while this playlist is the service's.
        // Otherwise the play button shows.
        boolean showPause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    // Updates the cache state of the playlist items in a background thread.
    // - CacheStateTask.doInBackground() runs in a background thread.
    // - CacheStateTask.onPostExecute() runs on the UI thread so it can update the UI.
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The activity whose playlist and services the task reads.
         */
        Audio283842 activity;

        /**
         * For each cached playlist item, it checks the downloaded flag against the file, queues
         * QUEUED items for download when auto-queue is on, and resets stale PLAYING or STREAMING
         * states to STOPPED. It then marks the service's current track as STREAMING, PLAYING or
         * PAUSED. Without a bound audio service, only the downloaded flags are checked. The loop
         * checks isCancelled before each item, and the result reports whether anything changed.
         */
        protected Boolean doInBackground(Void... voids) {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean autoDelete = CacheSettings.isAutoDelete();
                boolean autoQueue = CacheSettings.isAutoQueue();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists;
                                    if (autoDelete) {
                                        cachedFileExists = ((activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(activity.cacheService.getFilePath(uri))).exists());
                                    }
                                    else {
                                        cachedFileExists = false;
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Only cacheable, non-live items are queued again, without
                                // autoplay.
                                if (autoQueue && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.trackType.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // Mark the item stopped unless it is the track playing in the audio service.
                                    if (!playing || !currentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state is written even when it has no cache
                            // entry, and stopped playback leaves its state untouched.
                            if (playing && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists;

                                    if (autoDelete) {
                                        cachedFileExists = ((activity.cacheService != null) && (uri != null) && (uri.length() > 0) && (new File(activity.cacheService.getFilePath(uri))).exists());
                                    }
                                    else {
                                        cachedFileExists = false;
                                    }

                                    if (!cachedFileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updated;
        }


        protected void onCancelled() {
        }


        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }


    private void applyThemeColors(int textColor) {
        // -1 means no color was supplied, so the toolbar theme's text color is used. If
        // toolbar_theme is absent (id 0), the previous themeColor stays.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else {
            themeColor = textColor;
        }

        // tintColor starts as themeColor and is replaced by the toolbar theme's indicator color
        // when that theme exists. The transport controls, title and times get themeColor, and the
        // two indicators get tintColor until updateShuffleIndicator or updateRepeatIndicator
        // recolors them.
        tintColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            tintColor = ThemeUtils.getIndicatorColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }


    private void setTitleText(String title) {
        // statusText is recorded even when the title view is missing, so saved state and the
        // Stopped checks still see the latest text.
        statusText = title;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * The view is looked up once and cached until onStop clears the cached views.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }


    /**
     * Needs mounted external storage. Live streams are refused with a toast naming the sound type.
     * A ringtone also needs telephony, while notification and alarm sounds do not. The work is
     * passed to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setTrackAs(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // MEDIA_MOUNTED indicates we can both read and write.
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.elvezo.inc.psm.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.elvezo.inc.psm.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.elvezo.inc.psm.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Replaces the refresh item with the progress layout. Before the menu exists, it only sets
     * startProgressPending so onCreateOptionsMenu can start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }


    /**
     * Restores the plain refresh item and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressPending = false;
    }


    /**
     * True when this playlist is the one loaded in the service, whether or not audio is actually
     * playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }


    /**
     * Before API 23 there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }


    /**
     * Looks up the seek bar again on every call. It is enabled only when this playlist is the
     * service's. For a loaded track it sets the maximum to the duration and fills both times,
     * showing 0:00 when the service reports -1. It starts one-second polling while playing,
     * installs the drag listener, and updates the play and pause buttons.
     */
    private void updateProgressUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when no title view is cached, for
                    // example after onStop or playTrackAt cleared it.
                    if (titleView == null) {
                        setTitleText(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onStopTrackingTouch(SeekBar bar) {
                    }


                    public void onStartTrackingTouch(SeekBar bar) {
                    }


                    public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
                        // Seek when the user drags the knob, and show the new position.
                        if (fromuser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seek(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position each second and reposts itself only while playing. The loop ends
     * when playback stops, the seek bar is cleared in onStop, or the service reference is gone. A
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };


    /**
     * Each tick applies blinkVisible to the current-time view and then flips it, so the time
     * alternates between visible and invisible. Nothing changes until that view has been looked
     * up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Each tick flips visibility. The timer starts on Paused, and stops on Preparing,
                // Playing and Stopped.
                blinkVisible = !blinkVisible;
            }
        }
    });
}
