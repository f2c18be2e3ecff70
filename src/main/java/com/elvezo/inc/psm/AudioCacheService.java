/*
 * Keeps a map of audio cache entries keyed by uri, starts downloads into it, saves and loads the
 * map through helper services, and rebroadcasts every result under its own AudioCache actions.
 * Commands arrive in onStartCommand and go to startSave, startLoad, download or deleteCachedFile,
 * while bound clients call the CacheBinding methods, which pass through to the map. The three
 * receivers registered in onCreate take results from FileDownloader, AudioCacheSaver and
 * AudioCacheLoader, update the shared map and filename fields, and send broadcasts. switchCache
 * saves the current file first; the saver receiver then loads the pending file once that save
 * ends.
 */
package com.elvezo.inc.psm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBinding {
  /**
   * External listener set through setListener; each status change from the map is broadcast first
   * and then passed to it.
   */
  private CacheBinding.CacheListener listener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the file whose map is current; it stays empty until a load succeeds, and onDestroy
   * saves the map under this name.
   */
  private String loadedFilename = "";
  /**
   * Replaced outright when a load succeeds and set to null in onDestroy, which is why every
   * pass-through method checks for null.
   */
  private CacheBinding audioCache = new AudioCacheMap();
  /**
   * File to load once the current save ends; switchCache sets it and the saver receiver uses it
   * up.
   */
  private String pendingFilename = "";
  private final Handler handler = new Handler();
  private boolean saving;
  /**
   * Only saver broadcasts whose FILENAME equals this value are acted on; results for any other
   * file are ignored.
   */
  private String savingFilename;
  private boolean loading;
  /**
   * Only loader broadcasts whose FILENAME equals this value are acted on, so a stale result from
   * an earlier load is dropped.
   */
  private String loadingFilename;

  /**
   * Turns FileDownloader results into item states, but only for uris already in the map;
   * broadcasts about unknown or empty uris are dropped silently.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvezo.inc.psm.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
          String uri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && audioCache.hasItem(uri)) {
            String toPath = intent.getStringExtra("com.elvezo.inc.psm.extra.TO_PATH");
            audioCache.setDownloaded(uri, true);
            audioCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
            // Autoplay is passed on unchanged from the downloader so that whoever handles
            // DOWNLOADED can decide on playback.
            boolean autoplay = intent.getBooleanExtra("com.elvezo.inc.psm.extra.AUTOPLAY", false);
            broadcastDownloaded(uri, toPath, autoplay);
          }
      } else if ("com.elvezo.inc.psm.FileDownloader.broadcast.CANCELLED".equals(action)) {
          String uri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && audioCache.hasItem(uri)) {
            // Only the state changes here; no dedicated AudioCache broadcast is sent for a
            // cancelled download.
            audioCache.setStatus(uri, CacheItem.CacheState.CANCELLED);
          }
      } else if ("com.elvezo.inc.psm.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
          String uri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && audioCache.hasItem(uri)) {
            String toPath = intent.getStringExtra("com.elvezo.inc.psm.extra.TO_PATH");
            audioCache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
            broadcastDownloading(uri, toPath);
          }
      } else if ("com.elvezo.inc.psm.FileDownloader.broadcast.ERROR".equals(action)) {
          String uri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
          if (uri != null && uri.length() > 0 && audioCache.hasItem(uri)) {
            audioCache.setStatus(uri, CacheItem.CacheState.ERROR);
            String error = intent.getStringExtra("com.elvezo.inc.psm.extra.ERROR_MESSAGE");
            // A message is sent with the uri as FILE; a missing or empty one falls back to the
            // generic error broadcast, which sends an empty FILE extra.
            if (error != null && error.length() > 0) {
              broadcastError(uri, error);
            } else {
              broadcastError();
            }
          }
      }
    }
  }

  /**
   * All three outcomes end the save in the same way: notify, clear the saving state, then start
   * any pending load. A load queued by switchCache therefore still runs when the save fails or is
   * cancelled.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvezo.inc.psm.AudioCacheSaver.broadcast.SAVED".equals(action)) {
          String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
          if (filename != null && filename.equals(savingFilename)) {
              broadcastSaved(filename);
              saving = false;
              // Clearing the name matters because startSave refuses a filename equal to
              // savingFilename, so a later save of the same file would otherwise be dropped.
              savingFilename = "";
              if (pendingFilename != null && pendingFilename.length() > 0) {
                  startLoad(pendingFilename);
                  // startLoad clears a matching pending name itself; this second clear covers the
                  // case where startLoad returned early, for example when that file is already
                  // loading.
                  pendingFilename = "";
              }
          }
      } else if ("com.elvezo.inc.psm.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
          if (filename != null && filename.equals(savingFilename)) {
              broadcastCancelled(filename);
              saving = false;
              savingFilename = "";
              if (pendingFilename != null && pendingFilename.length() > 0) {
                  startLoad(pendingFilename);
                  pendingFilename = "";
              }
          }
      } else if ("com.elvezo.inc.psm.AudioCacheSaver.broadcast.ERROR".equals(action)) {
          String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
          if (filename != null && filename.equals(savingFilename)) {
              // The saver error is reported with an empty FILE, so receivers cannot tell which
              // file failed.
              broadcastError();
              saving = false;
              savingFilename = "";
              if (pendingFilename != null && pendingFilename.length() > 0) {
                  startLoad(pendingFilename);
                  pendingFilename = "";
              }
          }
      }
    }
  }

  /**
   * A successful load replaces the whole map with the one parceled in the intent; nothing from the
   * previous map is merged in.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.elvezo.inc.psm.AudioCacheLoader.broadcast.LOADED".equals(action)) {
          String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
          if (filename != null && filename.equals(loadingFilename)) {
              loadedFilename = filename;
              // The extra is cast to AudioCacheMap, so the loader must put that exact type under
              // AUDIO_CACHE.
              audioCache = (AudioCacheMap) intent.getParcelableExtra("com.elvezo.inc.psm.extra.AUDIO_CACHE");
              if (filename.equals(pendingFilename)) {
                  pendingFilename = "";
              }
              // The forwarding listener from onCreate was attached to the previous instance, so
              // the same forwarding is attached to the new one.
              audioCache.setListener(new CacheBinding.CacheListener() { 
                  @Override
                  public void onStatusChanged(String uri, CacheItem.CacheState status) {
                      broadcastStatus(uri, status);
                      if (listener != null) {
                        listener.onStatusChanged(uri, status);
                      }
                    }
              });
              broadcastLoaded(filename);
              loading = false;
              loadingFilename = "";
          }
      } else if ("com.elvezo.inc.psm.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
          String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
          if (filename != null && filename.equals(loadingFilename)) {
              // A cancelled or failed load keeps the previous map and loadedFilename in place.
              broadcastCancelled(filename);
              loading = false;
              loadingFilename = "";
          }
      } else if ("com.elvezo.inc.psm.AudioCacheLoader.broadcast.ERROR".equals(action)) {
          String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loading = false;
            loadingFilename = "";
          }
      }
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients get this service as a CacheBinding, so their calls run directly against the
    // current map.
    return new ServiceBinder<>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    // START only makes sure the service exists, so that onCreate has registered the receivers.
    if (action.equals("com.elvezo.inc.psm.AudioCache.action.START")) {
      // Nothing to do here
    } else if (action.equals("com.elvezo.inc.psm.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
      // SAVE_CACHE and LOAD_CACHE share this default name, so a bare save followed by a bare load
      // works on the same file.
      if (filename == null || filename.length() == 0) { filename = "com.elvezo.inc.psm_cache.dat"; }
      startSave(filename);
    } else if (action.equals("com.elvezo.inc.psm.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.elvezo.inc.psm.extra.FILENAME");
      if (filename == null || filename.length() == 0) { filename = "com.elvezo.inc.psm_cache.dat"; }
      startLoad(filename);
    } else if (action.equals("com.elvezo.inc.psm.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.elvezo.inc.psm.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.elvezo.inc.psm.extra.AUTOPLAY", false);
      download(uri, overwrite, autoplay);
    } else if (action.equals("com.elvezo.inc.psm.AudioCache.action.SET_ITEM")) {
      // Nothing to do here
    } else if (action.equals("com.elvezo.inc.psm.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.elvezo.inc.psm.extra.FROM_URI");
      deleteCachedFile(uri);
    }

    // START_NOT_STICKY means the system does not recreate the service on its own after killing it.
    return Service.START_NOT_STICKY;
  }

  /**
   * Hands the current map and the target name to AudioCacheSaver; the outcome comes back only
   * through the saver receiver.
   */
  private void startSave(String filename) {
    if (filename == null || filename.length() == 0) { return; }
    if (audioCache == null) { return; }
    // A second request for the file being saved is dropped. A different name starts another save
    // and overwrites savingFilename, so only the newest save's results are then acted on.
    if (filename.equals(savingFilename)) { return; }
    Intent intent = new Intent(this, AudioCacheSaver.class);
    intent.putExtra("com.elvezo.inc.psm.extra.AUDIO_CACHE", (AudioCacheMap)audioCache);
    intent.putExtra("com.elvezo.inc.psm.extra.FILENAME", filename);
    saving = true;
    savingFilename = filename;
    startService(intent);
  }

  /**
   * No map is sent; the loader returns one in its LOADED broadcast, and the receiver swaps it in.
   * A null map blocks loading, so nothing loads after onDestroy.
   */
  final void startLoad(String filename) {
    if (filename == null || filename.length() == 0) { return; }
    if (audioCache == null) { return; }
    if (filename.equals(loadingFilename)) { return; }
    Intent intent = new Intent(this, AudioCacheLoader.class);
    intent.putExtra("com.elvezo.inc.psm.extra.FILENAME", filename);
    loading = true;
    loadingFilename = filename;
    startService(intent);
    if (filename.equals(pendingFilename)) {
      pendingFilename = "";
    }
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, not onBind, when clients bind again to the
    // running service.
    return true;
  }

  @Override
  public void onCreate() {
    // A null map or the shared EMPTY instance is replaced with a fresh map before a listener is
    // attached to it.
    if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
      audioCache = new AudioCacheMap();
    }
    audioCache.setListener(new CacheBinding.CacheListener() { 
      @Override
      public void onStatusChanged(String uri, CacheItem.CacheState status) {
          broadcastStatus(uri, status);
          if (listener != null) {
            listener.onStatusChanged(uri, status);
          }
        }
    });
    // The null checks stop a receiver from being registered twice if onCreate's state already
    // holds one.
    if (downloaderReceiver == null) {
        IntentFilter intentFilter = new IntentFilter("com.elvezo.inc.psm.FileDownloader.broadcast.DOWNLOADED");
        intentFilter.addAction("com.elvezo.inc.psm.FileDownloader.broadcast.DOWNLOADING");
        intentFilter.addAction("com.elvezo.inc.psm.FileDownloader.broadcast.CANCELLED");
        intentFilter.addAction("com.elvezo.inc.psm.FileDownloader.broadcast.ERROR");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderReceiver = new FileDownloaderReceiver();
        if (downloaderReceiver != null) {
            registerAppReceiver(downloaderReceiver, intentFilter);
        }
    }
    if (saverReceiver == null) {
      IntentFilter saverIntentFilter = new IntentFilter("com.elvezo.inc.psm.AudioCacheSaver.broadcast.SAVED");
      saverIntentFilter.addAction("com.elvezo.inc.psm.AudioCacheSaver.broadcast.CANCELLED");
      saverIntentFilter.addAction("com.elvezo.inc.psm.AudioCacheSaver.broadcast.ERROR");
      saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, saverIntentFilter);
        // The saving flags are reset only when the receiver is newly registered, so results can be
        // matched from a clean state.
        saving = false;
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderIntentFilter = new IntentFilter("com.elvezo.inc.psm.AudioCacheLoader.broadcast.LOADED");
      loaderIntentFilter.addAction("com.elvezo.inc.psm.AudioCacheLoader.broadcast.CANCELLED");
      loaderIntentFilter.addAction("com.elvezo.inc.psm.AudioCacheLoader.broadcast.ERROR");
      loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, loaderIntentFilter);
        loading = false;
        loadingFilename = "";
      }
    }		
  }

  /**
   * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so it gets only
   * this app's broadcasts; older versions have no such flag and use the plain overload.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
        unregisterReceiver(downloaderReceiver);
        downloaderReceiver = null;
    }
    if (saverReceiver != null) {
        unregisterReceiver(saverReceiver);
        saverReceiver = null;
        saving = false;
        savingFilename = "";
    }
    if (loaderReceiver != null) {
        unregisterReceiver(loaderReceiver);
        loaderReceiver = null;
        loading = false;
        loadingFilename = "";
    }
    // savingFilename was cleared just above, so startSave's duplicate check cannot block this
    // final save. An empty loadedFilename means nothing is saved.
    startSave(loadedFilename);
    if (audioCache != null) { audioCache.setListener(null); }
    // After this, every pass-through method returns its default, and pending delete callbacks
    // return early.
    audioCache = null;
  }

  @Override
  public final CacheItem getCacheItem(String uri) {
    // Each getter returns a neutral value when the map is null: an empty item, false, NONE or an
    // empty string.
    return audioCache != null ? audioCache.getCacheItem(uri) : CacheItem.empty();
  }

  @Override
  public final boolean hasItem(String uri) {
    return audioCache != null ? audioCache.hasItem(uri) : false;
  }

  @Override
  public final boolean isCached(String uri) {
    return audioCache != null ? audioCache.isCached(uri) : false;
  }

  @Override
  public final CacheItem.CacheState getStatus(String uri) {
    return audioCache != null ? audioCache.getStatus(uri) : CacheItem.CacheState.NONE;
  }

  @Override
  public final String getFilePath(String uri) {
    return audioCache != null ? audioCache.getFilePath(uri) : "";
  }

  @Override
  public final String getFileName(String uri) {
    return audioCache != null ? audioCache.getFileName(uri) : "";
  }

  @Override
  public final String getCacheDirPath() {
    return audioCache != null ? audioCache.getCacheDirPath() : "";
  }

  @Override
  public final String generateFilePath(String uri) {
    return audioCache != null ? audioCache.generateFilePath(uri) : "";
  }

  @Override
  public final void setListener(CacheBinding.CacheListener cacheListener) {
    // Only stores the listener; the map's own listener, which forwards to it, is attached in
    // onCreate or after a load.
    listener = cacheListener;
  }

  @Override
  public final void setProgress(String uri, int progress) {
    if (audioCache != null) {
      audioCache.setProgress(uri, progress);
    }
  }

  @Override
  public final void setItemState(String uri, int progress, CacheItem.CacheState status) {
    if (audioCache != null) {
      audioCache.setItemState(uri, progress, status);
    }
  }

  @Override
  public final void setStatus(String uri, CacheItem.CacheState status) {
    if (audioCache != null) {
      audioCache.setStatus(uri, status);
    }
  }

  @Override
  public final void setFilePath(String uri, String filepath) {
    if (audioCache != null) {
      audioCache.setFilePath(uri, filepath);
    }
  }

  @Override
  public final void setDownloaded(String uri, boolean isDownloaded) {
    if (audioCache != null) {
      audioCache.setDownloaded(uri, isDownloaded);
    }
  }

  /**
   * Returns true when the file is already present or a download was started. It returns false for
   * a null map, an empty uri, or when caching is disabled. For example, with overwrite false and a
   * cached uri whose file exists, the state becomes READY, ALREADY_IN_CACHE is sent and no
   * download starts. If that file is missing, the method goes on to download again.
   */
  public final boolean download(final String uri, final boolean overwrite, final boolean autoplay) {
    if (audioCache == null) { return false; }
    if (uri == null || uri.length() == 0)  { return false; }
    if (!overwrite && audioCache.isCached(uri)) {
      final String filePath = audioCache.getFilePath(uri);
      if ((new File(filePath)).exists()) {
        audioCache.setStatus(uri, CacheItem.CacheState.READY);
        broadcastAlreadyInCache(uri, filePath, autoplay);
        return true;
      }
    }
    if (CacheSettings.isEnabled()) {
      audioCache.setStatus(uri, CacheItem.CacheState.QUEUED);

      (new File(audioCache.getCacheDirPath())).mkdirs();
      // The generated path is stored in the map before the downloader starts, so getFilePath and
      // the TO_PATH extra below agree.
      final String destFile = audioCache.generateFilePath(uri);
      audioCache.setFilePath(uri, destFile);
      Intent downloadIntent = new Intent(this, FileDownloader.class);
      downloadIntent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", uri);
      downloadIntent.putExtra("com.elvezo.inc.psm.extra.TO_PATH", audioCache.getFilePath(uri));
      downloadIntent.putExtra("com.elvezo.inc.psm.extra.ACCEPT_HEADER", "audio/*");
      downloadIntent.putExtra("com.elvezo.inc.psm.extra.AUTOPLAY", autoplay);
      // The downloader is always told OVERWRITE false; the overwrite argument only decides whether
      // the cache check above is skipped.
      downloadIntent.putExtra("com.elvezo.inc.psm.extra.OVERWRITE", false);
      // Lists text/html as unacceptable so that an HTML page served in place of audio is not
      // accepted as the download.
      ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
      unacceptableMimeTypes.add("text/html");
      downloadIntent.putStringArrayListExtra("com.elvezo.inc.psm.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
      startService(downloadIntent);
      return true;
    }
    return false;
  }

  /**
   * Switches the map to another file. With nothing loaded it loads directly. With a different file
   * loaded it queues the new name and saves the current one, and the saver receiver starts the
   * load afterward. With the same file it only clears any queued name. An empty name returns at
   * once.
   */
  public final void switchCache(String filename) {
    if (filename.length() <= 0) { return; }
    if (loadedFilename == null || loadedFilename.length() == 0) {
      startLoad(filename);
      return;
    }
    if (! filename.equals(loadedFilename)) {
        pendingFilename = filename;
        startSave(loadedFilename);
    } else {
        pendingFilename = "";
    }
  }

  public final void cancelDownload(String uri) {
    if (audioCache == null) { return; }
    if (uri == null || uri.length() == 0) { return;}
    // Only a DOWNLOADING item sends CANCEL to the downloader; QUEUED and every other state leave
    // the download alone.
    CacheItem.CacheState downloadStatus = audioCache.getStatus(uri);
    if (downloadStatus == CacheItem.CacheState.QUEUED) {
      /* NOOP */
    } else if (downloadStatus == CacheItem.CacheState.DOWNLOADING) {
      Intent cancelIntent = new Intent("com.elvezo.inc.psm.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
      cancelIntent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", uri);
      startService(cancelIntent);
    }
  }

  /**
   * Returns true when a delete was started or there was no file to remove. It returns false when
   * the map is null, the uri is empty, caching is disabled or the uri is not cached. A cached item
   * with an empty path returns true without any state change.
   */
  public final boolean deleteCachedFile(final String uri) {
    if (audioCache == null) { return false; }
    if (uri == null || uri.length() == 0) { return false; }
    if (! CacheSettings.isEnabled()) { return false; }
    if (! audioCache.isCached(uri)) { return false; }
    final String filePath = audioCache.getFilePath(uri);
    if (filePath == null || filePath.length() <= 0) { return true; }
    if ((new File(filePath)).exists()) {
      // Delete the file from the storage in the background
      FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
        @Override
        public void onDeleteResult(final boolean done) {
          // Refused once onDestroy has cleared the map.
          if (audioCache == null) { return; }
          if (done) {
            // After a successful delete the item stays in the map as READY but no longer
            // downloaded, and DELETED carries the removed path.
            audioCache.setDownloaded(uri, false);
            audioCache.setStatus(uri, CacheItem.CacheState.READY);
            broadcastDeleted(uri, filePath);
          } else {
            // The failure message is built from a string resource with the file path filled in,
            // and is sent with the uri as FILE.
            String message = getString(R.string.unable_to_delete_file, filePath);
            broadcastError(uri, message);
          }
        }
      });
      // Deletion runs in the background; the listener above reports the result later, after this
      // method has already returned true.
      deleteTask.execute(new String[]{filePath});
    } else {
      // The file is already gone, so the state is reset at once and no DELETED broadcast is sent.
      audioCache.setDownloaded(uri, false);
      audioCache.setStatus(uri, CacheItem.CacheState.READY);
    }
    return true;
  }

  /**
   * The status is sent as the enum constant's name, with the uri under FILE, not under FROM_URI.
   */
  final void broadcastStatus(final String uri, final CacheItem.CacheState status) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.STATUS", status.name());
    intent.putExtra("com.elvezo.inc.psm.extra.FILE", uri);
    sendBroadcast(intent);
  }

  /**
   * Per-item broadcasts carry FROM_URI and TO_PATH, while save and load broadcasts carry FILENAME;
   * all of them add CATEGORY_DEFAULT.
   */
  final void broadcastDownloading(final String uri, final String destPath) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", uri);
    intent.putExtra("com.elvezo.inc.psm.extra.TO_PATH", destPath);
    sendBroadcast(intent);
  }

  /**
   * Repeats the downloader's path and autoplay flag under the AudioCache DOWNLOADED action.
   */
  final void broadcastDownloaded(final String uri, final String destPath, final boolean autoplay) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", uri);
    intent.putExtra("com.elvezo.inc.psm.extra.TO_PATH", destPath);
    intent.putExtra("com.elvezo.inc.psm.extra.AUTOPLAY", autoplay);
    sendBroadcast(intent);
  }

  /**
   * Used for both saver and loader results.
   */
  final void broadcastCancelled(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * Sent only after the saver confirms the file that savingFilename names.
   */
  final void broadcastSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * Sent after the new map and its forwarding listener are in place, so listeners see the loaded
   * state.
   */
  final void broadcastLoaded(final String filename) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FILENAME", filename);
    sendBroadcast(intent);
  }

  /**
   * Sends only FILE with the given value and no ERROR_MESSAGE extra.
   */
  final void broadcastError(final String file) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FILE", file);
    sendBroadcast(intent);
  }

  /**
   * Carries both the failing uri or file and a message that can be shown to the user.
   */
  final void broadcastError(final String file, final String message) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.elvezo.inc.psm.extra.FILE", file);
    sendBroadcast(intent);
  }

  /**
   * FILE is set to an empty string, not left out, so that every ERROR broadcast carries a FILE
   * extra.
   */
  final void broadcastError() {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FILE", "");
    sendBroadcast(intent);
  }

  /**
   * Uses the same extras as DOWNLOADED, so a receiver can treat a file already in the cache like a
   * finished download.
   */
  final void broadcastAlreadyInCache(final String uri, final String filePath, final boolean autoplay) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", uri);
    intent.putExtra("com.elvezo.inc.psm.extra.TO_PATH", filePath);
    intent.putExtra("com.elvezo.inc.psm.extra.AUTOPLAY", autoplay);
    sendBroadcast(intent);
  }

  /**
   * TO_PATH holds the path that was removed, read before the delete started.
   */
  final void broadcastDeleted(final String uri, final String filePath) {
    final Intent intent = new Intent();
    intent.setAction("com.elvezo.inc.psm.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.elvezo.inc.psm.extra.FROM_URI", uri);
    intent.putExtra("com.elvezo.inc.psm.extra.TO_PATH", filePath);
    sendBroadcast(intent);
  }
}
