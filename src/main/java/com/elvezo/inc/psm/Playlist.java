/*
 * Keeps the same tracks in two lists: items in playing order and sequence in the order given.
 * currentIndex always points into items. A new shuffleMode takes effect only on the next advance
 * or previous, through applyShuffleMode. Equality comes in three strengths: isSameAs by id,
 * isEqual by entries in playing order, and hasSameTracks by track. The expander and the loader
 * keep volatile started, finished and cancelled flags, so another thread can check on their
 * progress while they run.
 */
package com.elvezo.inc.psm;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen with a current index, and the modes that decide which track comes next.
 * PlaylistBuilder makes one from the resource arrays, PlaylistExpander also puts the entries of
 * each M3U playlist in its place, and PlaylistLoader saves and reads one as a JSON file.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** MANUAL is a next asked for by the user, COMPLETED the end of the current track. */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    /** AUTOMATIC: made from the screen's resource arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * May be null, as in empty(); isSameAs treats two null ids as the same playlist.
     */
    public final String playlistId;
    public final PlaylistSource source;
    public String title;
    public String description;
    public String author;
    public String genre;
    /** The screen the playlist belongs to. */
    public String className;
    /** The folder under assets/ that holds the asset tracks. */
    public String folder = "audio";
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistLoader does not save playbackState, repeatMode or shuffleMode, so a loaded playlist
     * starts with these defaults.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // items is the playing order; sequence keeps the order the tracks were given in.
    private final ArrayList<AudioItem> items;
    private final ArrayList<AudioItem> sequence;
    /**
     * True while items is in shuffled order. shuffle sets it, and applyShuffleMode clears it when
     * it puts sequence back.
     */
    private boolean shuffled = false;
    /**
     * -1 when there is no current track; otherwise a valid index into items, never into sequence.
     */
    private int currentIndex;

    Playlist(String playlistId, PlaylistSource source, List<AudioItem> tracks) {
        this.playlistId = playlistId;
        this.source = source;
        // Both lists are copies of tracks, so later changes to the caller's list never reach the
        // playlist.
        items = new ArrayList<AudioItem>(tracks);
        sequence = new ArrayList<AudioItem>(tracks);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** A playlist without an id or tracks. */
    public static Playlist empty() {
        return new Playlist(null, PlaylistSource.AUTOMATIC, new ArrayList<AudioItem>());
    }

    /** Whether any entry of the arrays is an M3U playlist that the expander would fetch. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // The loop stops at the shorter array, and a PLAYLIST entry with an empty file does not
        // count.
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Every index lookup below goes through this check, so a bad index gives null or -1
        // instead of an exception.
        return (index >= 0) && (index < items.size());
    }

    /** The item at index, or null outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, setCurrentIndex(5) or setCurrentIndex(-2) both leave
        // currentIndex at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Whether index is the current track, the one the player has. */
    public boolean isCurrentIndex(int index) {
        // False whenever there is no current track, even for index -1.
        return isValidIndex(index) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by AudioItem.isSameAs and returns the first match in playing order.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose own uri is null.
            if ((uri != null) && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id, whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Only the ids are compared, so two playlists with different tracks can still be the same.
        return (other != null) && ((playlistId == null) ? (other.playlistId == null) : playlistId.equals(other.playlistId));
    }

    /** The same entries in the same order. */
    public boolean isEqual(Playlist other) {
        // Compares items, the playing order, so a shuffled and an unshuffled copy of the same
        // tracks are not equal.
        if ((other == null) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks (uris) in the same order. */
    public boolean hasSameTracks(Playlist other) {
        if ((other == null) || (other.items.size() != items.size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Unlike isEqual, entries are compared with AudioItem.isSameTrack rather than
            // isSameAs.
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the tracks in a random order. The current track stays current and comes first, so the
     * others all play after it.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // sequence is left untouched, so the given order can be restored later. With no current
        // track the whole list is shuffled and currentIndex stays -1.
        Collections.shuffle(items);
        if (current != null) {
            // remove(Object) finds the current item by equals before it goes back to the front.
            // Example: with B current, a shuffle to [C, A, B] becomes [B, C, A] with index 0.
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
        shuffled = true;
    }

    /**
     * Moves to the next track and says whether there is one to play. At the end of a track
     * ONE_TRACK keeps the current one, and after the last one only ALL_TRACKS goes back to the
     * first; a MANUAL next always goes round.
     */
    public boolean advance(AdvanceReason reason) {
        // applyShuffleMode runs first, so a mode changed since the last move reorders items before
        // the next index is taken from the new order.
        applyShuffleMode();
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // ONE_TRACK repeats only on COMPLETED and only with a current track. With -1 the code
        // falls through, and next becomes 0.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return true;
        }
        int next = currentIndex + 1;
        // Example with 3 tracks at index 2: COMPLETED under OFF or ONE_TRACK... ONE_TRACK already
        // returned, so under OFF the result is false and the index stays 2, while ALL_TRACKS or a
        // MANUAL next goes to 0.
        if (next >= items.size()) {
            if ((reason == AdvanceReason.COMPLETED) && (repeatMode != RepeatMode.ALL_TRACKS)) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /** Moves to the previous track, from the first one to the last. */
    public boolean previous() {
        applyShuffleMode();
        if (items.isEmpty()) {
            currentIndex = -1;
            return false;
        }
        // From -1, with no current track, this also goes to the last track.
        currentIndex = (currentIndex > 0) ? currentIndex - 1 : items.size() - 1;
        return true;
    }

    /**
     * The screens set shuffleMode directly; the order follows it when the track changes.
     * SEQUENTIAL puts the tracks back in their order, keeping the current track.
     */
    private void applyShuffleMode() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
        }
        else if (shuffled) {
            // The current item is looked up again in the given order. Example: given [A, B, C],
            // shuffled to [C, A, B] with A current at 1; restoring gives index 0.
            AudioItem current = getCurrentItem();
            items.clear();
            items.addAll(sequence);
            currentIndex = (current != null) ? items.indexOf(current) : -1;
            shuffled = false;
        }
    }

    /**
     * The arguments arrive in resource-array order and are passed to AudioItem as title,
     * description, file and type.
     */
    private static AudioItem readTrack(String file, String title, String description, String type) {
        return new AudioItem(title, description, file, AudioItem.TrackType.fromName(type));
    }

    /**
     * Makes a playlist from the screen's four string arrays (files, titles, descriptions, types).
     */
    public static class PlaylistBuilder {
        public String playlistKey;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        private final ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] types = resources.getStringArray(typesId);
            // The loop runs over files, so titles, descriptions and types must be at least as
            // long. Each call appends, so two calls join both sets.
            for (int i = 0; i < files.length; i++) {
                tracks.add(readTrack(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // Playlist copies the list, so build may be called again. Under SHUFFLE the first
            // track stays first, since shuffle keeps the current one at the front.
            Playlist playlist = new Playlist(playlistKey, source, tracks);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Makes a playlist from the four arrays like PlaylistBuilder, but fetches each M3U playlist
     * entry and puts its entries in its place. An entry whose playlist cannot be fetched is left
     * out. Runs on a worker thread; cancel stops it at the next entry or line.
     */
    public static class PlaylistExpander {
        public String title;
        public String description;
        public String author;
        public String genre;
        private final String playlistId;
        private final PlaylistSource source;
        /**
         * files starts empty, so build without withTracks gives an empty playlist. The arrays are
         * kept as given, not copied, and the same length rule as in PlaylistBuilder applies.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled = false;
        private volatile boolean started = false;
        private volatile boolean finished = false;

        public PlaylistExpander(String playlistId, PlaylistSource source) {
            this.playlistId = playlistId;
            this.source = source;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when cancelled. */
        public Playlist build() {
            // started is set before the loop and finished after it, so isRunning is true only
            // while the loop runs.
            started = true;
            ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                AudioItem track = readTrack(files[i], titles[i], descriptions[i], types[i]);
                if (track.trackType == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // Any IOException drops that whole playlist entry, including a malformed
                        // uri on one of its lines, and the loop goes on.
                        tracks.addAll(fetchEntries(track));
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    tracks.add(track);
                }
            }
            finished = true;
            if (cancelled) {
                // Entries read before the cancel are discarded as well, since the result is null.
                return null;
            }
            // Playlist copies the list. The modes stay at their defaults, and className is not set
            // here.
            Playlist playlist = new Playlist(playlistId, source, tracks);
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            return playlist;
        }

        /**
         * Reads an M3U file. "#EXTINF:length,title" names the entry on the next line; a length of
         * -1 marks a live stream. Entries without a title are named by their uri, and relative
         * uris are taken from the playlist's location.
         */
        private List<AudioItem> fetchEntries(AudioItem playlistItem) throws IOException {
            ArrayList<AudioItem> entries = new ArrayList<AudioItem>();
            // base is also the URL that relative lines resolve against.
            URL base = new URL(playlistItem.uri);
            HttpURLConnection connection = (HttpURLConnection) base.openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String entryTitle = null;
                boolean live = false;
                String line;
                // cancelled is checked before each line, so a cancel ends the read with the
                // entries so far, which build then drops.
                while (!cancelled && ((line = reader.readLine()) != null)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // 8 is the length of "#EXTINF:". "#EXTINF:-1,Radio" gives length "-1",
                        // live true and title "Radio", while "#EXTINF:120" with no comma gives a
                        // null title.
                        String length = (comma < 0) ? line.substring(8) : line.substring(8, comma);
                        live = length.trim().startsWith("-");
                        entryTitle = (comma < 0) ? null : line.substring(comma + 1).trim();
                    }
                    else if ((line.length() > 0) && !line.startsWith("#")) {
                        String uri = new URL(base, line).toString();
                        String name = ((entryTitle != null) && (entryTitle.length() > 0)) ? entryTitle : uri;
                        entries.add(new AudioItem(name, playlistItem.description, uri,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.AUDIO));
                        // The title and the live mark apply to one entry only, so they are reset
                        // after it.
                        entryTitle = null;
                        live = false;
                    }
                }
                reader.close();
            }
            finally {
                connection.disconnect();
            }
            return entries;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files folder, or loads one from it. The file
     * holds the time it was saved, which load gives as lastModified.
     */
    public static class PlaylistLoader {
        public enum CancelReason {
            NONE, CANCELLED
        }

        /**
         * Set from another thread to stop load or read between lines or tracks; any value other
         * than NONE counts as cancelled.
         */
        public volatile CancelReason cancelReason = CancelReason.NONE;
        /** The time the loaded or saved file was written, in ms since 1970. */
        public long lastModified = 0L;
        private final Playlist playlist;
        /**
         * Holds the parsed file between load and read. It stays null when load has not run, was
         * cancelled or failed to parse.
         */
        private JSONObject json = null;
        private volatile boolean failed = false;
        private volatile boolean started = false;
        private volatile boolean finished = false;

        /** A loader that loads. */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason != CancelReason.NONE;
        }

        /** Whether the file that was loaded is not a saved playlist. */
        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        /**
         * Reads the file; FileNotFoundException when there is none. read then gives its playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // finished is set in finally, so isRunning turns false even when openFileInput throws.
            started = true;
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
                StringBuilder text = new StringBuilder();
                try {
                    String line;
                    while (!isCancelled() && ((line = reader.readLine()) != null)) {
                        text.append(line).append('\n');
                    }
                }
                finally {
                    reader.close();
                }
                // A cancel during the read leaves json and lastModified as they were, so read then
                // returns null on a fresh loader.
                if (!isCancelled()) {
                    try {
                        json = new JSONObject(text.toString());
                        // A file without a "saved" value fails the same way as text that does not
                        // parse.
                        lastModified = json.getLong("saved");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        json = null;
                        failed = true;
                    }
                }
            }
            finally {
                finished = true;
            }
        }

        /** The playlist of the loaded file, or null when none was loaded or it is cancelled. */
        public Playlist read(Context context) {
            Playlist result = null;
            // The tracks are parsed again on each call, so every call returns a new Playlist.
            if ((json != null) && !isCancelled()) {
                try {
                    JSONArray array = json.getJSONArray("tracks");
                    ArrayList<AudioItem> tracks = new ArrayList<AudioItem>();
                    for (int i = 0; (i < array.length()) && !isCancelled(); i++) {
                        JSONObject track = array.getJSONObject(i);
                        AudioItem item = new AudioItem(text(track, "title"), text(track, "description"),
                                text(track, "uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                        item.artist = text(track, "artist");
                        item.album = text(track, "album");
                        item.year = text(track, "year");
                        tracks.add(item);
                    }
                    if (!isCancelled()) {
                        // The tracks come back in saved order, so items and sequence match and the
                        // saved position is right for items. A saved -1 or an index out of range
                        // leaves no current track.
                        result = new Playlist(text(json, "playlistId"), PlaylistSource.valueOf(json.getString("source")), tracks);
                        result.title = text(json, "title");
                        result.description = text(json, "description");
                        result.author = text(json, "author");
                        result.genre = text(json, "genre");
                        result.className = text(json, "className");
                        result.folder = text(json, "folder");
                        result.setCurrentIndex(json.getInt("currentIndex"));
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return result;
        }

        /** Writes the playlist, its tracks in their own order, with the time it is saved. */
        public void save(Context context, String filename) throws IOException {
            started = true;
            try {
                // now is written into the file, and it becomes lastModified only after the write
                // has succeeded.
                long now = System.currentTimeMillis();
                JSONObject file = new JSONObject();
                file.put("saved", now);
                file.put("playlistId", playlist.playlistId);
                file.put("source", playlist.source.name());
                file.put("title", playlist.title);
                file.put("description", playlist.description);
                file.put("author", playlist.author);
                file.put("genre", playlist.genre);
                file.put("className", playlist.className);
                file.put("folder", playlist.folder);
                // A position in sequence, the order the tracks are written in, not in items; -1
                // when there is no current track.
                file.put("currentIndex", playlist.sequence.indexOf(playlist.getCurrentItem()));
                JSONArray array = new JSONArray();
                // Writing sequence instead of items means a shuffled playlist is saved in its
                // given order.
                for (AudioItem item : playlist.sequence) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("type", item.trackType.name());
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out of the file and text() reads them back as null.
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    array.put(track);
                }
                file.put("tracks", array);

                // MODE_PRIVATE replaces any earlier file with the same name.
                Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(file.toString());
                }
                finally {
                    writer.close();
                }
                lastModified = now;
            }
            catch (JSONException e) {
                // JSON errors are passed on as IOException, so callers catch only one exception
                // type.
                throw new IOException(e);
            }
            finally {
                // finished is set even when the save fails, so isRunning never stays true.
                finished = true;
            }
        }

        /** A missing value (put as null) reads back as null. */
        private static String text(JSONObject object, String key) {
            // isNull is true both for a missing key and for an explicit JSON null, and either one
            // gives null instead of optString's fallback.
            return object.isNull(key) ? null : object.optString(key);
        }
    }
}
