/*
 * Marks one URI as downloaded in a named cache file. It takes the map that AudioCacheService holds
 * under AUDIO_CACHE_FILENAME; if there is none, it loads the file into a fresh map. It then sets
 * the path, the downloaded flag and status DOWNLOADED, and saves the map. A SAVED broadcast passes
 * the path and the autoplay extras back to the sender, and any IOException gives ERROR instead;
 * both broadcasts carry KEY.
 */
package com.zalnoren.chleh2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not the
 * cache service's current one, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.zalnoren.chleh2018.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                try {
                    // A missing file only means the map starts empty, so the first download
                    // recorded for a name creates its file.
                    map.load(this, filename);
                } catch (FileNotFoundException e) {
                }
            }
            map.setItemPath(key, path);
            map.setCached(key, true);
            // On a registered map this may notify that map's status listener; a freshly loaded map
            // has none.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result = new Intent("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra(EXTRA + "PATH", path);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast selects the Parcelable overload of putExtra; an absent AUTOPLAY_INTENT is
            // passed on as null.
            result.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
            result = new Intent("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
