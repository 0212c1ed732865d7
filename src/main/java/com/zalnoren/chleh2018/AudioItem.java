/*
 * Describes one track by URI, title, description and type, plus artist, album and year, which
 * default to "". An item travels between components as a Parcelable and is stored as JSON; both
 * forms carry the same seven fields. isSameItem compares only normalized URIs, while equals and
 * hashCode use every field.
 */
package com.zalnoren.chleh2018;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. For an asset the uri is relative to the playlist folder.
 */
public class AudioItem implements Parcelable {

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.URL);

    public String title, artist = "", album = "", year = "", uri, description;
    public Type type;

    public enum Type {
        ASSET, FILE, URL, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }

        /** Reads a track type string of the resources ("asset", "stream", ...); unknown ones are URL. */
        static Type fromString(String s) {
            // Matching ignores case, so "stream" and "STREAM" both give STREAM; null or any
            // unmatched string falls back to URL.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(s))
                    return type;
            }
            return URL;
        }
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    private AudioItem(Parcel in) {
        // Reads in exactly the order that writeToParcel wrote: first the four constructor
        // arguments, then artist, album and year.
        this(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        // A web link of type STREAM is played live and is not downloadable; a local path fails
        // isWebLink.
        return isWebLink() && !type.isStream();
    }

    /** True for a .pls or .m3u link, which the expander replaces by the entries it lists. */
    public boolean isPlaylistLink() {
        // The query and fragment are cut before the suffix test, so "list.M3U?x=1" becomes
        // "list.m3u" and matches. Locale.US keeps the lower-casing the same whatever the device
        // locale is.
        String path = uri.split("[?#]")[0].toLowerCase(Locale.US);
        return path.endsWith(".pls") || path.endsWith(".m3u");
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        uri = uri.trim();
        // Trimming comes first, and then only one trailing slash is removed: " a/b// " becomes
        // "a/b/".
        return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        // Two nulls count as the same item and a single null does not; otherwise the URIs must
        // match ignoring case and one trailing slash, whatever the titles are.
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title) && type == other.type
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items have equal hashes.
        return Objects.hash(uri, title, type, description, artist, album, year);
    }

    JSONObject toJson() throws JSONException {
        // The type is stored by enum name and read back with valueOf, so renaming a constant makes
        // stored items unreadable.
        return new JSONObject().put("uri", uri).put("title", title).put("description", description)
                .put("type", type.name()).put("artist", artist).put("album", album).put("year", year);
    }

    static AudioItem fromJson(JSONObject json) {
        AudioItem item = new AudioItem(json.optString("uri"), json.optString("title"),
                json.optString("description"), Type.valueOf(json.optString("type")));
        // optString gives "" for a missing key, the same default the constructor path gives these
        // three fields.
        item.artist = json.optString("artist");
        item.album = json.optString("album");
        item.year = json.optString("year");
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
