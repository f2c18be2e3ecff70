/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a saved
 * playlist no older than a maximum age, EXPAND builds a new playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. Results go into a
 * static field shared with callers, and each step writes its status to private preferences so the
 * static helpers can query it from any context. Outcomes are announced by broadcasts. CANCEL is
 * acted on in onStartCommand on the main thread, so the fields it shares with the worker are
 * volatile. EXPAND and SAVE need a current playlist set by LOAD or setCurrentPlaylist.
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

public class Audio283842_PlaylistManager extends IntentService {
  /**
   * Shared by all instances and callers; a successful LOAD or EXPAND replaces it, and EXPAND and
   * SAVE read it.
   */
  private static Playlist	currentPlaylist = null;
  /**
   * Replaced at the start of each load and each save, so onDestroy and a CANCEL can reach
   * whichever one is running.
   */
  private volatile Playlist.PlaylistLoader	loader = null;
  private volatile Playlist.PlaylistExpander	expander = null;
  /**
   * Set only by a CANCEL intent; once true, each later LOAD in this instance reports
   * CANCELLED_LOADING and each EXPAND reports CANCELLED_EXPANDING.
   */
  private volatile boolean						cancelled = false;
  /**
   * Mirrors the last value written by setStatus; broadcasts send its name and onDestroy checks it
   * for SAVING.
   */
  private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
  
