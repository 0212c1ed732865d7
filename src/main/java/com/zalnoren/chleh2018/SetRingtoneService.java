/*
 * Handles one request at a time on the IntentService worker thread. It picks the shared-storage
 * folder that matches the requested sound type, copies the track there from the app's assets or
 * from a file path, and sets the copy as the system default for that type. A broadcast then
 * reports success or failure. The broadcast carries no extras, so receivers learn only the
 * outcome.
 */
package com.zalnoren.chleh2018;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to shared storage and makes it the default ringtone, notification or alarm sound. The outcome is
 * sent as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.zalnoren.chleh2018.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Requests without a type are treated as ringtones.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "ERROR";
        // TYPE_NOTIFICATION and TYPE_ALARM get their own folders; every other type goes to the
        // ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result of mkdirs is not checked; if the folder cannot be made, opening the copy
        // throws and the request ends as ERROR.
        dir.mkdirs();
        // The copy is named after the last path segment of the item's URI, so an earlier copy with
        // the same name is overwritten.
        File copy = new File(dir, new File(item.uri).getName());
        // An asset is opened at folder + '/' + uri inside the app's assets; any other item's URI
        // is read as a file path.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + '/' + item.uri) : new FileInputStream(item.uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
        }
        catch (IOException e) {
            // A null copy marks failure, so the system default is left unchanged and ERROR is
            // sent.
            copy = null;
        }
        if (copy != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(copy));
            result = PREFIX + "RINGTONE_SET";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
