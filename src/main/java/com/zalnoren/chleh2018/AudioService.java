/*
 * Plays the current track of one Playlist on a single MediaPlayer. Commands arrive through
 * onStartCommand, while bound clients read the state and call seekTo, setPlaylist and the repeat
 * and resume setters directly. startTrack releases any old player and prepares a new one
 * asynchronously. onPrepared starts playback only while the state is still Preparing, and
 * onCompletion asks the playlist for the next track. Each state change is copied into the playlist
 * and broadcast, and changes of track, title, position and errors are broadcast too.
 */
package com.zalnoren.chleh2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to read its state and send the actions below with
 * startService; every change goes out as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.zalnoren.chleh2018.audio.action.";
    private static final String BROADCAST_PREFIX = "com.zalnoren.chleh2018.broadcast.";
    private static final String EXTRA_PREFIX = "com.zalnoren.chleh2018.extra.";

    /**
     * The running service, so that the playlist manager can hand it a reloaded copy of the list it plays
     */
    private static AudioService instance;

    /**
     * Position in ms at which the next prepared track starts when auto-resume is on
     */
    public int resumePosition;
    /**
     * One-shot: onPrepared seeks to resumePosition and then clears this flag, so only the next
     * prepared track resumes.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer. Duration, position and seeking depend on it,
     * because the player may not be queried before it is prepared.
     */
    private boolean prepared;
    /**
     * Starts as Stopped; setState copies every change into the playlist.
     */
    private State state = State.Stopped;
    private LocalBroadcastManager broadcastManager;

    public static void onPlaylistLoaded(Playlist playlist) {
        takePlaylist(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        takePlaylist(playlist);
    }

    // The manager calls from its worker thread; the hand-over runs on the main thread with the player's callbacks.
    private static void takePlaylist(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            // Only a reloaded copy of the list being played is taken. The current track is looked
            // up by URI in the new copy: if it moved from index 2 to 4, the copy's current index
            // becomes 4. If it is gone, the copy keeps its own index.
            if (service != null && service.playlist != null && service.playlist.isSameAs(newPlaylist)) {
                AudioItem current = service.playlist.getCurrentItem();
                for (int i = 0; i < newPlaylist.size(); i++) {
                    if (AudioItem.isSameItem(newPlaylist.getItem(i), current)) {
                        newPlaylist.setCurrentIndex(i);
                        break;
                    }
                }
                // The player keeps running untouched; only the list object changes, and
                // setPlaylist copies the service state into it.
                service.setPlaylist(newPlaylist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // TRACK_INDEX defaults to the playlist's current index, or to 0 with no playlist, in which
        // case play returns without doing anything.
        if (getPlayAction().equals(action))
            play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0));
        else if (getPauseAction().equals(action))
            pause();
        else if (getStopAction().equals(action))
            stop();
        else if (getPreviousAction().equals(action)) {
            // A false result from previous or next leaves the player as it is.
            if (playlist != null && playlist.previous())
                startTrack();
        }
        else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.ChangeReason.MANUAL))
                startTrack();
        }
        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new
        // command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared so that takePlaylist no longer hands lists to a destroyed service.
        instance = null;
        super.onDestroy();
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // A pause on this very track is resumed rather than restarted.
        if (state == State.Paused && playlist.isCurrent(index) && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
            // If the pause came while preparing, going back to Preparing lets onPrepared start the
            // track once it is ready.
            if (prepared) {
                player.start();
                setState(State.Playing);
            }
            else
                setState(State.Preparing);
            return;
        }
        // Any other case, such as a different index or a paused track whose item has changed,
        // starts the track from the beginning.
        playlist.setCurrentIndex(index);
        startTrack();
    }

    // Opens the playlist's current item; it starts playing once prepared.
    private void startTrack() {
        // The old player is released first, so only one player is held at a time and prepared goes
        // back to false.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.type == AudioItem.Type.ASSET) {
                // The asset path is the playlist folder plus the relative URI: folder "music" and
                // uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + '/' + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller owns the descriptor; the player needs it only during setDataSource.
                fd.close();
            }
            else
                player.setDataSource(currentItem.uri);
            // prepareAsync returns at once, and onPrepared or onError follows later through the
            // listeners set above.
            player.prepareAsync();
        }
        catch (Exception e) {
            // A failure to open or set the source stops playback and broadcasts ERROR; no
            // Preparing state or track-changed broadcast is sent for that track.
            fail();
            return;
        }
        setState(State.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void pause() {
        // Only a playing player is paused; while preparing there is nothing to pause yet.
        if (state == State.Playing)
            player.pause();
        // A pause while preparing keeps the prepared track from starting.
        if (state == State.Playing || state == State.Preparing)
            setState(State.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void fail() {
        // stop leaves currentItem set, so the error message still names the failed track.
        stop();
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.error_playing_track, currentItem.title)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player, so duration and position read -1
        // after any release.
        prepared = false;
    }

    private void setState(State newState) {
        state = newState;
        // Copied into the playlist; setPlaylist does the same when the list is swapped, so the two
        // states stay equal.
        if (playlist != null)
            playlist.state = newState;
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED").putExtra(EXTRA_PREFIX + "STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters, because an intent matches a
        // filter only when the filter has all of the intent's categories.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (autoResume) {
            // Seeks before starting, so resumePosition 90000 starts the track at 1:30.
            mp.seekTo(resumePosition);
            autoResume = false;
        }
        // A pause during preparing leaves the track prepared but silent, until PLAY resumes it
        // through the Paused branch of play.
        if (state == State.Preparing) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat mode decides: the same track again, the next one, or a stop after the last.
        if (playlist != null && playlist.next(Playlist.ChangeReason.TRACK_COMPLETED))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null)
            playlist.state = state;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    public int getDuration() {
        // -1 means unknown until onPrepared has run.
        return prepared ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek is ignored while the track is not prepared, and no broadcast goes out then.
        if (prepared) {
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Without a playlist the mode is dropped, and getRepeatMode then reports OFF.
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.Mode getPlaylistMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
    }
}