  public Audio283842_PlaylistManager() {
    super("Audio283842_PlaylistManager");
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Reads the persisted status, so it gives the last value written, which may come from a finished
   * run, such as ERROR_LOADING after a failed load.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus	s = readStatus(context);
    
    return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus	s = readStatus(context);
    
    return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns UNKNOWN when the STATUS key was never written; any stored value comes from setStatus
   * as an enum name, which valueOf maps back.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus		s = PlaylistStatus.UNKNOWN;
    final SharedPreferences	sp;
    
    sp = context.getSharedPreferences("com.elvezo.inc.psm.Audio283842.PlaylistManager", Context.MODE_PRIVATE);
    
    if (sp != null) {
      if (sp.contains("STATUS")) {
        s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return s;
  }
  
  /**
   * The field is set first and the preference is committed synchronously, so readStatus sees the
   * new value once this returns.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    
    final SharedPreferences	sp;
    
    sp = getSharedPreferences("com.elvezo.inc.psm.Audio283842.PlaylistManager", Context.MODE_PRIVATE);
    
    if (sp != null) {
      final SharedPreferences.Editor	ed = sp.edit();

      if (ed != null) {
        ed.putString("STATUS", status.name());
        ed.commit();
      }
    }
  }
  
  /**
   * The ERROR broadcast carries the current status, so every caller sets the status before calling
   * this; filename and playlist id extras are added only when non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent	iBroadcast = new Intent();
    
    iBroadcast.setAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.ERROR");
    iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.STATUS", status.name());
    
    if (filename != null)
      iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    
    sendBroadcast(iBroadcast);
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // While saving, the loader is left without a cancel reason, so only a load is stopped; a
    // running or pending expander is cancelled in any state.
    if (status != PlaylistStatus.SAVING) {
      if ( (loader != null) && (loader.isRunning() || loader.isPending()) )
        loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
    }
    
    if ( (expander != null) && (expander.isRunning() || expander.isPending()) )
      expander.cancel();
    
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // CANCEL is handled here because onHandleIntent runs queued intents one at a time, so a cancel
    // queued behind the running work would arrive too late; super still queues the intent, whose
    // branch in onHandleIntent does nothing.
    if ( (intent != null) && ("com.elvezo.inc.psm.Audio283842.PlaylistManager.action.CANCEL".equals(intent.getAction())) ) {
      cancelled = true;
      
      if (loader != null)
        loader.cancelReason = Playlist.PlaylistLoader.CancelReason.CANCELLED;
      if (expander != null)
        expander.cancel();
      
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String	action = intent.getAction();
      
      if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.action.LOAD".equals(action)) {
        // Written before any work so status readers see LOADING for the whole load.
        setStatus(PlaylistStatus.LOADING);

        final String	filename = intent.getStringExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME");
        // The default is 24 hours.
        final long		maxAge = intent.getLongExtra("com.elvezo.inc.psm.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        Playlist		loadedPlaylist = null;
        
        // A null or empty filename fails at once without creating a loader.
        if ( (filename == null) || ("".equals(filename)) ) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          loadedPlaylist = loadPlaylist(filename, maxAge);
          
          // Cancellation wins over a result, so a load that returned a playlist after a cancel is
          // still reported as CANCELLED_LOADING and not published.
          if ( (cancelled || (loader != null) && loader.isCancelled()) || ( (expander != null) && expander.isCancelled() ) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (loadedPlaylist != null) {
            if (loadedPlaylist != null) {
              final Intent	iBroadcast = new Intent();
              
              iBroadcast.setAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_LOADED");
              iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Set before the broadcast so a receiver calling getCurrentPlaylist gets the new
              // playlist; the status stays FRESH as loadPlaylist left it.
              currentPlaylist = loadedPlaylist;
              iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(iBroadcast);
            }
          }
          else {
            // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            final Intent	iBroadcast = new Intent();
            
            iBroadcast.setAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            
            iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.STATUS", status.name());
            iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(iBroadcast);
          }
        }
      }
      else if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        final Playlist	source;
        
        // The static field is read once here, so the build works on this snapshot even if another
        // caller replaces the current playlist.
        source = currentPlaylist;
        
        if (source != null) {
          Playlist		newPlaylist = null;
          String			filename;
          boolean			saveAfter = false;
          String			playlistId;
          int				filesResId;
          int				titlesResId;
          int				descriptionsResId;
          int				typesResId;
          
          // Kept so every error broadcast after this point can name the source playlist.
          playlistId = source.playlistId;
          
          // All four arrays are read from these ids, so the caller must supply each one; 0 is only
          // the default for a missing extra.
          filesResId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesResId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsResId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          typesResId = intent.getIntExtra("com.elvezo.inc.psm.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME");
          
          // Only an empty filename skips the flag; a null filename still reads it, and
          // savePlaylist then reports ERROR_SAVING.
          if (!("".equals(filename)))
            saveAfter = intent.getBooleanExtra("com.elvezo.inc.psm.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, source.playlistId);
            // Reported once; the checks after the build below are for a build that ran.
            return;
          }
          else {
            if (source != null) {
              final Resources	resources = getResources();
              
              if (resources != null) {
                // Stored in the field before building so onStartCommand or onDestroy can cancel
                // the build while it runs.
                expander = new Playlist.PlaylistExpander(source.playlistId, source.source);
                
                if (expander != null) {
                  final String[]	files;
                  final String[]	titles;
                  final String[]	descriptions;
                  final String[]	types;
                  
                  files = resources.getStringArray(filesResId);
                  titles = resources.getStringArray(titlesResId);
                  descriptions = resources.getStringArray(descriptionsResId);
                  types = resources.getStringArray(typesResId);
                  
                  // The new playlist keeps the source's title, description, author and genre; its
                  // tracks come from the four arrays passed to withTracks.
                  expander.title = source.title;
                  expander.description = source.description;
                  expander.author = source.author;
                  expander.genre = source.genre;
                  newPlaylist = expander.withTracks(files, titles, descriptions, types).build();
                }
              }
            }
          }
          
          // Checked before the result so a playlist built after a cancel is not published.
          if ( (expander != null) && expander.isCancelled() ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (newPlaylist != null) {
            // EXPANDED is set before the broadcast; an optional save afterwards moves the status
            // on to SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            
            if (newPlaylist != null) {
              final Intent	iBroadcast = new Intent();
              
              iBroadcast.setAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
              
              currentPlaylist = newPlaylist;
              iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
              sendBroadcast(iBroadcast);
            }
            
            if (saveAfter)
              savePlaylist(newPlaylist, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // With no current playlist, neither a filename nor a playlist id is known for the error
          // broadcast.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        
        final String	filename = intent.getStringExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME");
        
        // Saves whatever playlist is current now; if there is none, savePlaylist reports
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if ("com.elvezo.inc.psm.Audio283842.PlaylistManager.action.CANCEL".equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }
  
  /**
   * Returns a playlist only when the file loads, is fresh and is read; every other outcome returns
   * null and leaves a status explaining why.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist		playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    
    if (loader != null) {
      try {
        // Taken before the load, so the age check measures from when loading began.
        final long	startTime = System.currentTimeMillis();
        
        loader.load(this, filename);
        
        // A cancelled load leaves the status unchanged and a failed one sets ERROR_LOADING; both
        // return null.
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else {
          // Age of the file when the load started; a negative value (modified after the start)
          // counts as stale. For example, with maxAge 86400000, a file modified 25 hours earlier
          // gives age 90000000, so it is STALE and not read.
          final long	age = startTime - loader.lastModified;
        
          // A non-positive maximum age accepts a playlist of any age
          if ( (maxAge > 0L) && ( (age < 0L) || (age > maxAge) ) )
            setStatus(PlaylistStatus.STALE);
          else {
            // The file is read only after passing the age check, and FRESH is set only once the
            // read returns; an IOException from the read sets ERROR_LOADING.
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        // FileNotFoundException extends IOException, so this clause must come first for a missing
        // file to report NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * A null playlist or a null or empty filename fails without saving; otherwise SAVED is set only
   * after save returns, and an IOException sets ERROR_SAVING.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if ( (playlist == null) || (filename == null) || ("".equals(filename)) ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      
      // The loader field now holds the save; because the status is SAVING, onDestroy leaves it
      // without a cancel reason.
      loader = new Playlist.PlaylistLoader(playlist);
      
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          
          final Intent	iBroadcast = new Intent();
          
          iBroadcast.setAction("com.elvezo.inc.psm.Audio283842.PlaylistManager.broadcast.PLAYLIST_SAVED");
          iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
          iBroadcast.putExtra("com.elvezo.inc.psm.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(iBroadcast);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
}
