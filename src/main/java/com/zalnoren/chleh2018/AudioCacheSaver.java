/*
 * Saves a registered cache map from a foreground IntentService. On creation it posts a
 * low-importance notification; then, for each request, it looks up the map AudioCacheService holds
 * under the FILENAME extra and writes it with save. The outcome goes out as a local broadcast
 * ending in SAVED or ERROR that carries the filename. A name with no registered map counts as
 * ERROR, just like a failed write.
 */
package com.zalnoren.chleh2018;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app file of that name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.zalnoren.chleh2018.extra.FILENAME";
    private static final int NOTIFICATION_ID = 0xCAC4E;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For services started with startForegroundService: a small notification on channel "audio_cache".
     */
    static void enterForeground(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The SDK check comes first, so getNotificationChannel, which only exists from Android O
        // on, is never reached on older versions. The channel is created only when it is not there
        // yet and is reused after that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null) {
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // startForeground has to follow startForegroundService soon after the start.
        // AudioCacheUpdater uses this same id and channel, so both services show the same kind of
        // notification.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle(service.getString(R.string.audio_cache_saving))
            .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance, before the first intent is handled, so every
        // queued request is handled in the foreground.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        if (map != null) {
            try {
                map.save(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent("com.zalnoren.chleh2018.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
