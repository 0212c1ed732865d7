/*
 * Starts SetRingtoneService once for each ringtone type with the same shipped asset, then once
 * with a missing asset, and checks the copied file, the default Uri and the reported outcome. A
 * local broadcast receiver is registered before any service start and records the action suffix of
 * each outcome broadcast, so the list keeps the order of the calls.
 */
package com.zalnoren.chleh2018;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.zalnoren.chleh2018.SetRingtoneService.";

    @Test
    public void setsEachDefaultSoundOrReportsError() throws Exception {
        Host host = new Host();
        List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // IntentFilter.match needs every category of an intent to be in the filter, so adding this
        // one lets broadcasts that carry CATEGORY_DEFAULT match, and broadcasts without categories
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after PREFIX, e.g.
                // "com.zalnoren.chleh2018.SetRingtoneService.ERROR" becomes "ERROR".
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        String folder = "Audio494269/playlist_928728_729038_494269";
        // Byte count of the asset itself; each copy must match it exactly.
        int size = host.app.getAssets().open(folder + "/track2.wav").readAllBytes().length;
        // types and dirs are parallel arrays: index i pairs each ringtone type with the public
        // folder its copy lands in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            set(host, folder, "track2.wav", types[i]);
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track2.wav");
            assertEquals(Uri.fromFile(copy), RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            assertEquals(size, copy.length());
        }
        set(host, folder, "missing.wav", RingtoneManager.TYPE_ALARM);
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET, ERROR]", results.toString());
    }

    private void set(Host host, String folder, String file, int type) throws Exception {
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(file, "Tone", "", AudioItem.Type.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.run();
    }
}
