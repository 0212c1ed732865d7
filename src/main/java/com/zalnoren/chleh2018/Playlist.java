/*
 * Playlists come from two sources. PlaylistExpander builds one from resource arrays, swapping .pls
 * and .m3u links for the streams they list. PlaylistFileLoader reads saved JSON, which the loader
 * constructor turns back into a Playlist, and write stores toJson plus a timestamp. Callers read
 * and move the cursor through index checks that ignore out-of-range values. next and previous both
 * go through move, which applies the play mode and the repeat mode. The expander and the loader
 * keep their progress in volatile state fields, so other threads can read them while work runs.
 */
package com.zalnoren.chleh2018;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one player screen and a cursor over them. The cursor moves in play order: the
 * list order, or shuffleOrder (a permutation of the item indexes) when the mode is SHUFFLE.
 */
public class Playlist {

    public String name, id, ownerClassName, folder;
    public Mode mode;
    public LoadMode loadMode;
    public RepeatMode repeatMode;
    public long timestamp;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.State state = AudioService.State.Stopped;
    public String title, description, artist, artwork;
    /**
     * This is -1 when no track is current; build and the loader constructor set it, and
     * setCurrentIndex and move change it.
     */
    private int currentIndex = -1;

    public enum Mode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    public enum ChangeReason { MANUAL, TRACK_COMPLETED }

    /**
     * Only build uses this; it fills every field itself.
     */
    private Playlist() {
    }

