/*
 * Keeps one CacheItem per audio uri and lets the cache code query and update entries under the
 * map's lock. Entries travel between processes as a Parcel and between runs as JSON. writeToParcel
 * pairs with the Parcel constructor and toJson with fromJson, and each pair writes and reads the
 * fields in one order. Setters create missing entries, while getters answer with defaults and add
 * nothing. Only setStatus, called directly or through setItemState, notifies the listener.
 */
package com.elvezo.inc.psm;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by audio uri. It is handed between AudioCacheService, AudioCacheSaver and
 * AudioCacheLoader as a Parcelable and stored as JSON. The listener is not part of it.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so the parcel and the JSON list entries in the order
     * their uris were first set, and reading them back restores that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * A map rebuilt from a parcel or from JSON starts without one, so setListener must be called
     * again on the copy.
     */
    private CacheBinding.CacheListener listener;

    public AudioCacheMap() {
    }

    // The entries are written as uri, file path, progress, state name and downloaded flag.
    protected AudioCacheMap(Parcel in) {
        // The count comes first, so the loop knows how many five-field entries follow. A state
        // name that is not a CacheState makes valueOf throw, and the whole unparcel fails.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String uri = in.readString();
            CacheItem item = new CacheItem();
            item.filePath = in.readString();
            item.progress = in.readInt();
            item.state = CacheItem.CacheState.valueOf(in.readString());
            // The flag travels as an int, 1 for true and 0 for false, matching writeToParcel.
            item.downloaded = in.readInt() != 0;
            items.put(uri, item);
        }
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.filePath);
            dest.writeInt(item.progress);
            dest.writeString(item.state.name());
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    public synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("filePath", item.filePath);
            object.put("progress", item.progress);
            object.put("state", item.state.name());
            object.put("downloaded", item.downloaded);
            array.put(object);
        }
        JSONObject json = new JSONObject();
        json.put("items", array);
        return json;
    }

    public static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.filePath = object.getString("filePath");
            item.progress = object.getInt("progress");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            // A download that was running when the map was saved is no longer running, so it is
            // queued again.
            if (item.state == CacheItem.CacheState.DOWNLOADING) {
                item.state = CacheItem.CacheState.QUEUED;
            }
            item.downloaded = object.getBoolean("downloaded");
            // A uri listed twice keeps the later entry's values at the position where it first
            // appeared.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    // Setters create the entry of a uri that has none.
    private CacheItem getOrCreate(String uri) {
        // Called only from the synchronized setters, so the get and the put happen under the map's
        // lock.
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getCacheItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean hasItem(String uri) {
        // True as soon as any setter has touched the uri, even before a file exists; isCached also
        // needs the downloaded flag.
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.filePath : "";
    }

    @Override
    public synchronized String getFileName(String uri) {
        CacheItem item = items.get(uri);
        // Example: a filePath of /sdcard/cache/1a2b_x.mp3 gives 1a2b_x.mp3; no entry or an empty
        // path gives an empty string.
        return (item != null && item.filePath.length() > 0) ? new File(item.filePath).getName() : "";
    }

    @Override
    public String getCacheDirPath() {
        // Not synchronized because it reads no entries. The path is fixed under external storage
        // and is not checked for existence.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.elvezo.inc.psm/cache").getPath();
    }

    /**
     * The name starts with the hash of the uri, so different uris ending in the same file name get
     * different files.
     */
    @Override
    public String generateFilePath(String uri) {
        // Integer.toHexString writes the hash as unsigned, so even a negative hash gives at most
        // eight hex digits and no minus sign.
        String name = Integer.toHexString(uri.hashCode());
        String lastSegment = Uri.parse(uri).getLastPathSegment();
        if (lastSegment != null && lastSegment.length() > 0) {
            name = name + "_" + lastSegment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return new File(getCacheDirPath(), name).getPath();
    }

    @Override
    public synchronized void setListener(CacheBinding.CacheListener cacheListener) {
        listener = cacheListener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        // A progress change alone never reaches the listener.
        getOrCreate(uri).progress = progress;
    }

    @Override
    public synchronized void setItemState(String uri, int progress, CacheItem.CacheState status) {
        getOrCreate(uri).progress = progress;
        // Progress is stored first, so a listener told of the new status can already read the
        // matching progress.
        setStatus(uri, status);
    }

    /**
     * The listener hears only real changes.
     */
    @Override
    public synchronized void setStatus(String uri, CacheItem.CacheState status) {
        CacheItem item = getOrCreate(uri);
        // Example: setting QUEUED on an entry that is already QUEUED changes nothing and calls
        // nothing, while a change to DOWNLOADING stores it and calls onStatusChanged once. The
        // listener runs on the caller's thread while the map's lock is held.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String filepath) {
        getOrCreate(uri).filePath = filepath;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean isDownloaded) {
        getOrCreate(uri).downloaded = isDownloaded;
    }
}
