/*
 * Keeps one CacheItem per source URI in a concurrent map. A record is created on the first write
 * for its URI, and reads of unknown URIs get a shared empty record instead of null. The setters
 * change path, flag, progress and status, and only an actual status change notifies
 * statusListener. newDownloadPath picks a free file name in the external cache directory, and
 * merge adds records that another map has and this one lacks. save and load turn the records into
 * a JSON object keyed by URI, stored in a private app file.
 */
package com.zalnoren.chleh2018;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache records keyed by source URI. Saved to and loaded from an app file as JSON.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String fileUri, String filePath, boolean success);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public AudioCacheCallback.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * ConcurrentHashMap makes computeIfAbsent and putIfAbsent atomic and allows iteration while
     * entries change; it rejects a null URI as key with NullPointerException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(String sourceUri) {
        // Creates the record on first use, so every setter works for a URI never seen before; the
        // new record takes the URI as its filename.
        return items.computeIfAbsent(sourceUri, CacheItem::new);
    }

    public void setCached(String sourceUri, boolean cached) {
        itemFor(sourceUri).downloaded = cached;
    }

    public void setProgress(String sourceUri, int percentage) {
        itemFor(sourceUri).progress = percentage;
    }

    public void setItemPath(String sourceUri, String path) {
        itemFor(sourceUri).path = path;
    }

    public void setStatus(String sourceUri, CacheItem.Status status) {
        CacheItem item = itemFor(sourceUri);
        // The listener fires only on a real change: setting DOWNLOADED twice notifies once.
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChange(sourceUri, status);
            }
        }
    }

    public CacheItem.Status getStatus(String sourceUri) {
        return getItem(sourceUri).status;
    }

    public boolean isCached(String sourceUri) {
        return getItem(sourceUri).downloaded;
    }

    public boolean hasItem(String sourceUri) {
        return items.containsKey(sourceUri);
    }

    public CacheItem getItem(String sourceUri) {
        CacheItem item = items.get(sourceUri);
        // An unknown URI gets the shared empty record (status NONE, not downloaded, path ""), so
        // the getters need no null check.
        return item != null ? item : CacheItem.empty();
    }

    public String getCachePath(String sourceUri) {
        return getItem(sourceUri).path;
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.zalnoren.chleh2018/files/audio_cache";
    }

    /**
     * A path in getDirectory() named after the URI's last segment, numbered when that file exists or
     * another item already holds it.
     */
    public String newDownloadPath(String sourceUri) {
        String name = Uri.parse(sourceUri).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // For a URI ending in /song.mp3 it tries song.mp3, then song-1.mp3, song-2.mp3 and so on,
        // until a name neither exists on disk nor belongs to another URI's record. A name whose
        // only dot is its first character, such as ".mp3", gets the counter at the end: ".mp3-1".
        for (int n = 1; file.exists() || isPathTaken(file.getPath(), sourceUri); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isPathTaken(String path, String sourceUri) {
        for (CacheItem item : items.values()) {
            // A path held by sourceUri's own record does not count as taken here; only a file that
            // already exists on disk makes it move on.
            if (path.equals(item.path) && !item.filename.equals(sourceUri)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the other map's items this map lacks.
     */
    public void merge(AudioCacheMap other) {
        for (CacheItem item : other.items.values()) {
            // Existing records win: for a URI present in both maps, this map's record stays. Added
            // records are the same objects as in the other map, so later changes through either
            // map show in both.
            items.putIfAbsent(item.filename, item);
        }
    }

    void save(Context context, String filename) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (CacheItem item : items.values()) {
                // Each record becomes an object with path, downloaded, progress and status under
                // its URI key. The status is stored by enum name, and load reads it back with
                // valueOf.
                json.put(item.filename, new JSONObject().put("path", item.path).put("downloaded", item.downloaded)
                    .put("progress", item.progress).put("status", item.status.name()));
            }
            // MODE_PRIVATE replaces whatever the file held before.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes("UTF-8"));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Adds the items saved in the app file; FileNotFoundException when it is missing.
     */
    void load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reads the whole file into memory before parsing, 8192 bytes at a time.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                CacheItem item = new CacheItem(keys.next());
                JSONObject values = json.getJSONObject(item.filename);
                item.path = values.getString("path");
                item.downloaded = values.getBoolean("downloaded");
                item.progress = values.getInt("progress");
                item.status = CacheItem.Status.valueOf(values.getString("status"));
                // put replaces an in-memory record with the same URI; records that the file lacks
                // are kept.
                items.put(item.filename, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