    /** Builds the playlist the loader read; its state starts Stopped whatever played when it was saved. */
    public Playlist(PlaylistFileLoader loader, Context context, byte flags) {
        JSONObject json = loader.json;
        name = json.optString("name", null);
        id = json.optString("id", null);
        ownerClassName = json.optString("ownerClassName", null);
        folder = json.optString("folder", null);
        // optString gives "" when a key is missing, so the saved file must hold valid enum names;
        // otherwise valueOf throws IllegalArgumentException.
        mode = Mode.valueOf(json.optString("mode"));
        loadMode = LoadMode.valueOf(json.optString("loadMode"));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode"));
        // The time comes from the loader, which read the "timestamp" key that write added next to
        // toJson.
        timestamp = loader.timestamp;
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; i < array.length(); i++)
            items.add(AudioItem.fromJson(array.optJSONObject(i)));
        shuffleOrder = new ArrayList<>();
        array = json.optJSONArray("shuffleOrder");
        for (int i = 0; i < array.length(); i++)
            shuffleOrder.add(array.optInt(i));
        // The saved index is taken without a range check; getItem, isCurrent and getCurrentItem
        // check it again on every use.
        currentIndex = json.optInt("currentIndex", -1);
        title = json.optString("title", null);
        description = json.optString("description", null);
        artist = json.optString("artist", null);
        artwork = json.optString("artwork", null);
    }

    /**
     * JSONObject.put with a null value removes the key, so null fields are left out, and
     * optString(key, null) reads them back as null. The timestamp is not part of this object;
     * write adds it.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
            array.put(item.toJson());
        return new JSONObject().put("name", name).put("id", id).put("ownerClassName", ownerClassName)
                .put("folder", folder).put("mode", mode.name()).put("loadMode", loadMode.name())
                .put("repeatMode", repeatMode.name()).put("items", array)
                .put("shuffleOrder", new JSONArray(shuffleOrder)).put("currentIndex", currentIndex)
                .put("title", title).put("description", description).put("artist", artist).put("artwork", artwork);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        return isValidIndex(i) ? items.get(i).uri : null;
    }

    public int getCurrentIndex() {
        // An empty list reports -1 even if currentIndex still holds an old value.
        return size() == 0 ? -1 : currentIndex;
    }

    public void setCurrentIndex(int i) {
        // Invalid indexes are ignored, so this cannot set the cursor back to -1.
        if (isValidIndex(i))
            currentIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public boolean isSameAs(Playlist other) {
        // Playlists are matched by id alone, so two playlists without an id count as the same.
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * A completed track is played again under ONE_TRACK. Otherwise the cursor moves on, and past
     * the end it wraps to the start only under ALL_TRACKS; else it stays and false is returned.
     */
    public boolean next(ChangeReason reason) {
        // ONE_TRACK applies only when a track completes; a MANUAL next still moves the cursor.
        if (size() > 0 && reason == ChangeReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        return move(1);
    }

    public boolean previous() {
        return move(-1);
    }

    private boolean move(int step) {
        if (size() == 0)
            return false;
        boolean shuffled = mode == Mode.SHUFFLE;
        // Under SHUFFLE the step is taken in shuffleOrder, not in items. For example, with
        // shuffleOrder [2, 0, 1] and currentIndex 0, the position is 1 + 1 = 2 and the new index
        // is 1. With no current track, indexOf(-1) is -1, so next starts at the first entry. This
        // relies on shuffleOrder having one entry for each item.
        int position = (shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex) + step;
        if (!isValidIndex(position)) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Under ALL_TRACKS, going before the start wraps to the last position, and going past
            // the end wraps to the first.
            position = position < 0 ? size() - 1 : 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    public void shuffle() {
        // A fresh permutation of 0 to size()-1. It must be rebuilt whenever the item count
        // changes, or move can index outside shuffleOrder.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    public static boolean isExpandable(Context context) {
        // Returns true when any track resource is a .pls or .m3u link that addTracks would expand.
        for (String file : context.getResources().getStringArray(R.array.Audio494269_track_files)) {
            if (new AudioItem(file, "", "", AudioItem.Type.URL).isPlaylistLink())
                return true;
        }
        return false;
    }

    public static void checkState() {
    }

    /**
     * Builds a playlist from the track resource arrays. addTracks replaces each playlist link
     * (.pls or .m3u) by the streams it lists, fetched over HTTP; setTracks copies the arrays only.
     */
    public static class PlaylistExpander {

        private static final Pattern KEY_LINE = Pattern.compile("([A-Za-z]+)(\\d*)=(.*)");

        public String id, name, ownerClassName, title, description, artist, artwork;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public Mode playlistMode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * This is volatile because other threads poll it while addTracks runs.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        private volatile boolean cancelled;
        private final List<AudioItem> items = new ArrayList<>();

        public enum ExpandState { FROM_RESOURCES, PENDING, RUNNING, DONE, CANCELLED, FAILED }

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The four arrays are parallel and must each be at least files.length long. Any earlier
         * items are dropped first.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
            return this;
        }

        /** A link that cannot be fetched, or lists nothing, stays in the list as it was. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Unlike setTracks, this appends to the items already collected.
            state = ExpandState.RUNNING;
            // A cancel is checked only between files, so a fetch that has started still runs to
            // its end or its 3 s timeout.
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i]));
                // Only playlist links are fetched; every other file is added as it is.
                List<AudioItem> entries = item.isPlaylistLink() ? fetchEntries(item) : null;
                if (entries == null || entries.isEmpty())
                    items.add(item);
                else
                    items.addAll(entries);
            }
            // The final state is set even after cancel, so a cancelled run ends as CANCELLED
            // rather than DONE.
            state = cancelled ? ExpandState.CANCELLED : ExpandState.DONE;
            return this;
        }

        /** Reads a .pls (FileN= / TitleN=) or .m3u (#EXTINF title, then the URL) playlist; null when it fails. */
        private static List<AudioItem> fetchEntries(AudioItem link) {
            // The LinkedHashMap keeps entries in the order their keys first appear. .pls keys are
            // the entry numbers and .m3u keys are "m3u" plus the count so far. Since .pls numbers
            // are digits only, the two kinds never clash.
            Map<String, AudioItem> entries = new LinkedHashMap<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(link.uri).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(3000);
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    String extTitle = null;
                    for (String line; (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        Matcher matcher = KEY_LINE.matcher(line);
                        if (matcher.matches()) {
                            // Keys are compared in lower case, so "FILE2" and "file2" fill the
                            // same entry, and a File line and a Title line with the same number
                            // make one track. Keys such as NumberOfEntries are ignored.
                            String key = matcher.group(1).toLowerCase(Locale.US);
                            if (key.equals("file"))
                                entry(entries, matcher.group(2), link).uri = matcher.group(3).trim();
                            else if (key.equals("title") && !matcher.group(3).trim().isEmpty())
                                entry(entries, matcher.group(2), link).title = matcher.group(3).trim();
                        } else if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                            // "#EXTINF:123,Artist - Song" gives "Artist - Song". With no comma,
                            // indexOf is -1, so the whole line is kept.
                            extTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith("[")) {
                            AudioItem entry = entry(entries, "m3u" + entries.size(), link);
                            entry.uri = line;
                            if (extTitle != null && !extTitle.isEmpty())
                                entry.title = extTitle;
                            // An #EXTINF title applies only to the URL line that follows it.
                            extTitle = null;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ex) {
                // Any network or read failure makes the caller keep the link as a single item.
                return null;
            }
            List<AudioItem> result = new ArrayList<>();
            for (AudioItem entry : entries.values()) {
                // Entries that got a Title line but no File line keep their empty URI and are
                // dropped here.
                if (!entry.uri.isEmpty())
                    result.add(entry);
            }
            return result;
        }

        private static AudioItem entry(Map<String, AudioItem> entries, String key, AudioItem link) {
            AudioItem entry = entries.get(key);
            if (entry == null) {
                // A new entry inherits the link's title and description, so an entry without its
                // own title still shows the link's title.
                entry = new AudioItem("", link.title, link.description, AudioItem.Type.STREAM);
                entries.put(key, entry);
            }
            return entry;
        }

        /** The playlist's folder is its id; the cursor starts on the first track. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.ownerClassName = ownerClassName;
            playlist.folder = id;
            playlist.mode = playlistMode;
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = System.currentTimeMillis();
            // The list is copied, so a later addTracks on this expander does not change the built
            // playlist.
            playlist.items = new ArrayList<>(items);
            // A shuffle order is always built, so switching to SHUFFLE later finds one ready.
            playlist.shuffle();
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.artwork = artwork;
            return playlist;
        }

        public void cancel() {
            // The state shows CANCELLED at once; a running addTracks stops before its next file
            // and sets CANCELLED again.
            cancelled = true;
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files, with the time it was built. */
    public static class PlaylistFileLoader {

        public long timestamp;
        public volatile FileState state;
        private final Playlist playlist;
        /**
         * The Playlist constructor reads this directly after load has filled it.
         */
        private JSONObject json;

        public enum FileState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        public PlaylistFileLoader() {
            this(null);
        }

        public PlaylistFileLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // Progress is published through the volatile state, so other threads can watch the
            // load.
            state = FileState.LOADING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                // The whole file is buffered first and then decoded as UTF-8, so a multi-byte
                // character split across reads is not broken.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.optLong("timestamp");
            } catch (JSONException ex) {
                throw new IOException(ex);
            } finally {
                // A state changed away from LOADING during the read is left as it is. Otherwise
                // the load ends as DONE when the JSON parsed, and as FAILED when reading or
                // parsing threw.
                if (state == FileState.LOADING)
                    state = json != null ? FileState.DONE : FileState.FAILED;
            }
        }

        /** Stores the playlist's timestamp, or now when it has none. */
        public void write(DataOutputStream out) throws IOException {
            // This needs a loader built with a playlist; the no-argument constructor leaves
            // playlist null.
            timestamp = playlist.timestamp != 0 ? playlist.timestamp : System.currentTimeMillis();
            try {
                // The stream is written to but not closed, so the caller still owns it.
                out.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException ex) {
                throw new IOException(ex);
            }
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }
    }
}
