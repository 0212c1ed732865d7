/*
 * Runs queued download requests one at a time on the IntentService worker thread, copying an HTTP
 * response body into a local file and reporting each step as a local broadcast that echoes the
 * request's extras. Cancelling works across threads through the shared cancelled set.
 * onStartCommand marks a URI on the main thread, and the worker checks that mark before it starts
 * and after every read. A started download sends DOWNLOADING, then PROGRESS no more than once per
 * 500 ms, and ends with DOWNLOADED, CANCELLED or ERROR.
 */
package com.zalnoren.chleh2018;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one intent at a time, reporting through local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key, in requests and in the broadcasts sent back; FROM_URI is read as
     * EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.zalnoren.chleh2018.extra.";
    /**
     * A request with this action names the URI to cancel in its FROM_URI extra.
     */
    private static final String ACTION_CANCEL = "com.zalnoren.chleh2018.FileDownloader.action.CANCEL";

    /**
     * URIs cancelled on the main thread; the worker drops or stops their downloads.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here because onHandleIntent would only see it after the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Marks the URI at once, so a download of it that is running or waiting in the queue sees
        // the mark.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The super call also queues the cancel intent, so onHandleIntent gets it later and clears
        // the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // Every earlier download has been handled by now, so the cancel has nothing left to stop.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Removing the mark here keeps a later request for the same URI from being dropped.
            cancelled.remove(uri);
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // A cancel that arrived while this request waited in the queue drops it before the file is
        // touched; the mark is used up by remove.
        if (cancelled.remove(uri)) {
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // An existing target is kept unless the request sets OVERWRITE to true. The ERROR reply
        // then goes out without any DOWNLOADING first.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + file));
            return;
        }
        broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet. The Accept header must be set before
            // getContentType, because that call makes the request, and request properties cannot
            // be set after connecting.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, without parameters and in lower case: "Text/HTML;
            // charset=UTF-8" becomes "text/html". The list entries must therefore be lower case to
            // match. The thrown IOException leads to the ERROR branch.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            boolean complete = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                long read = 0;
                long lastProgress = 0;
                // The cancel check comes after each read and before the write, so a chunk read
                // after a cancel is never stored. The remove also clears the mark.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (cancelled.remove(uri)) {
                        complete = false;
                        break;
                    }
                    out.write(buffer, 0, n);
                    read += n;
                    // lastProgress starts at 0, so the first chunk always sends a report. Later
                    // chunks send one only when 500 ms have passed, so the last PROGRESS count can
                    // be below the final size.
                    if (System.currentTimeMillis() - lastProgress >= 500) {
                        lastProgress = System.currentTimeMillis();
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", read)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            if (!complete) {
                // A cancelled download leaves no partial file behind.
                file.delete();
            }
            broadcastManager.sendBroadcast(reply(intent, complete ? "DOWNLOADED" : "CANCELLED"));
        } catch (IOException e) {
            // Any I/O failure deletes the target and reports the exception message, which may be
            // null, as ERROR_MESSAGE.
            file.delete();
            broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast echoing the request's URI, path, cache filename and autoplay extras.
     */
    private static Intent reply(Intent request, String name) {
        // The action ends in the status name, for example
        // "com.zalnoren.chleh2018.FileDownloader.broadcast.PROGRESS", so receivers filter by
        // action.
        Intent intent = new Intent("com.zalnoren.chleh2018.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String key : new String[] {"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + key, request.getStringExtra(EXTRA + key));
        }
        // The autoplay flag and intent are copied through unchanged, so a receiver can act on the
        // finished download with the request's own data.
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }
}
