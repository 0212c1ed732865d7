/*
 * Reads the ID3v1 tag of a local file in the background. The file is named by a plain path or a
 * file: URI, and the request is recorded as a FILE item for the listener. Any read failure gives
 * empty tag fields.
 */
package com.zalnoren.chleh2018;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Reads the ID3v1 tag of a file given as a path or a file: URI. */
public class FileInfoTask extends TrackInfoTask<String, Mp3TrackInfo.Mp3TagHolder> {

    public FileInfoTask(TrackInfoTaskListener<Mp3TrackInfo.Mp3TagHolder> listener) {
        super(listener);
    }

    @Override
    protected Mp3TrackInfo.Mp3TagHolder doInBackground(String... params) {
        // The path is stored as the item's URI, so the listener can tell which file the tag
        // belongs to.
        item = new AudioItem(params[0], null, null, AudioItem.Type.FILE);
        File file = new File(params[0].startsWith("file:") ? Uri.parse(params[0]).getPath() : params[0]);
        try {
            return Mp3TrackInfo.read(new FileInputStream(file), file.length());
        } catch (IOException ex) {
            // A missing file (FileNotFoundException) or a short read ends here with a holder of
            // empty strings.
            return new Mp3TrackInfo.Mp3TagHolder();
        }
    }
}
