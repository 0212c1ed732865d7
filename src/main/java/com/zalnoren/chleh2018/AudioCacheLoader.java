/*
 * Loads a saved cache map in the background. It reads the app file named by the FILENAME extra
 * into a new map and registers that map with AudioCacheService under the same name. It then
 * reports the outcome as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 * Every broadcast carries the filename and passes on the request's MERGE_AND_DELETE flag, which
 * defaults to false.
 */
package com.zalnoren.chleh2018;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new cache map and registers it with AudioCacheService under that name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.zalnoren.chleh2018.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.load(this, filename);
            // Registered before LOADED, whose receiver looks the map up.
            AudioCacheService.putCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.zalnoren.chleh2018.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
