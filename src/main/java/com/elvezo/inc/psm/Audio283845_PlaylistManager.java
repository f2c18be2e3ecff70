/*
 * Queues playlist load, expand and save requests on an IntentService worker thread and reports
 * each request's outcome by broadcast and by a status persisted in its own SharedPreferences file,
 * while sharing the extra keys of its intents with other managers. LOAD reads a file and keeps the
 * playlist only if recent enough; EXPAND builds a new playlist from the current one plus four
 * string-array resources and may save it; SAVE writes the current playlist out. The static current
 * playlist carries results between steps, so EXPAND and SAVE need an earlier LOAD, EXPAND or
 * setCurrentPlaylist call. CANCEL is handled on the main thread in onStartCommand.
 */
package com.elvezo.inc.psm;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283845_PlaylistManager extends IntentService {

	/**
	 * In-memory copy of the latest status, read by broadcastError and onDestroy; the static
	 * queries read the persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by all instances in the process; set on LOAD or EXPAND success or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced for each load and save, and volatile because the main thread reads it to cancel
     * while the worker thread runs.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set for each expand and never cleared here, so a later LOAD's cancellation check also sees
     * an expander left from an earlier EXPAND.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand; nothing in this class resets it.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load neither failed nor was cancelled and the stored
     * timestamp is within maxAgeMillisecs; otherwise returns null. A cancelled load leaves the
     * status as it was, and a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Stored in the field before load runs so a CANCEL on the main thread can flag it
        // mid-load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.isFailed())) {
                    long age = now - loader.lastModified;
                    // now is taken before loading, so load time does not add to age. A limit of
                    // zero or less skips the check; with the default 86,400,000 ms, a file stamped
                    // 25 hours earlier has age 90,000,000 and is STALE, as is a stamp later than
                    // now.
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        // If read throws, playlist stays null and the catch sets the status
                        // instead of FRESH.
                        playlist = loader.read(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                    updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException ex) {
                // Caught before its superclass IOException, so a missing file reports NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (playlist);
    }

    /**
     * Lets any component query the persisted status without the service running; it is the last
     * value written, not proof of work in progress, and UNKNOWN if nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("com.elvezo.inc.psm.Audio283845.PlaylistManager",
            Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            // updateStatus writes name(), so the stored string maps back through valueOf.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast;
     * otherwise SAVED and PLAYLIST_SAVED follow a successful save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            updateStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a CANCEL now flags this save loader; onDestroy skips it while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.elvezo.inc.psm.Audio283845.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the field, then commits to SharedPreferences synchronously, so a static query right
     * after sees the new value.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences("com.elvezo.inc.psm.Audio283845.PlaylistManager",
            Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as STATUS, so callers update the status first; filename and id extras
     * are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.elvezo.inc.psm.Audio283845.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * These three checks use the persisted status only; EXPANDING counts in each.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    public Audio283845_PlaylistManager() {
        super(Audio283845_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A running or pending load is flagged CANCELLED, but not while the status is SAVING, so a
        // save loader is not flagged.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if ((loader.isRunning()) || (loader.isPending()))
                loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // LOAD, EXPAND and SAVE each persist an in-progress status, then a final status with a
        // broadcast; null intents and other actions do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elvezo.inc.psm.Audio283845.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME");
                // The maximum age defaults to 24 hours.
                long maxAge = intent.getLongExtra("com.elvezo.inc.psm.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS);
                // Fails before any loader exists; a null filename leaves FILENAME off the error
                // broadcast.
                if ((filename == null) || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation overrides the result, even a playlist already read.
                    if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if ((playlist != null)) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.elvezo.inc.psm.Audio283845.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers calling getCurrentPlaylist
                                // get it; the persisted status stays FRESH.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // Reached when the file was missing, stale or unreadable, or when the
                            // loader reported failure. The status extra then holds NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.elvezo.inc.psm.Audio283845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if ("com.elvezo.inc.psm.Audio283845.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist source = currentPlaylist;
                if (source != null) {
                    Playlist playlist = null;
                    String playlistId = source.playlistId;
                    Resources resources;
                    // Each id defaults to 0, which is never a valid resource id, so all four
                    // extras are needed for getStringArray to succeed.
                    int filesId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    // Only the empty string is excluded, so a null filename can still set save,
                    // and savePlaylist then records ERROR_SAVING.
                    String filename = intent.getStringExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME");
                    // Save the expanded playlist afterwards if the filename is not empty and the save
                    // extra is true.
                    boolean save = (!("".equals(filename)) &&
                        (intent.getBooleanExtra("com.elvezo.inc.psm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    // A CANCEL that came before this point stops the request before any resource
                    // is read.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.playlistId);
                        // Reported once; the checks after the build below are for a build that ran.
                        return;
                    }
                    else if ((source == null) || ((resources = getResources()) == null))
                        playlist = null;
                    else {
                        // Kept in the field so onStartCommand or onDestroy can cancel it during
                        // build.
                        expander = new Playlist.PlaylistExpander(source.playlistId, source.source);
                        if (expander == null)
                            playlist = null;
                        else {
                            String[] files = resources.getStringArray(filesId);
                            String[] titles = resources.getStringArray(titlesId);
                            String[] descriptions = resources.getStringArray(descriptionsId);
                            String[] trackTypes = resources.getStringArray(trackTypesId);
                            expander.description = source.description;
                            expander.title = source.title;
                            expander.author = source.author;
                            expander.genre = source.genre;
                            // A null result from build is reported below as ERROR_EXPANDING unless
                            // the expander was cancelled.
                            playlist = expander.withTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during build discards its result, leaving currentPlaylist
                    // unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (playlist != null) {
                            // EXPANDED is persisted and currentPlaylist replaced before the
                            // broadcast, so receivers read the expanded playlist.
                            updateStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.elvezo.inc.psm.Audio283845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
                                sendBroadcast(broadcastIntent);
                            }
                            // Saving moves the persisted status on to SAVED or ERROR_SAVING and
                            // sends a second broadcast.
                            if (save) {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else {
                            // Reached when getResources gave null or build returned null.
                            updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // With no current playlist the error carries neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.elvezo.inc.psm.Audio283845.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again on valid input, or ERROR_SAVING if there is no
                // current playlist or filename.
                updateStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.elvezo.inc.psm.Audio283845.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL acts while the worker is
     * still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.elvezo.inc.psm.Audio283845.PlaylistManager.action.CANCEL".equals(action)) {
                    // The flag reaches requests not yet started; the fields reach only the loader
                    // and expander held now.
                    cancelled = true;
                    if (loader != null)
                        loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
                    if (expander != null)
                        expander.cancel();
                    // stopSelf() without a start id stops the service even with starts pending,
                    // leading to onDestroy; the CANCEL intent is still handed to super and does
                    // nothing if it reaches onHandleIntent.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
