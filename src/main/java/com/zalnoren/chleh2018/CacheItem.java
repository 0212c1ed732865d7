package com.zalnoren.chleh2018;

/**
 * One cache record. filename is its key, the source URI; path is the local file.
 */
public class CacheItem {

    public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem("");

    public boolean downloaded;
    public String filename;
    public String path = "";
    public int progress;
    public Status status = Status.NONE;

    public CacheItem(String filename) {
        this.filename = filename;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
