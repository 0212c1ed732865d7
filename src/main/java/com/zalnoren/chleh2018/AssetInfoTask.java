/*
 * Reads the tag of an audio asset on the background thread that TrackInfoTask runs. It hands the
 * asset's stream and byte length to Mp3TrackInfo.read.
 */
package com.zalnoren.chleh2018;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the ID3v1 tag of an asset; closes the descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, Mp3TrackInfo.Mp3TagHolder> {

    public AssetInfoTask(TrackInfoTaskListener<Mp3TrackInfo.Mp3TagHolder> listener) {
        super(listener);
    }

    @Override
    protected Mp3TrackInfo.Mp3TagHolder doInBackground(AssetFileDescriptor... params) {
        try {
            return Mp3TrackInfo.read(params[0].createInputStream(), params[0].getLength());
        } catch (IOException ex) {
            // An IOException yields an empty holder instead of an exception, so the task still
            // produces a result.
            return new Mp3TrackInfo.Mp3TagHolder();
        }
    }
}
