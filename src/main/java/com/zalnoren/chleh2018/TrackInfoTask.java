package com.zalnoren.chleh2018;

import android.os.AsyncTask;

/**
 * Reads a track's details off the main thread. The listener hears the result in onPostExecute,
 * so a cancelled task never calls it.
 */
public abstract class TrackInfoTask<P, T> extends AsyncTask<P, Void, T> {

    public interface TrackInfoTaskListener<T> {
        void onCompletion(AudioItem item, T info);
    }

    private final TrackInfoTaskListener<T> listener;
    /** The track the result belongs to; set by doInBackground. */
    AudioItem item = AudioItem.empty();

    TrackInfoTask(TrackInfoTaskListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(T info) {
        listener.onCompletion(item, info);
    }
}
