package com.zalnoren.chleh2018;

/**
 * Implemented by the cache service; status changes of a cache map go to its StatusListener.
 */
public interface AudioCacheCallback {

    interface StatusListener {
        void onStatusChange(String fileUri, CacheItem.Status status);
    }
}
