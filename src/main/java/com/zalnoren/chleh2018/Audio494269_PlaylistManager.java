/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in shared preferences, so other components can poll progress through readStatus and the is*
 * helpers without holding this service. A loaded or expanded playlist is kept in a static field
 * that EXPAND builds on, so an expand needs an earlier successful load, expand or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * current loader and expander while the worker thread may still be using them.
 */
package com.zalnoren.chleh2018;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio494269_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives this service instance; it is replaced only after a load or expand
	 * succeeds without cancellation, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * broadcastError and the PLAYLIST_NOT_LOADED broadcast read this field, so setStatus must run
	 * before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the latest loader so onStartCommand and onDestroy can mark it cancelled from the main
	 * thread.
	 */
	private volatile Playlist.PlaylistFileLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	
	private LocalBroadcastManager broadcastManager;

	public Audio494269_PlaylistManager() {
		super("Audio494269_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is new enough; otherwise
	 * it returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status, or leaves
	 * LOADING untouched when the load was cancelled without failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		fileLoader = new Playlist.PlaylistFileLoader();
		Playlist playlist = null;
		if (fileLoader != null) {
			try {
				// The age is measured from when loading began, not from when it finished.
				long startTime = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (!fileLoader.isCancelled() && fileLoader.state != Playlist.PlaylistFileLoader.FileState.FAILED) {
					// Example: start 10,000 ms, file timestamp 4,000 ms gives an age of 6,000 ms,
					// which is STALE for a max age of 5,000 ms; a timestamp later than the start
					// gives a negative age, which is also STALE.
					long fileAgeMillis = startTime - fileLoader.timestamp;
					// A non-positive max age accepts a playlist of any age
					if (maxAgeMillis > 0
							&& (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(fileLoader, this, (byte) 0);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent stores
						// it as current, and even if a cancel then makes onHandleIntent discard
						// it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (fileLoader.state == Playlist.PlaylistFileLoader.FileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException noFileEx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
	 * would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Audio494269_PlaylistManager.class);
		intent.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.zalnoren.chleh2018.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.zalnoren.chleh2018.Audio494269.PlaylistManager.";
	}

	/**
	 * Null until a playlist has been stored by a successful load or expand or by
	 * setCurrentPlaylist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than a live field, so it works from any context in the app
	 * process.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING
				|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast at
	 * once; otherwise the playlist is written through a file loader and PLAYLIST_SAVED is
	 * broadcast on success.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFileLoader(playlist);
			if (fileLoader != null) {
				try {
					// Marking the loader SAVING lets a CANCEL see the write in progress, while
					// onDestroy leaves it alone because the status is SAVING.
					fileLoader.state = Playlist.PlaylistFileLoader.FileState.SAVING;
					DataOutputStream outputStream = null;
					try {
						// MODE_PRIVATE replaces any existing file of this name in app storage rather
						// than appending to it.
						outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(
								filename, MODE_PRIVATE)));
						fileLoader.write(outputStream);
						fileLoader.state = Playlist.PlaylistFileLoader.FileState.DONE;
					} catch (IOException ioEx) {
						fileLoader.state = Playlist.PlaylistFileLoader.FileState.FAILED;
						// Rethrown so the outer catch sets ERROR_SAVING and broadcasts, the same
						// as an open or close failure.
						throw ioEx;
					} finally {
						if (outputStream != null) {
							try {
								// Close sits in a nested finally so the stream is closed even if
								// flushing throws; either failure reaches the outer catch.
								outputStream.flush();
							} finally {
								outputStream.close();
							}
						}
					}
					// Reached only when the write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(broadcastPrefix() + "PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(extraPrefix() + "FILENAME", filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously on the calling thread, so a readStatus issued after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.zalnoren.chleh2018.Audio494269.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zalnoren.chleh2018.Audio494269.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private String broadcastPrefix() {
		return "com.zalnoren.chleh2018.Audio494269.PlaylistManager.broadcast.";
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(broadcastPrefix() + "ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(extraPrefix() + "STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra(extraPrefix() + "FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(extraPrefix() + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	private String extraPrefix() {
		return "com.zalnoren.chleh2018.PlaylistManager.extra.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The broadcast manager must exist before any request is handled; onCreate runs before
	 * onStartCommand and onHandleIntent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * An active load is marked cancelled unless the status says a save is under way, and a pending
	 * or running expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) {
				if (fileLoader.state == Playlist.PlaylistFileLoader.FileState.LOADING
						|| fileLoader.state == Playlist.PlaylistFileLoader.FileState.SAVING) {
					fileLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING
					|| expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, choosing the work by comparing the action
	 * against the prefixed action names.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist resultPlaylist = null;
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILENAME");
				// A missing extra means a one-day limit; createLoadIntent always sends 0, which
				// means no limit.
				long maxAgeMillis = intent.getLongExtra("com.zalnoren.chleh2018.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					resultPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is neither stored nor broadcast.
					if (cancelled
							|| (fileLoader != null && fileLoader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (resultPlaylist != null) {
						if (resultPlaylist != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(broadcastPrefix() + "PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = resultPlaylist;
							loadedIntent.putExtra(extraPrefix() + "FILENAME", filename);
							loadedIntent.putExtra(extraPrefix() + "PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Reached with STALE, NOT_FOUND or ERROR_LOADING as the status, which is
						// sent so receivers can tell these apart.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(broadcastPrefix() + "PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(extraPrefix() + "STATUS", status.name());
						notLoadedIntent.putExtra(extraPrefix() + "FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Without a current playlist the request ends in ERROR_EXPANDING with neither a
				// filename nor an id in the broadcast.
				Playlist basePlaylist = currentPlaylist;
				String basePlaylistId = null;
				if (basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// Each resource id defaults to 0, which getStringArray cannot resolve, so
					// callers must supply all four.
					int filesResId = intent.getIntExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.zalnoren.chleh2018.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.zalnoren.chleh2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.zalnoren.chleh2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILENAME");
					// An empty filename disables saving; a null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = "".equals(filename) ? false : intent
							.getBooleanExtra("com.zalnoren.chleh2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
					} else if (basePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the base playlist's id and name, copies its
							// metadata and appends the tracks read from the four arrays.
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = basePlaylist.title;
								expander.description = basePlaylist.description;
								expander.artist = basePlaylist.artist;
								expander.artwork = basePlaylist.artwork;
								resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over any playlist it may have built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					} else if (resultPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(resultPlaylist);
						if (resultPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(broadcastPrefix() + "PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = resultPlaylist;
							expandedIntent.putExtra(extraPrefix() + "PLAYLIST_ID", resultPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// The save runs inside this same request, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter) {
							savePlaylist(resultPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever playlist is current; if none is stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.zalnoren.chleh2018.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				//Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL takes effect while an earlier
	 * request is still in onHandleIntent; the CANCEL intent is still passed on to super and
	 * reaches onHandleIntent, which ignores it. stopSelf() without a start id stops the service
	 * whatever else is pending, so onDestroy follows.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFileLoader.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
