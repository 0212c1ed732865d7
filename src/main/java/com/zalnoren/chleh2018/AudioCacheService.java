/*
 * Keeps an in-memory index of cached audio files, one AudioCacheMap per cache filename, and drives
 * the helper services that download files, load and save the index, and record downloads into
 * other indexes. Requests arrive as onStartCommand actions or as direct calls such as download,
 * deleteCached and setCurrentFilename. Results return as local broadcasts to the four inner
 * receivers, which update item status, downloadingSet and pendingCount and then send AudioCache
 * broadcasts of their own. The service holds a foreground notification while pendingCount is above
 * zero; when the count falls back to zero it saves the current index if lastChangeTime is later
 * than lastSaveTime, then leaves the foreground. loadingFilename and savingFilename record the
 * load and save in flight so that a repeat for the same name is skipped, pendingFilename holds a
 * load until the running save reports back, and the static audioCacheMaps registry, shared by
 * every instance, holds the maps by filename.
 */
package com.zalnoren.chleh2018;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service to cache audio files. Downloads, cache loading and cache saving are delegated to other services and their
 * results are received through local broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Filename currently being edited or empty String
     */
    String currentFilename = "";

    /**
     * Filename of a cache file being loaded or null
     */
    private String loadingFilename;

    /**
     * Filename of a cache file being saved or null
     */
    private String savingFilename;

    /**
     * Queued filename of a cache file to load after saving is complete or empty String
     */
    private String pendingFilename = "";

    /**
     * Time at which the last cache change was detected
     */
    private long lastChangeTime;

    /**
     * Time at which the last cache save was detected
     */
    private long lastSaveTime;

    /**
     * BroadcastReceiver to catch FileDownloader messages about downloads
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * BroadcastReceiver to catch AudioCacheSaver messages about saving the cache to disk
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * BroadcastReceiver to catch AudioCacheLoader messages about loading the cache from disk
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * BroadcastReceiver to catch AudioCacheUpdater messages
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional listener that statusListener forwards each status change to after the STATUS_CHANGE
     * broadcast; while it is null only the broadcast goes out.
     */
    private AudioCacheCallback.StatusListener callback;
    /**
     * Obtained in onCreate and used both to create the notification channel and to repost progress
     * under the same id that startForeground uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the one download
     * notification instead of producing new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads handed to FileDownloader whose end has not yet been seen. Each release
     * path clamps it at zero; on reaching zero it saves if changed and drops the foreground.
     * Example: two downloads raise it to 2, the first DOWNLOADED lowers it to 1 and the
     * notification stays, and the second lowers it to 0, which triggers the save and
     * stopForeground.
     */
    private int pendingCount;
    /**
     * Assigned in onCreate; every broadcast helper and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Collection of URIs being downloaded
     */
    private Set<String> downloadingSet;

    /**
     * Object which implements the calls to delete a cached file
     */
    private AudioCacheMap.DeleteListener deleteListener = (fileUri, filePath, success) -> {
        // AudioCacheMap calls this when it has tried to remove a cached file: success becomes a
        // DELETED broadcast, failure an ERROR broadcast whose localized message names the path.
        if (success) {
            broadcastDeleted(fileUri, filePath);
        } else {
            broadcastErrorFor(fileUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * The cache for the current filename
     */
    AudioCacheMap audioCache = new AudioCacheMap(deleteListener);

    /**
     * Map of AudioCacheMap objects associated with different filenames.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Object which implements the calls to notify of status changes
     */
    private AudioCacheCallback.StatusListener statusListener = (fileUri, status) -> {
        // Stamping the time on every status change is what makes isChanged true, so the next
        // saveIfChanged writes the index.
        lastChangeTime = System.currentTimeMillis();

        // LocalBroadcast message with new status values
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string rather than as the enum value
        // itself.
        localIntent.putExtra("com.zalnoren.chleh2018.extra.STATUS", status.name());
        localIntent.putExtra("com.zalnoren.chleh2018.extra.FILE", fileUri);
        localBroadcastManager.sendBroadcast(localIntent);

        // Checked on each call, so the callback can be set or cleared at any time without
        // affecting the broadcast above.
        if (callback != null) {
            callback.onStatusChange(fileUri, status);
        }
    };

    /**
     * Stores map under filename in the static registry, creating the registry on first use; a null
     * map removes the entry and a null or empty filename is ignored. Because the registry is
     * static, entries outlive a service instance and are seen by every caller of getCacheMap.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (null == filename || filename.length() == 0) {
            return;
        }
        if (null == AudioCacheService.audioCacheMaps) {
            AudioCacheService.audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (null != AudioCacheService.audioCacheMaps) {
            if (null != map) {
                AudioCacheService.audioCacheMaps.put(filename, map);
            } else {
                AudioCacheService.audioCacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty key, before the first putCacheMap, or when nothing is
     * stored under filename.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return null != filename && filename.length() > 0 && null != AudioCacheService.audioCacheMaps ? AudioCacheService.audioCacheMaps.get(filename) : null;
    }

    /**
     * filename must not be null. Returns true only once markNotFound has stored the flag for
     * filename; an empty filename always yields false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean returnValue = false;
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != preferences) {
                returnValue = preferences.getBoolean("notfound_" + filename, false);
            }
        }
        return returnValue;
    }

    /**
     * The preferences name "AudioCacheService" and the key "notfound_" + filename must match
     * isNotFound. apply writes asynchronously, and the flag is only ever set to true.
     */
    private static void markNotFound(Context context, String filename) {
        if (null != filename && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != preferences) {
                SharedPreferences.Editor editor = preferences.edit();
                if (null != editor) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * @return True if the cache was changed more recently than it was saved, false otherwise
     */
    private boolean isChanged() {
        // Both times start at 0, so a fresh instance reports unchanged until its first status
        // change or load. Example: a change stamped at 1000 with the last save confirmed at 900
        // gives true; a SAVED confirmation stamped at 1200 then makes it false until the next
        // change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE; used for saver and loader failures and
     * for downloader errors that carry no message.
     */
    final void broadcastError() {
        // LocalBroadcast message with error
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.FILE", "");
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sends ERROR carrying both the item URI and a message, which lets receivers tell it apart
     * from the bare broadcastError form.
     */
    final void broadcastErrorFor(String file, String message) {
        // LocalBroadcast message with error
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.FILE", file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Uses the FILENAME extra, naming a cache file rather than an item; it is sent only for saver
     * and loader cancellations, while a cancelled download sends no AudioCache broadcast of its
     * own.
     */
    final void broadcastCancelled(String file) {
        // LocalBroadcast message with cancelled cache
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent after a plain load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String file) {
        // LocalBroadcast message with loaded cache
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.FILENAME", file);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent when FileDownloader reports DOWNLOADED for the current cache and when AudioCacheUpdater
     * reports SAVED for another cache file.
     */
    final void broadcastDownloaded(String sourceUri, String destPath) {
        // LocalBroadcast message with download
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", sourceUri);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.TO_PATH", destPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String sourceUri, String destPath) {
        // LocalBroadcast message with deletion
        Intent localIntent = new Intent();
        localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", sourceUri);
        localIntent.putExtra("com.zalnoren.chleh2018.extra.TO_PATH", destPath);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sets the cached status of the item with the given URI in the current cache
     *
     * @param sourceUri Item URI
     * @param cached True or false
     */
    public final void setItemCached(String sourceUri, boolean cached) {
        // audioCache is null after onDestroy, so this and the other item setters do nothing once
        // the service has been destroyed.
        if (null != audioCache) {
            audioCache.setCached(sourceUri, cached);
        }
    }

    public final void setItemProgress(String sourceUri, int percentage) {
        if (null != audioCache) {
            audioCache.setProgress(sourceUri, percentage);
        }
    }

    public final void setItemStatus(String sourceUri, CacheItem.Status status) {
        if (null != audioCache) {
            audioCache.setStatus(sourceUri, status);
        }
    }

    /**
     * Returns true if item is cached
     *
     * @param sourceUri Item URI
     * @return True if the item is cached
     */
    public final boolean isCached(String sourceUri) {
        // Gives false after onDestroy as well as for unknown or uncached items.
        return null != audioCache && audioCache.isCached(sourceUri);
    }

    /**
     * Returns true if cache contains item
     *
     * @param sourceUri Item URI
     * @return True if it contains the item
     */
    public final boolean hasItem(String sourceUri) {
        return null != audioCache && audioCache.hasItem(sourceUri);
    }

    /**
     * Returns the CacheItem for the given key in the current cache
     *
     * @param sourceUri Item URI
     * @return CacheItem associated with key
     */
    public final CacheItem getItem(String sourceUri) {
        // Falls back to CacheItem.empty() instead of null, so callers can use the result without a
        // null check.
        return null != audioCache ? audioCache.getItem(sourceUri) : CacheItem.empty();
    }

    /**
     * Returns the path to the cached file for the given URI in the current cache
     *
     * @param sourceUri Item URI
     * @return Path to local file
     */
    public final String getCachePath(String sourceUri) {
        // An empty string stands for "no path", both after onDestroy and whatever the map returns
        // for unknown items.
        return null != audioCache ? audioCache.getCachePath(sourceUri) : "";
    }

    /**
     * Starts loading the given cache file unless it is already being loaded
     *
     * @param filename Filename
     */
    final void startLoader(String filename) {
        // Skips a null or empty name and a repeat of the load already recorded. loadingFilename is
        // cleared by the loader receiver on CANCELLED, FILE_NOT_FOUND, ERROR, and on LOADED for
        // the current file; a load of a different name simply replaces it.
        if (null == filename || filename.length() <= 0 || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.zalnoren.chleh2018.extra.FILENAME", filename);
        // Recorded before the service start so that a second request for the same name arriving
        // meanwhile is skipped.
        loadingFilename = filename;
        startService(intent);

        // Clearing the queued name here keeps the saver receiver from starting the same load a
        // second time once the running save reports back.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Only the filename travels in the intent; the map itself is placed in audioCacheMaps under
     * filename first. A second save for a filename still in savingFilename is skipped until a saver result
     * clears it.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (null == filename || filename.length() <= 0 || null == audioCacheMap || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filename, audioCacheMap);
        intent.putExtra("com.zalnoren.chleh2018.extra.FILENAME", filename);
        savingFilename = filename;
        // ContextCompat uses startForegroundService on Android O and later, which obliges the
        // started service to move itself to the foreground; on earlier versions it is a plain
        // startService.
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * If there are pending changes for the cache, save them
     */
    private void saveIfChanged() {
        // Only the current filename is saved; with currentFilename empty, startSaver returns
        // without doing anything.
        if (isChanged()) {
            startSaver(currentFilename, audioCache);
        }
    }

    /**
     * Saves the current map under filename even when filename is not currentFilename. A null or
     * empty filename, or one already being saved, does nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, audioCache);
    }

    /**
     * With no stored map for filename, a fresh map becomes current, is registered under filename,
     * and a load from disk starts. Otherwise the stored map is reused, with this service's
     * listeners bound to it.
     */
    final void setCurrentFilename(String filename, boolean isNew) {
        // getCacheMap also returns null for an empty filename, so setCurrentFilename("") installs
        // a fresh map; putCacheMap and startLoader then ignore the empty name, leaving nothing
        // registered or loaded, and currentFilename becomes "".
        AudioCacheMap storedMap = AudioCacheService.getCacheMap(filename);
        if (null == storedMap) { // No map for this filename yet
            audioCache = new AudioCacheMap(deleteListener);
            // The new map already received deleteListener through its constructor; only the status
            // listener still needs attaching.
            audioCache.statusListener = statusListener;
            AudioCacheService.putCacheMap(filename, audioCache);
            startLoader(filename);
        } else {
            // A stored map may hold listeners cleared by an earlier instance's onDestroy, or none
            // at all; rebinding makes its changes reach this instance.
            storedMap.deleteListener = deleteListener;
            storedMap.statusListener = statusListener;
            // With isNew, the items of the map that was current are merged into the stored one
            // before it becomes current, so they are kept; without isNew, or when both are the
            // same map, the stored map simply replaces the current one.
            if (isNew && null != audioCache && storedMap != audioCache) {
                storedMap.merge(audioCache);
                audioCache = storedMap;
            } else {
                audioCache = storedMap;
            }
        }
        currentFilename = filename;
    }

    final boolean isDownloading(String sourceUri) {
        // Null and empty downloadingSet both mean nothing is in flight, and a null URI counts as
        // not downloading.
        return null != downloadingSet && null != sourceUri && downloadingSet.contains(sourceUri);
    }

    private void addDownloading(String sourceUri) {
        // Created on demand; the receivers set it back to null when the last URI leaves it.
        if (null == downloadingSet) {
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(sourceUri);
    }

    /**
     * Returns true at once, without touching pendingCount or the notification, when the URI is
     * already in downloadingSet. Only a download handed to FileDownloader enters the foreground
     * and takes a pendingCount slot, which its DOWNLOADED, CANCELLED or ERROR broadcast gives back.
     */
    public final boolean download(String sourceUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        if (isDownloading(sourceUri)) {
            return true;
        }
        // Returns false after onDestroy, when there is no map, and for a null or empty URI.
        if (null == audioCache || null == sourceUri || sourceUri.length() <= 0) {
            return false;
        }
        // A cached flag is honoured only while the file still exists on disk; if it has gone, the
        // code falls through to a fresh download. forceDownload skips this check altogether.
        if (!forceDownload && audioCache.isCached(sourceUri)) {
            String destPath = audioCache.getCachePath(sourceUri);
            File file = new File(destPath);
            if (file.exists()) {
                // Served from disk: the item is marked READY and ALREADY_IN_CACHE is broadcast,
                // with no foreground notification and no pendingCount slot.
                audioCache.setStatus(sourceUri, CacheItem.Status.READY);

                // LocalBroadcast message: already in cache
                Intent localIntent = new Intent();
                localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.ALREADY_IN_CACHE");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", sourceUri);
                localIntent.putExtra("com.zalnoren.chleh2018.extra.TO_PATH", destPath);
                localBroadcastManager.sendBroadcast(localIntent);

                return true;
            }
        }

        // Without a network the method returns false and leaves the item's status untouched.
        if (NetworkUtil.isAvailable()) {
            audioCache.setStatus(sourceUri, CacheItem.Status.QUEUED);

            // Make sure cache directories exist
            String dir = audioCache.getDirectory();
            File folder = new File(dir);
            folder.mkdirs(); // Make sure the directory is created

            // Start download
            String destPath = audioCache.newDownloadPath(sourceUri);
            audioCache.setItemPath(sourceUri, destPath);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", sourceUri);
            intent.putExtra("com.zalnoren.chleh2018.extra.TO_PATH", audioCache.getCachePath(sourceUri));
            intent.putExtra("com.zalnoren.chleh2018.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.zalnoren.chleh2018.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares this value with currentFilename when the result
            // arrives, and hands results for any other cache file to AudioCacheUpdater.
            intent.putExtra("com.zalnoren.chleh2018.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.zalnoren.chleh2018.extra.TIMESTAMP", System.currentTimeMillis());
            if (null != autoplayIntent) {
                intent.putExtra("com.zalnoren.chleh2018.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.zalnoren.chleh2018.extra.OVERWRITE", false);

            // Responses with these MIME types are not accepted
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.zalnoren.chleh2018.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            // The content text starts empty; PROGRESS broadcasts fill it with the file name and a
            // progress bar.
            Notification notification = getNotificationBuilder().
                setContentText("").
                build();
            // The slot and the foreground notification exist before the downloader is started, so
            // whatever completion the download reports always finds the count already raised.
            pendingCount++;
            // The same id is later passed to notificationManager.notify for progress, so each
            // update replaces this foreground notification.
            this.startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            // The DOWNLOADING broadcast adds the same URI again, which has no further effect on a
            // set.
            addDownloading(sourceUri);
            return true;
        }
        return false;
    }

    public final boolean deleteCached(final String sourceUri) {
        // Acts only for a non-empty URI whose item is flagged cached while a map exists and
        // NetworkUtil.isAvailable() reports a network; in every other case it returns false and
        // changes nothing.
        if (null != audioCache && null != sourceUri && sourceUri.length() > 0 && NetworkUtil.isAvailable() && audioCache.isCached(sourceUri)) {
            final String path = audioCache.getCachePath(sourceUri);
            if (null != path && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in FileDeleteTask. On success the item becomes not cached and
                    // READY and DELETED is broadcast; on failure the item is left as it was and an
                    // error naming the path is broadcast.
                    FileDeleteTask task = new FileDeleteTask(success -> {
                        if (success) {
                            audioCache.setCached(sourceUri, false);
                            audioCache.setStatus(sourceUri, CacheItem.Status.READY);
                            broadcastDeleted(sourceUri, path);
                        } else {
                            broadcastErrorFor(sourceUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                    return true;
                }
                // The file is already gone, so the flags are reset at once without any broadcast.
                audioCache.setCached(sourceUri, false);
                audioCache.setStatus(sourceUri, CacheItem.Status.READY);
            }
            // Also returns true when the stored path is empty, even though nothing was changed.
            return true;
        }
        return false;
    }

    /**
     * Downloads the item with the given URI without forcing or autoplay
     *
     * @param sourceUri Item URI
     */
    public final boolean enqueueDownload(String sourceUri) {
        return download(sourceUri, false, false, null);
    }

    /**
     * The channel id "audio_cache" must match the channel that onCreate creates on Android O and
     * later, or the notification would have no channel there.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").
                setContentTitle(getString(R.string.status_downloading)).
                setCategory(Notification.CATEGORY_SERVICE).
                setSmallIcon(android.R.drawable.stat_sys_download).
                setTicker("").
                setOnlyAlertOnce(true).
                setOngoing(true).
                setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: every receiver registration below and every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel for Android Oreo and above
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the low importance keeps download
        // progress silent, and the channel stays hidden on the lock screen without lights,
        // vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already built a map; it is replaced only when it is null or the
        // EMPTY_MAP sentinel.
        if (null == audioCache || audioCache == AudioCacheMap.EMPTY_MAP) {
            audioCache = new AudioCacheMap(deleteListener);
        }
        // Attached here because statusListener is declared after audioCache and is still null when
        // audioCache's initializer runs.
        audioCache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field again, so every receiver is registered at most once per instance.
        if (null == downloaderReceiver) {
            //  Setup a receiver for FileDownloader broadcasts
            IntentFilter downloaderIntentFilter = new IntentFilter("com.zalnoren.chleh2018.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.zalnoren.chleh2018.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.zalnoren.chleh2018.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.zalnoren.chleh2018.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.zalnoren.chleh2018.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        if (null == saverReceiver) {
            //  Setup a receiver for AudioCacheSaver broadcasts
            IntentFilter saverIntentFilter = new IntentFilter("com.zalnoren.chleh2018.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.zalnoren.chleh2018.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.zalnoren.chleh2018.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starts with no save in flight; "" never matches a real name, because startSaver
                // and startLoader both reject empty names.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            //  Setup a receiver for AudioCacheLoader broadcasts
            IntentFilter loaderIntentFilter = new IntentFilter("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            //  Setup a receiver for AudioCacheUpdater broadcasts
            IntentFilter updaterIntentFilter = new IntentFilter("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no helper result is handled after destruction; the result of the
        // save started below is therefore never seen by this instance.
        if (null != downloaderReceiver) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (null != loaderReceiver) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (null != updaterReceiver) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must come before audioCache is nulled, because startSaver registers the current map
        // under currentFilename for the saver.
        saveIfChanged();

        if (null != audioCache) {
            // The map can live on in the static registry; detaching the listeners keeps its later
            // changes from calling into the destroyed service.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        // From here the public item methods return their defaults and the setters do nothing.
        audioCache = null;

        // WARNING: This could get called before the AudioCacheSaver has had a chance to save the cache to disk
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM only ensure the service is running, with onCreate already done; they
        // have no further effect.
        if (action.equals("com.zalnoren.chleh2018.AudioCache.action.START")) {
        } else if (action.equals("com.zalnoren.chleh2018.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
            // An empty filename falls back to currentFilename. If that is empty too, filename stays
            // empty and saveCache does nothing.
            if (null == filename || 0 == filename.length()) {
                if (null != currentFilename && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless something changed since the
            // last confirmed save; without it the save always starts.
            if (!intent.getBooleanExtra("com.zalnoren.chleh2018.extra.ONLY_IF_CHANGED", false) || isChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.zalnoren.chleh2018.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
            // Same fallback as SAVE_CACHE: an empty name means the current file, and if that is
            // empty too startLoader ignores the request.
            if (null == filename || 0 == filename.length()) {
                if (null != currentFilename && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.zalnoren.chleh2018.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalnoren.chleh2018.AudioCache.action.DOWNLOAD")) {
            String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.FROM_URI");
            // The OVERWRITE extra becomes download's forceDownload, which skips the already-cached
            // shortcut.
            boolean force = intent.getBooleanExtra("com.zalnoren.chleh2018.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.zalnoren.chleh2018.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalnoren.chleh2018.extra.AUTOPLAY_INTENT");

            download(sourceUri, force, autoplay, autoplayIntent);
        } else if (action.equals("com.zalnoren.chleh2018.AudioCache.action.DELETE")) {
            String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.FROM_URI");

            deleteCached(sourceUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind when new clients bind
        // later.
        return true;
    }

    /**
     * BroadcastReceiver to catch FileDownloader messages about downloads
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // This is the AUDIO_CACHE_FILENAME that download() placed in the downloader intent,
            // echoed back so each result can be matched to its cache file.
            String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = null != filename && filename.equals(currentFilename); // Is this the current filename?
            if ("com.zalnoren.chleh2018.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.FROM_URI");
                // Each branch acts on the current map only when the result is for the current
                // cache or the URI is already in the current map; other results are ignored here,
                // apart from the DOWNLOADED hand-off to AudioCacheUpdater.
                if (null != sourceUri && sourceUri.length() > 0 && (isCurrentFilename || audioCache.hasItem(sourceUri))) {
                    String destPath = intent.getStringExtra("com.zalnoren.chleh2018.extra.TO_PATH");
                    audioCache.setStatus(sourceUri, CacheItem.Status.DOWNLOADING);
                    // Records the URI as in flight even if download() was not the one that started
                    // it, so later isDownloading checks see it.
                    addDownloading(sourceUri);

                    // LocalBroadcast message with new status
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.DOWNLOADING");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", sourceUri);
                    localIntent.putExtra("com.zalnoren.chleh2018.extra.TO_PATH", destPath);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
            if ("com.zalnoren.chleh2018.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.FROM_URI");
                if (null != sourceUri && sourceUri.length() > 0 && (isCurrentFilename || audioCache.hasItem(sourceUri))) {
                    String destPath = intent.getStringExtra("com.zalnoren.chleh2018.extra.TO_PATH");
                    audioCache.setCached(sourceUri, true);
                    audioCache.setStatus(sourceUri, CacheItem.Status.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.zalnoren.chleh2018.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalnoren.chleh2018.extra.AUTOPLAY_INTENT");
                        if (null != autoplayIntent) {
                            try {
                                // A cancelled PendingIntent only means nothing is auto-played; the
                                // download is still recorded as complete.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the removal below, because isDownloading would always be
                    // false once the URI has been taken out of the set.
                    boolean needsDecrement = isCurrentFilename || isDownloading(sourceUri);
                    if (null != downloadingSet) {
                        downloadingSet.remove(sourceUri);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }
                    }

                    // LocalBroadcast message with download
                    broadcastDownloaded(sourceUri, destPath);

                    // Download finished: release one pending download
                    if (needsDecrement) {
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Runs even when the URI was also handled above for the current map. Example: with
                // currentFilename "a" and a result for "b", the current map is updated only if it
                // holds the URI, and AudioCacheUpdater is always asked to record it in "b".
                if (!isCurrentFilename) {
                    // The download belongs to another cache file: let AudioCacheUpdater record it
                    String destPath = intent.getStringExtra("com.zalnoren.chleh2018.extra.TO_PATH");
                    if (null != filename && !filename.isEmpty() && null != sourceUri && !sourceUri.isEmpty() &&
                        null != destPath && !destPath.isEmpty()) {
                        Intent localIntent = new Intent("com.zalnoren.chleh2018.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                            AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (null != intent) {
                            // Copies all the original extras, AUTOPLAY and AUTOPLAY_INTENT among
                            // them; the explicit extras below are put afterwards, so they win over
                            // copied values with the same keys.
                            localIntent.putExtras(intent.getExtras());
                        }
                        localIntent.putExtra("com.zalnoren.chleh2018.extra.AUDIO_CACHE_FILENAME", filename);
                        localIntent.putExtra("com.zalnoren.chleh2018.extra.KEY", sourceUri);
                        localIntent.putExtra("com.zalnoren.chleh2018.extra.PATH", destPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
                    }
                }
            }
            if ("com.zalnoren.chleh2018.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.FROM_URI");
                if (null != sourceUri && sourceUri.length() > 0 && (isCurrentFilename || audioCache.hasItem(sourceUri))) {
                    // Missing extras count as 0 bytes.
                    long bytesRead = intent.getLongExtra("com.zalnoren.chleh2018.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.zalnoren.chleh2018.extra.TOTAL_BYTES", 0);

                    String displayName = "";
                    final String destPath = intent.getStringExtra("com.zalnoren.chleh2018.extra.TO_PATH");
                    if (null != destPath) {
                        // Takes the last path segment for display. Example: "/files/audio/abc.mp3"
                        // gives "abc.mp3"; a path with no '/' is tried with '\\', and a path with
                        // neither separator is shown whole.
                        int destPathFilenamePos = destPath.lastIndexOf('/');
                        if (destPathFilenamePos < 0) {
                            destPathFilenamePos = destPath.lastIndexOf('\\');
                        }
                        displayName = destPathFilenamePos >= 0 ? destPath.substring(destPathFilenamePos + 1) : destPath;
                    }
                    Notification notification = getNotificationBuilder().
                        setContentText(displayName).
                        setProgress((int) bytesTotal, (int) bytesRead, false).
                        build();
                    // Reposting under the foreground id replaces the notification shown by
                    // startForeground instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.zalnoren.chleh2018.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.FROM_URI");
                if (null != sourceUri && sourceUri.length() > 0 && (isCurrentFilename || audioCache.hasItem(sourceUri))) {
                    audioCache.setStatus(sourceUri, CacheItem.Status.CANCELLED);

                    // A slot is released only for a result of the current cache or a URI still
                    // tracked as in flight; other results leave pendingCount alone.
                    if (isCurrentFilename || isDownloading(sourceUri)) {
                        if (null != downloadingSet) {
                            downloadingSet.remove(sourceUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Download finished: release one pending download
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.zalnoren.chleh2018.FileDownloader.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.FROM_URI");
                if (null != sourceUri && sourceUri.length() > 0 && (isCurrentFilename || audioCache.hasItem(sourceUri))) {
                    audioCache.setStatus(sourceUri, CacheItem.Status.ERROR);

                    // LocalBroadcast message with error
                    String message = intent.getStringExtra("com.zalnoren.chleh2018.extra.ERROR_MESSAGE");
                    // Without a message the generic ERROR goes out, carrying no URI.
                    if (null != message && message.length() > 0) {
                        broadcastErrorFor(sourceUri, message);
                    } else {
                        broadcastError();
                    }

                    if (isCurrentFilename || isDownloading(sourceUri)) {
                        if (null != downloadingSet) {
                            downloadingSet.remove(sourceUri);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }

                        // Download finished: release one pending download
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to catch AudioCacheSaver messages about saving the cache to disk
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Saver results are matched against savingFilename; a result for any other name is
            // ignored and the save in flight stays recorded.
            if ("com.zalnoren.chleh2018.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    // Stamped at confirmation time, so isChanged stays false until the next status
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    // LocalBroadcast message with saved cache
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.zalnoren.chleh2018.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.zalnoren.chleh2018.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(localIntent);

                    savingFilename = "";

                    // Whether the save succeeded, was cancelled or failed, a load queued behind it
                    // starts now.
                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zalnoren.chleh2018.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.zalnoren.chleh2018.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
                if (null != filename && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (null != pendingFilename && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to catch AudioCacheLoader messages about loading the cache from disk
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // With MERGE_AND_DELETE, the loaded map of another cache file absorbs the current
            // items and takes over under currentFilename. Example: with currentFilename "new" and
            // filename "old", the "old" map gains the current items, is registered as "new", the
            // file "old" is deleted from app storage, "notfound_old" is set, and "old" leaves the
            // registry.
            if ("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
                if (null != filename && 0 != filename.length()) {
                    if (intent.getBooleanExtra("com.zalnoren.chleh2018.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;
                        // Skipped when the loaded file is the current one, since the map would be
                        // merged into itself.
                        if (!filename.equals(currentFilename)) {
                            final AudioCacheMap storedMap = AudioCacheService.getCacheMap(filename);
                            if (null != storedMap) {
                                storedMap.deleteListener = deleteListener;
                                storedMap.statusListener = statusListener;
                                if (storedMap != audioCache && null != audioCache) {
                                    storedMap.merge(audioCache);
                                }
                                audioCache = storedMap;
                                // If currentFilename is empty, putCacheMap ignores the call and
                                // the merged map is left unregistered.
                                AudioCacheService.putCacheMap(currentFilename, audioCache);
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion result is not acted on; failures stay silent.
                                    FileDeleteTask task = new FileDeleteTask(success -> {
                                    });
                                    task.execute(path);
                                }

                                // Marked at once, so isNotFound reports the old file as gone even
                                // while its deletion is still running.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                if (null != filename && filename.length() > 0 && null != AudioCacheService.audioCacheMaps) {
                                    AudioCacheService.audioCacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // Nothing is broadcast, and lastChangeTime is untouched, when no stored
                        // map was found or the file was the current one.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();

                            // LocalBroadcast message with loaded cache
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still the current one;
                        // the result of a load for a file that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // isNew true merges the items gathered while the load ran into the
                            // stored map before that map becomes current.
                            setCurrentFilename(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            // LocalBroadcast message with loaded cache
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
                if (null != filename && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
                // While merging, a missing file is only marked in preferences so isNotFound
                // reports it; no error is broadcast.
                if (intent.getBooleanExtra("com.zalnoren.chleh2018.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.zalnoren.chleh2018.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalnoren.chleh2018.extra.FILENAME");
                // Errors during a merge-and-delete load are not reported.
                if (!intent.getBooleanExtra("com.zalnoren.chleh2018.extra.MERGE_AND_DELETE", false)) {
                    if (null != filename && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver to catch AudioCacheUpdater messages
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // AudioCacheUpdater has recorded a download in another cache file; autoplay is
            // triggered from here for those downloads.
            if ("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.KEY");
                if (null == sourceUri || 0 == sourceUri.length()) {
                    return;
                }
                String path = intent.getStringExtra("com.zalnoren.chleh2018.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.zalnoren.chleh2018.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalnoren.chleh2018.extra.AUTOPLAY_INTENT");
                    if (null != autoplayIntent) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Only a URI still in flight gives back its pendingCount slot; either way
                // DOWNLOADED is broadcast so listeners learn the local path.
                if (isDownloading(sourceUri)) {
                    downloadingSet.remove(sourceUri);
                    if (downloadingSet.isEmpty()) {
                        downloadingSet = null;
                    }

                    // LocalBroadcast message with download
                    broadcastDownloaded(sourceUri, path);

                    // Download finished: release one pending download
                    pendingCount--;
                    if (pendingCount <= 0) {
                        pendingCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // LocalBroadcast message with download
                    broadcastDownloaded(sourceUri, path);
                }
            } else if ("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.KEY");
                if (null != sourceUri && 0 != sourceUri.length()) {
                    // Releases the slot only for a URI still in flight; no AudioCache broadcast is
                    // sent for an updater cancellation.
                    if (isDownloading(sourceUri)) {
                        downloadingSet.remove(sourceUri);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }

                        // Download finished: release one pending download
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalnoren.chleh2018.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String sourceUri = intent.getStringExtra("com.zalnoren.chleh2018.extra.KEY");
                if (null != sourceUri && 0 != sourceUri.length()) {
                    // As with cancellation, an updater error only releases the slot of an
                    // in-flight URI and sends no broadcast of its own.
                    if (isDownloading(sourceUri)) {
                        downloadingSet.remove(sourceUri);
                        if (downloadingSet.isEmpty()) {
                            downloadingSet = null;
                        }

                        // Download finished: release one pending download
                        pendingCount--;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
