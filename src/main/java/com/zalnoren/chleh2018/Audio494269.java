/*
 * Shows an audio playlist screen and keeps it in step with a bound playback service and a bound
 * cache service. The playlist is either built at once from four resource arrays or requested from
 * the playlist manager service, whose load, expand, save and error results come back as local
 * broadcasts that swap in the new playlist and reconcile it with the service's. onStart binds both
 * services and registers three receivers; onStop saves, cancels, unbinds and unregisters. Playback
 * broadcasts drive the seek bar, time labels and title, and shuffle and repeat modes persist in
 * shared preferences and are pushed to both playlists.
 */
package com.zalnoren.chleh2018;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks;
 * refreshPlaylistView passes this activity to the PlaylistAdapter constructor for the item-click
 * and context-menu roles.
 */
public class Audio494269 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnPlaylistItemClickListener,
        PlaylistAdapter.OnItemContextMenuListener {
    private static boolean debug = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio494269_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentHelper that every instance of this class shares.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class-name array is scanned in onCreate to work out activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Position of this class within the activity class-name array, found once in onCreate; it
     * stays -1 when no entry matches, and it is passed to ActivityNames.getTitle for fallback
     * share text.
     */
    int activityIndex = -1;

    private static String getEventName() {
        // Lower-cases a fixed literal and appends a suffix, so every call yields "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy; most methods test
     * it for null because the service connects asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is non-null exactly while its receiver is registered with
     * the LocalBroadcastManager; onStart registers only when the field is null and onStop nulls it
     * after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Assigned when cacheConnection connects; CacheSyncTask and several context-menu actions fall
     * back to starting AudioCacheService with an intent when this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created on every cache-service connection and cancelled then cleared in onStop, so a
     * background sync never outlives the started state.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheObserver cacheObserver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen displays; it may be replaced by the service's own instance when
     * both describe the same list, or by a playlist the manager loaded or expanded.
     */
    private Playlist playlist;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflated view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what the track-info dialog shows; they are written before
     * showDialog(2) and survive recreation through the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; a non-null
     * value restored from the bundle makes onCreate treat the track-info dialog as showing.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info-fetch task, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URL whose last info fetch returned ShoutcastInfo.empty(); a later request for the
     * same URL shows the dialog at once without another fetch.
     */
    volatile String lastFailedUrl;

    /**
     * Mirrors Playlist.isExpandable and decides whether the playlist comes through the manager's
     * load, expand and save cycle instead of straight from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Order matters here: the control stub is inflated before buttons are looked up, and saved
     * state is restored before the playlist branch because the load age depends on whether the
     * track-info dialog is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio494269_activity_title);
        // The music controls live in a ViewStub; if the stub is missing the lookups below simply
        // find nothing and the null checks skip wiring.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it rather than
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedContent = viewStub.inflate();
            if (inflatedContent == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and looked up lazily, so each lookup is guarded by a null
        // check in case the layout lacks that control.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Prev, next, shuffle and repeat are not cached; they are only wired to onClick here, and
        // the colour and indicator methods look them up again by id.
        ImageButton btn;
        btn = findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a full relayout when only the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Compares the fully qualified class name with the package prefix plus each array entry;
        // for an entry "Audio494269" in package com.zalnoren.chleh2018 it matches
        // "com.zalnoren.chleh2018.Audio494269" and records that entry's index.
        if (activityIndex == -1) { //Try to get Activity index
            String[] classNamesArray = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packagePrefix = getPackageName() + '.';
            int thisActivityIndex = -1;
            for (int loopIndex = 0; loopIndex < classNamesArray.length; loopIndex++) {
                if (thisClassName.equals(packagePrefix + classNamesArray[loopIndex])) {
                    thisActivityIndex = loopIndex;
                    break;
                }
            }
            activityIndex = thisActivityIndex;
        }

        // The local flag differs from the field: it also turns true when a fetch was in progress,
        // so loadPlaylist gets age 0 in either case, while the field reflects only a shown dialog.
        boolean isTrackInfoShowing = false;
        if (savedInstanceState != null) {
            isTrackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = isTrackInfoShowing;

            // Restored under the key "LastBad7Html"; isNotLastFailedUrl compares stream URLs against
            // it.
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            // A pending fetch counts as a visible track-info dialog for choosing the load age
            // below.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) isTrackInfoShowing = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Routing the restored text through setTrackTitle both reassigns statusText and shows
            // it before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // These flags are restored so onCreateOptionsMenu can keep the refresh item and show
            // its spinner even before the manager reports again.
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated screen has already handled its intent's auto-play request.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; playbackConnection and refreshPlaylistView play
            // this index once both a service and a playlist exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle the playlist is decided now: an expandable one is loaded from
        // the saved file asynchronously, otherwise it is built in memory. When the manager is
        // already busy, its pending broadcast will supply the playlist, so only the flags are set
        // here.
        if (!Audio494269_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu for expandable playlists.
                refreshActionNeeded = true;
                // While the track-info dialog is being restored, the age passed is 0 instead of a
                // day.
                loadPlaylist(isTrackInfoShowing || trackInfoShowing ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // Builds the playlist synchronously from resources; shuffle and repeat modes come
                // from preferences so a rebuilt list keeps the user's settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio494269/playlist_928728_729038_494269";
                expander.state = Playlist.PlaylistExpander.ExpandState.FROM_RESOURCES;
                Resources res = getResources();
                // The four arrays are passed in the order files, titles, descriptions, types.
                expander.setTracks(res.getStringArray(R.array.Audio494269_track_files),
                        res.getStringArray(R.array.Audio494269_track_titles),
                        res.getStringArray(R.array.Audio494269_track_descriptions),
                        res.getStringArray(R.array.Audio494269_track_types));
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.playlistMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Attaches or updates the adapter and may start auto-play; audioService is usually
                // still null here, so auto-play waits for playbackConnection.
                refreshPlaylistView();
            }
        }
        else {
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; a recreated activity keeps the
                // values restored from the bundle above.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this);
            }
            // The spinner is shown only while expanding, not while loading; the EXPANDED or
            // expanding-error broadcast stops it.
            if (Audio494269_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation; displayRotation stays -1 when no display is returned.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take the accent colour from the toolbar theme
        // instead of a swatch.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the same container once delayed ad loading is triggered.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On returning from the stopped state an expandable playlist is refreshed from the manager's
     * recorded status: EXPANDED triggers a new expansion, SAVED a load with a one-day age; any
     * other status leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio494269_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed player preference takes effect after the screen is
        // stopped and started again.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind between bindService and onServiceConnected; both
        // flags are reset together in onStop after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.zalnoren.chleh2018.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.zalnoren.chleh2018.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound turns true only inside cacheConnection's callback.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered on start and removed on stop, so no broadcast reaches this
        // screen while it is not visible.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnoren.chleh2018.broadcast.STATE_CHANGED");
            filter.addAction("com.zalnoren.chleh2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.zalnoren.chleh2018.broadcast.POSITION_CHANGED");
            filter.addAction("com.zalnoren.chleh2018.broadcast.TRACK_CHANGED");
            filter.addAction("com.zalnoren.chleh2018.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnoren.chleh2018.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.zalnoren.chleh2018.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the service connects, audioService is null and this resets the controls to the
        // idle, no-track state.
        updateControls();
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
     * the setting is now granted the remembered ringtone request continues through
     * setRingtoneWithPermission, which clears or keeps the pending values itself; otherwise they
     * are dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1, 2 and 3 are the ringtone, notification and alarm requests made by
     * setRingtoneWithPermission; a granted storage permission resumes that request with
     * pendingTrackIndex. The pending values are cleared afterwards whatever the outcome or code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Both colours are overwritten by applyToolbarColors during onCreate and again on
     * onToolbarSwatchReady; the initial value only shows before that.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound is set in the connection callback; serviceBinding marks a bind request already
     * in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the context-menu entries for groups 1 to 3 and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Gates the per-track share entry and its handler (group 4).
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuVisible = true;
    /**
     * Visibility that the next blink tick applies to the current-time label.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created with the activity on the main thread, so posting to it moves task callbacks onto the
     * main thread before they touch dialogs.
     */
    private final Handler handler = new Handler();
    private TextView currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    private int displayRotation = -1;
    /**
     * Track index requested by the launching intent, cleared to -1 once played.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * On connection the controls are refreshed, then the playlists are reconciled before any
     * auto-play so playTrackAt acts on the right object.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands back a reference through serviceReference; the result is checked
            // for null below before use.
            audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused)
                    startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks simply takes this screen's playlist, starting from
                // position 0 with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else {
                    // When both describe the same list, the service's instance is adopted so the
                    // current index and state shown come from the list actually playing, and the
                    // adapter is repointed to it.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An index from the intent wins over a pending play-from-start; both are cleared
                // so a later reconnect does not replay.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn from the stored modes once the service exists, since
            // getShuffleMode and getRepeatMode may fall back on it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the service's active cache file is switched to "audio_cache.dat", an
     * activity-specific cache file is queued for import if present, and a CacheSyncTask then
     * reconciles cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioCacheService cacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();

            Audio494269.this.cacheService = cacheService;
            cacheServiceBound = true;

            String extraCacheFilename = "audio_cache.dat";
            if (extraCacheFilename.length() > 0) {
                if (cacheService.audioCache != null) {
                    // When the service already holds a cache under another non-empty filename,
                    // that map is stored and saved under its old name before switching, so its
                    // entries are not lost.
                    if (!extraCacheFilename.equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename != null && cacheService.currentFilename.length() > 0) {
                            AudioCacheService.putCacheMap(cacheService.currentFilename, cacheService.audioCache);
                            cacheService.saveCache(cacheService.currentFilename);
                            cacheService.setCurrentFilename(extraCacheFilename, false);
                        }
                        else {
                            // Here the service has a cache but no filename, and the switch passes
                            // true instead of false.
                            cacheService.setCurrentFilename(extraCacheFilename, true);
                        }
                    }
                }
                else {
                    cacheService.setCurrentFilename(extraCacheFilename, false);
                }
            }

            String importCacheFilename = "Audio494269_cache.dat";
            // The import runs only when the file is found and is not already the active cache
            // file; AudioCacheLoader receives it with the MERGE_AND_DELETE extra set.
            if (importCacheFilename.length() > 0 && !AudioCacheService.isNotFound(cacheService, importCacheFilename) && !importCacheFilename.equals(cacheService.currentFilename)) {
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.zalnoren.chleh2018.extra.FILENAME", importCacheFilename);
                intent.putExtra("com.zalnoren.chleh2018.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }

            // The activity reference must be set before execute because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio494269.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The cacheService reference is left in place; only the flag and observer are cleared.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and hidden; startTimeBlink and
     * stopTimeBlink schedule and cancel it through the task's handler.
     */
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Shows exactly one of play and pause; a playing service counts only when it plays this
     * screen's playlist, so playback of another list leaves the play button showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isRealPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (isRealPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isRealPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by the which argument; the cancel
     * listener covers back or outside dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, buttonListener);
        builder.setNegativeButton(android.R.string.cancel, buttonListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remember a ringtone request across permission dialogs and the system settings screen; -1 in
     * either means no request is waiting. Codes 1, 2 and 3 stand for ringtone, notification and
     * alarm.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Stores the request first so the permission callbacks can resume it. Without storage
     * permission it either explains and then asks, or asks directly; onRequestPermissionsResult
     * continues from there. With permission it acts at once and clears the pending values.
     */
    private void setRingtoneWithPermission(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the pending field rather than the requestCode parameter, so
                                // the answer arrives under whatever code is pending when OK is
                                // pressed.
                                ActivityCompat.requestPermissions(Audio494269.this, new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, pendingRequestCode);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio494269.this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        }
        else {
            // Maps request codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm;
            // any other code does nothing but still clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The playlist is handed over through the manager's static current-playlist slot before the
     * SAVE intent starts, so the service finds it when it runs.
     */
    private void savePlaylist() {
        final String filename = "Audio494269_playlist.json";
        Intent i = new Intent("com.zalnoren.chleh2018.Audio494269.PlaylistManager.action.SAVE", null, this, Audio494269_PlaylistManager.class);
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILENAME", filename);
        Audio494269_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * maxAgeMillisecs is passed to the manager unchanged. Callers here use 0 or a day.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        String filename = "Audio494269_playlist.json";
        Intent i = new Intent("com.zalnoren.chleh2018.Audio494269.PlaylistManager.action.LOAD", null, this, Audio494269_PlaylistManager.class);
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
        // PlaylistManagerReceiver expands the playlist in the second case.
        startService(i);
    }

    /**
     * Stores a track-less playlist carrying the id, modes and owner as the manager's current
     * playlist, then sends the resource ids of the four track arrays so the service fills it,
     * saving to the same JSON file afterwards. The refresh spinner runs until EXPANDED or an
     * expanding error arrives.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.zalnoren.chleh2018.Audio494269.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio494269_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio494269/playlist_928728_729038_494269";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio494269_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio494269_track_files);
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio494269_track_titles);
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio494269_track_descriptions);
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio494269_track_types);
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILENAME", "Audio494269_playlist.json");
        i.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * The fetch state is cleared at once, possibly on the task's thread; the dialog swap is posted
     * to the main thread, where the progress dialog is removed and the info dialog shown.
     */
    private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast;
                    // An empty() result is compared by reference, so only the instance that method
                    // returns counts as a failed fetch; null info, as after an asset open failure,
                    // shows the title alone.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title the dialog title gets two line breaks and then the
                        // song; for item title "Intro" and song "Live set" it reads "Intro", a
                        // blank line, then "Live set". Without one it is the item title alone.
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + shoutcastInfo.getSongTitle() : item.title;
                        // A non-zero status picks the online text; the block then lists listeners,
                        // peak, maximum and bitrate on separate lines.
                        shoutcast = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSep +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSep +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSep +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);

                    // Remembering the URL lets the next request for the same stream skip the
                    // network fetch in onPrepareDialog.
                    if (shoutcastInfo == ShoutcastInfo.empty())
                        lastFailedUrl = item.uri;
                }
            });
        }
    }

    /**
     * A null URL returns false, so an item without a URI never starts a stream fetch and shows the
     * empty-info dialog instead.
     */
    private boolean isNotLastFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True while the info dialog is shown or about to be restored; its OK and cancel handlers
     * reset it.
     */
    boolean trackInfoShowing;

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the list's scroll position and the current track into the activity's preferences
        // on every pause.
        saveViewState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retainingInstance marks a configuration-change retain; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A pending fetch is saved so a recreated activity treats the info dialog as showing.
        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastFailedUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is shown; when nothing is
        // written, onCreate's getInt falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Play gives the service this screen's playlist and starts its current index, or 0 when there
     * is no playlist. Prev and next go to the service only when it is on this playlist; otherwise
     * they just move the local cursor and redraw the list. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null)
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.zalnoren.chleh2018.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.zalnoren.chleh2018.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } break;
            case R.id.pause: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } break;
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } break;
            case R.id.indicator_shuffle: {
                if (getShuffleMode() == Playlist.Mode.SEQUENTIAL)
                    setShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } break;
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    }
                    break;
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    }
                    break;
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
                }
            } break;
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. Without a service on
     * this playlist, everything resets to the idle state; otherwise, once prepared, the bar's
     * range, progress, times and title are filled from the service, and progress polling starts if
     * it is playing.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    String text;

                    // The title is replaced only when no view is cached yet, no text is known, or
                    // the text is the no-track placeholder, so error or stopped text set by
                    // broadcasts is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int current = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, shown as 0:00 at progress 0.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        text = TimeFormatter.format(current);
                    }
                    else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        text = TimeFormatter.format(duration);
                    else
                        text = "0:00";
                    setTotalTimeText(text);

                    // Starts the one-second progress refresh that progressRunnable keeps up while
                    // playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags matter; the service seeks only when it plays this
                        // playlist, while the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Refreshes progress once a second and reschedules itself only while the service is playing;
     * onStop nulls seekBar, which ends the chain on the next run.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                }
                else {
                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    private void startTimeBlink() {
        // The running flag keeps a second start from posting the blink runnable twice.
        if (blinkTask != null) {
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.runnable, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    private void stopTimeBlink() {
        // The label is forced visible again, so stopping never leaves the time hidden mid-blink;
        // nothing happens while the label has not been looked up.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.handler.removeCallbacks(blinkTask.runnable);
            blinkTask.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * False without a cache service or filename; otherwise checks the path the service builds for
     * that filename.
     */
    private boolean cacheFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getCachePath(filename)).exists();
    }

    // Hands the given playlist to the service, keeping the current track when the service plays another copy of it
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist the new one is handed over directly at the end.
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = playlist;
                // The playlists count as the same when this screen holds the service's very
                // instance, or when every listed field compares equal.
                boolean same = true;
                if (current != servicePlaylist) {
                    same = current != null
                            && ObjectUtils.areEqual(servicePlaylist.name, current.name)
                            && ObjectUtils.areEqual(servicePlaylist.id, current.id)
                            && ObjectUtils.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
                            && ObjectUtils.areEqual(servicePlaylist.mode, current.mode)
                            && ObjectUtils.areEqual(servicePlaylist.loadMode, current.loadMode)
                            && ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.areEqual(servicePlaylist.timestamp, current.timestamp)
                            && ObjectUtils.areEqual(servicePlaylist.items, current.items)
                            && ObjectUtils.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                }
                // A service playing a list that does not match the new one keeps it; the method
                // returns without handing anything over.
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise the item is searched in the new list, first by
                    // equality, then by case-insensitive URI. If the item at index 2 moved to
                    // index 0, trackIndex becomes 0.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    //Find the current track index if tracks changed order or were deleted
                    if (trackIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (item != null) {
                            if (newPlaylist.items != null) {
                                int itemCount = newPlaylist.items.size();
                                for (int loopIndex = 0; loopIndex < itemCount; loopIndex++) {
                                    if (item.equals(newPlaylist.items.get(loopIndex))) {
                                        trackIndex = loopIndex;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String uri = item.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int itemCount = newPlaylist.items.size();
                                    for (int loopIndex = 0; loopIndex < itemCount; loopIndex++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(loopIndex).uri)) {
                                            trackIndex = loopIndex;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index not found stays -1 and is not applied, leaving the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Carries the service's playback state over so the handed-over list reflects what
                // is playing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Saves first while the playlist is still held, then stops background work, unbinds,
     * unregisters, and drops cached views so they are looked up again next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on every stop, unless a save or an expansion is under way.
        if (playlistExpandable && !Audio494269_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is reset too so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping trackTitleView makes updateControls replace the title on the next start;
        // dropping seekBar ends progress polling.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist. The STATE extra
     * must name an AudioService.State constant, since valueOf throws for an unknown or null name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.zalnoren.chleh2018.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.zalnoren.chleh2018.extra.STATE");
                    intent.getIntExtra("com.zalnoren.chleh2018.extra.PLAYER_TYPE", 0);

                    switch (AudioService.State.valueOf(stateString)) {
                        // Preparing shows pause, stops any blink and resets progress to 0:00
                        // before the track starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true); //true to show pause button
                            stopTimeBlink();
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing does a full refresh, which sets the bar's range and starts
                            // progress polling.
                            updateControls();
                            updatePlayPauseButtons(true); //true to show pause button
                            stopTimeBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false); //false to show play button
                            startTimeBlink();
                            break;
                        // Stopped resets progress and blanks the title unless it already shows the
                        // no-track text.
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false); //false to show play button
                            stopTimeBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after any state change so the row indicators follow.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.zalnoren.chleh2018.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.zalnoren.chleh2018.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.zalnoren.chleh2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.zalnoren.chleh2018.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track placeholder; while the service is stopped
                    // and a real title shows, the title is blanked instead.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.no_track);
                    else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                    setTrackTitle(text);
                }
                else if ("com.zalnoren.chleh2018.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.zalnoren.chleh2018.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.zalnoren.chleh2018.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnoren.chleh2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.zalnoren.chleh2018.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
     * reconcile it with the service and redraw. NOT_LOADED falls back to expansion. Only an
     * expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Recorded before the swap: true when the service has no playlist or one matching
                // the old list; false without a service, so audioService is never dereferenced
                // below when null.
                boolean serviceOnOldPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio494269_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    // Reconcile first, then force the new list onto a service that was following
                    // the old one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back to the same file with the modes just
                    // applied.
                    savePlaylist();
                    if (serviceOnOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    // The swap may change whether the service plays this list, so the controls and
                    // blink are refreshed.
                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused)
                            startTimeBlink();
                    }
                }
            }
            else if ("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            else if ("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, without saving, since the expansion request already
                // asks the manager to save.
                boolean serviceOnOldPlaylist = audioService != null ? audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist) : false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.Mode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio494269_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.mode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (serviceOnOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf.
                String statusString = intent.getStringExtra("com.zalnoren.chleh2018.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it shows, hiding empty sections.
     * Dialog 3 starts the fetch for pendingTrackItem; a restored progress dialog prepared again
     * restarts it. Both routes end in showDialog(2) on the main thread.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // track info
                // Nothing is filled until the dialog view exists and the info is marked as
                // showing.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading =  trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =  trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown together only when the field
                    // is non-empty; otherwise all three are gone.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading =  trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =  trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading =  trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =  trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading =  trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =  trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading =  trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =  trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll offset is restored after layout by posting, and only when
                            // a description is present.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
            case 3: { // getting track info
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Streams are queried through StreamInfoTask unless the URL is the last failed
                    // one; files are read for MP3 tags from assets or by path.
                    if (item.type.isStream()) {
                        if (isNotLastFailedUrl(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.TrackInfoTaskListener<ShoutcastInfo> listener = new TrackInfoTask.TrackInfoTaskListener<ShoutcastInfo>() {
                                @Override
                                public void onCompletion(AudioItem streamItem, ShoutcastInfo shoutcastInfo) {
                                    showTrackInfoDialog(item, shoutcastInfo);
                                }
                            };
                            currentTask = new StreamInfoTask(listener);
                            ((StreamInfoTask) currentTask).execute(item.uri);
                        }
                        else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.TrackInfoTaskListener<Mp3TrackInfo.Mp3TagHolder> listener = new TrackInfoTask.TrackInfoTaskListener<Mp3TrackInfo.Mp3TagHolder>() {
                            @Override
                            public void onCompletion(AudioItem item, Mp3TrackInfo.Mp3TagHolder trackInfo) {
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = trackInfo.title;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            trackInfoShowing = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            currentTask = new AssetInfoTask(listener);
                            try {
                                String fullUrl = item.uri;
                                // Asset items are resolved against the playlist folder: folder
                                // "music" and URI "song.mp3" open "music/song.mp3"; an empty or
                                // null folder leaves the URI as is.
                                String assetFolder = playlist.folder;
                                if (assetFolder != null && !"".equals(assetFolder))
                                    fullUrl = assetFolder + '/' + fullUrl;
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fullUrl);
                                ((AssetInfoTask) currentTask).execute(assetFileDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                currentTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfoDialog(item, null);
                                        }
                                    });
                                }
                                return;
                            }
                        } else {
                            currentTask = new FileInfoTask(listener);
                            ((FileInfoTask) currentTask).execute(item.uri);
                        }
                    }
                }
                else {
                    // Without a pending item, the progress dialog is removed and an error toast
                    // shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio494269.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * Dialog 2's inflated view is kept in trackInfoView for filling and saving scroll state; OK or
     * cancel clears trackInfoShowing. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running task. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: { //track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                })
                .create();
            }
            break;
            case 3: { //getting track info
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog rather than dismiss, so the next showDialog(3) builds a
                        // fresh dialog and prepares it again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
        }

        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon, or removed entirely.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only when needed, and its reference is held for the spinner; a
        // spinner requested before the menu existed starts now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items report unhandled when there is no playlist; shuffle items always report
     * unhandled after applying the mode, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before re-expansion replaces the list.
                saveViewState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service the share text is the now-playing text, plus the URI for
                // web links; otherwise the local current item is described; failing both, the
                // screen title is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.Mode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Checks the radio items that match the stored modes; an unexpected repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                    }
                    break;
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                    }
                    break;
                    default: {
                        id = R.id.repeat_mode_off;
                    }
                    break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * One Toast is reused, so repeated mode changes update a single message; empty or null text
     * shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when it is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner requested while no menu item existed; onCreateOptionsMenu honours it.
     */
    private boolean progressPending;
    private boolean refreshActionNeeded;

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    /**
     * Without a menu item the request is remembered in progressPending instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Attaches the adapter on first use or repoints it, then restores the saved scroll position.
     * An auto-play request starts only when the service is stopped, or paused on a different list,
     * so a paused service on this same list is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean isMatch;
            if (autoPlayTrack >= 0) {
                isMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                isMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isMatch))
                    playTrackAt(0);
            }
            else {
                // With no auto-play request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * NO_POSITION, as with an empty list or an item taller than the view, is stored as 0. Besides
     * the scroll position, the playlist's state name and current index are written; commit writes
     * synchronously.
     */
    private void saveViewState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION)
                visiblePosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.state.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info fetch so its callback does not outlive the activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0)
            return;
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The item is looked up through the adapter's playlist, and nothing is sent unless it and the
     * service exist. Nulling trackTitleView makes updateControls show the service's now-playing
     * text; if the service is not bound, it is bound with the same play intent.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.zalnoren.chleh2018.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Each entry's item id is the track index and its group id the action: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int audioItemIndex) {
        if (playlist != null && playlist.isValidIndex(audioItemIndex)) {
            AudioItem item = playlist.getItem(audioItemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, audioItemIndex, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, audioItemIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed) {
                menu.add(2, audioItemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, audioItemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
                menu.add(4, audioItemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index and the group id picks the action; an id of -1 or an
     * unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        Intent intent;
        if (trackIndex != -1) {
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneAllowed) {
                        // Settings permission comes first: without it the system settings screen
                        // is requested, and onActivityResult resumes with the same codes.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                    }
                } break;
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                    }
                } break;
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                    }
                } break;
                case 4: {
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null) {
                                String text = buildTrackDescription(item);
                                // An empty description falls back to the screen's title.
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                } break;
                case 6: { //Track info
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                } break;
                case 11:
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Only downloadable, non-stream items qualify. The play intent is
                            // wrapped in a PendingIntent fired when the download completes; it
                            // carries the index, playlist id, manager prefix, an optional title,
                            // and a second PendingIntent that reloads the playlist file.
                            if (item.isDownloadable() && !item.type.isStream()) {
                                int requestCode = RequestCodes.next();
                                String trackTitle = item.title;

                                Intent playIntent = new Intent("com.zalnoren.chleh2018.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.zalnoren.chleh2018.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.zalnoren.chleh2018.extra.PLAYER_TYPE", 0);

                                playIntent.putExtra("com.zalnoren.chleh2018.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.zalnoren.chleh2018.extra.PLAYLIST_MANAGER_PREFIX", Audio494269_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty())
                                    playIntent.putExtra("com.zalnoren.chleh2018.extra.TITLE", trackTitle);

                                final String playlistFilename = "Audio494269_playlist.json";
                                Intent playlistIntent = Audio494269_PlaylistManager.createLoadIntent(this, playlistFilename);
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next so the two do not share one PendingIntent.
                                PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
                                playIntent.putExtra("com.zalnoren.chleh2018.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                                PendingIntent onCompleteIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (onCompleteIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, onCompleteIntent);
                                    } else {
                                        intent = new Intent("com.zalnoren.chleh2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.zalnoren.chleh2018.extra.AUTOPLAY", true);
                                        intent.putExtra("com.zalnoren.chleh2018.extra.AUTOPLAY_INTENT", onCompleteIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                } break;
                case 12: { //Download
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null && item.isDownloadable() && !item.type.isStream()) {
                            // Queues through the bound service when available, otherwise starts it
                            // with a DOWNLOAD intent and auto-play off.
                            if (cacheService != null) {
                                cacheService.enqueueDownload(item.uri);
                            }
                            else {
                                intent = new Intent("com.zalnoren.chleh2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", item.uri);
                                intent.putExtra("com.zalnoren.chleh2018.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                } break;
                case 13: { //Cancel Download
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            AudioCacheService service = cacheService;
                            String uri = item.uri;
                            // Only a queued or downloading item is cancelled; the cancel intent
                            // carries the URI, the current time and the active cache filename.
                            if (service.audioCache != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = service.audioCache.getStatus(uri);
                                if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                    intent = new Intent("com.zalnoren.chleh2018.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", uri);
                                    intent.putExtra("com.zalnoren.chleh2018.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.zalnoren.chleh2018.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
                                    service.startService(intent);
                                }
                            }
                        }
                    }
                } break;
                case 14: //Fall through
                case 15: { //Play
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;
                case 16: { //Pause
                    // Pause and stop act only when the selected row is the current track of the
                    // list the service plays.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 17: { //Stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 18: { //Clear cached contents
                    if (audioService != null && playlist != null) {
                        boolean redrawView = false;
                        // For the track playing now, playback also seeks to the start; otherwise
                        // only the stored progress is reset, which needs the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            redrawView = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            redrawView = true;
                        }
                        if (redrawView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } break;
                case 19: { //Delete cached file
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Deletes through the bound service, or starts it with a DELETE
                            // intent.
                            if (cacheService != null) {
                                cacheService.deleteCached(item.uri);
                            }
                            else {
                                intent = new Intent("com.zalnoren.chleh2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.zalnoren.chleh2018.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                } break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch colour; the text colour is applied either way, where
        // -1 falls back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlPanel = findViewById(R.id.music_controls);
            if (controlPanel != null)
                controlPanel.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * The accent comes from the given text colour or the toolbar theme's primary text colour; the
     * secondary colour starts as the accent and is replaced by the theme's secondary text colour
     * when a theme resolves. Main controls get the accent, shuffle and repeat the secondary.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
        }
        else {
            accentColor = textColor;
        }

        secondaryColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);

        ImageView btn = findViewById(R.id.play);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.pause);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);
        textView = findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        btn = findViewById(R.id.prev);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.next);
        if (btn != null)
            btn.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_shuffle);
        if (btn != null)
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        btn = findViewById(R.id.indicator_repeat);
        if (btn != null)
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Shuffle on is tinted with the accent and keeps its drawable; off restores the default icon
     * in the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.Mode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and the service playlists, reshuffling on enable, then saves
     * it under "PLAYLIST_MODE" and shows the message if given.
     */
    private void setShuffleMode(Playlist.Mode mode, String message) {
        if (playlist != null) {
            playlist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.mode = mode;
            if (mode == Playlist.Mode.SHUFFLE) {
                boolean copiedOrder = false;
                //Reuse this playlist's shuffle order when it fits the service's tracks
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null
                        || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedOrder = true;
                }
                if (!copiedOrder)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK shows the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the accent,
     * OFF with the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, stores it under "REPEAT_MODE", and
     * toasts the message if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The stored name, or OFF when nothing is stored, wins; valueOf throws on a name that is not a
     * constant, so the fallback chain runs only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.Mode getShuffleMode() {
        Playlist.Mode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            playlistMode = Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        if (playlistMode == null) {
            if (playlist != null)
                playlistMode = playlist.mode;
            else if (audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.Mode.SEQUENTIAL;
        }
        return playlistMode;
    }

    private SharedPreferences getAudioPreferences() {
        // A named preference file holding the modes, separate from the activity preferences used
        // for scroll position and track.
        return getSharedPreferences("com.zalnoren.chleh2018.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The central test deciding whether controls and broadcasts reflect the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * statusText is recorded even when no title view exists, so it is still saved and restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stores the request, then on OK opens this package's system write-settings screen under
     * request 50; Cancel or dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent setSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        setSettingsIntent.setData(Uri.parse("package:com.zalnoren.chleh2018"));
                        startActivityForResult(setSettingsIntent, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Needs mounted external storage and a valid item; streams are refused, and so are ringtones
     * on devices without telephony. Otherwise the item, playlist folder and type go to
     * SetRingtoneService, whose results arrive at SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int itemIndex, int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);
                if (item != null) {
                    boolean canSetRingtone = true;
                    if (item.type.isStream()) {
                        canSetRingtone = false;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        canSetRingtone = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    if (canSetRingtone) {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.zalnoren.chleh2018.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.zalnoren.chleh2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.zalnoren.chleh2018.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Throws for any type other than the three RingtoneManager types used here.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameResId = R.string.notification_sound;
            }
            break;
            case RingtoneManager.TYPE_ALARM: {
                nameResId = R.string.alarm_sound;
            }
            break;
            case RingtoneManager.TYPE_RINGTONE: {
                nameResId = R.string.ringtone;
            }
            break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(nameResId);
    }

    /**
     * Before Android M the write-settings check does not apply, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            hasPermission = Settings.System.canWrite(this);
        return hasPermission;
    }

    /**
     * A missing TelephonyManager counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts, so title "Song", artist "Ann"
     * and album "Live" give "Song (Ann, Live)"; web links add the URI, and a missing title falls
     * back to the URI. The result is always wrapped in the listening-to text.
     */
    private String buildTrackDescription(AudioItem item) {
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String trackTitle = item.title;
                boolean hasArtist, hasAlbum, hasYear;
                String artist = item.artist, album = item.album, year = item.year;
                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                desc = trackTitle;
                if (item.isWebLink()) {
                    if (desc.length() > 0)
                        desc += ' ';
                    desc += item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0)
                    desc = item.uri;
            }
        }
        desc = getString(R.string.listening_to, desc);
        return desc;
    }

    // Brings the cache states of the playlist's tracks in line with the stored files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; every field access goes through it.
         */
        Audio494269 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Without a playlist or cache service nothing changes and false is returned.
            if (playlist != null && activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                // Queued downloads are re-queued only while the network is available.
                boolean canAutoDownload = NetworkUtil.isAvailable();
                if (activity.audioService != null) {
                    // With the service on another list the current item is AudioItem.empty(), and
                    // the stale-status step below treats every item as not current.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int loopIndex = 0; loopIndex < itemCount && !isCancelled(); loopIndex++) {
                        AudioItem item = activity.playlist.getItem(loopIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem;
                            // Items are matched by normalized URI, case-insensitive; a missing URI
                            // on either side means not current.
                            if (currentItem != null && item.uri != null && currentItem.uri != null) {
                                isCurrentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            } else {
                                isCurrentItem = false;
                            }
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A cached flag without an existing file (or with storage
                                // unavailable) is cleared; a DOWNLOADED status with the file
                                // present is marked cached, without it reset to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.filename))) {
                                        activity.cacheService.setItemCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                if (canAutoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.Status newStatus;
                                // The current item's status follows the player: streaming, playing
                                // or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.Status.STREAMING;
                                    } else {
                                        newStatus = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its status.
                                        continue;
                                    }
                                    newStatus = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the cached flags and files are reconciled.
                    int itemCount = activity.playlist.size();
                    for (int loopIndex = 0; loopIndex < itemCount && !isCancelled(); loopIndex++) {
                        AudioItem item = activity.playlist.getItem(loopIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.filename)) {
                                        activity.cacheService.setItemCached(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to the Boolean that onPostExecute reads.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
