/*
 * Loads, expands and saves a single shared playlist on a background worker, one queued intent at a
 * time. Progress is written as a status to shared preferences, so other components can query it
 * with only a context. Outcomes go out as in-app local broadcasts. A load stores its result in the
 * static current playlist. An expand adds tracks from four string-array resources to that
 * playlist, replaces it and can save it straight away. A save writes the current playlist to a
 * file. A cancel intent is acted on in onStartCommand, before queueing: it flags the running
 * loader or expander and stops the service.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596170614_357e5352b4_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names share this prefix plus NAME, which is the prefix getActionPrefix
	 * returns; extras use the shorter PREFIX_EXTRA instead.
	 */
	private static final String PREFIX_ACTION = "com.calvotro.juiceworldsong.juicewrld.offline." +
			"Audioplayer_1596170614_357e5352b4.";
	private static final String PREFIX_EXTRA = "com.calvotro.juiceworldsong.juicewrld.offline.";

	public static final String NAME = "PlaylistManager";

	public static final String ACTION_LOAD = PREFIX_ACTION + NAME + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFIX_ACTION + NAME + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFIX_ACTION + NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFIX_ACTION + NAME + ".action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX_ACTION + NAME +
			".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX_ACTION + NAME +
			".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX_ACTION + NAME +
			".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX_ACTION + NAME +
			".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PREFIX_ACTION + NAME +
			".broadcast.ERROR";

	public static final String EXTRA_FILENAME = PREFIX_EXTRA + NAME + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PREFIX_EXTRA + NAME +
			".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PREFIX_EXTRA + NAME + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PREFIX_EXTRA + NAME +
			".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX_EXTRA + NAME +
			".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX_EXTRA + NAME +
			".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX_EXTRA + NAME +
			".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = PREFIX_EXTRA + NAME +
			".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PREFIX_EXTRA + NAME + ".extra.STATUS";

	public static final String PREF_STATUS = "STATUS";
	/**
	 * Name of the preferences file that saveStatus writes and the static getStatus reads, so both
	 * sides must keep using this same value.
	 */
	private static final String PREF_NAME = PREFIX_ACTION + NAME;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; load and expand replace it, while expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand writes these from the main thread while onHandleIntent uses
	 * them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so every later load or expand handled by the same instance is treated
	 * as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; the broadcast helpers depend on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1596170614_357e5352b4_PlaylistManager() {
		super("Audioplayer_1596170614_357e5352b4_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a saved file of any age is
	 * accepted; without this extra, onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1596170614_357e5352b4_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audioplayer_1596170614_357e5352b4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return loadIntent;
	}

	/**
	 * Returns a playlist only when the file loaded and is not stale, and tells AudioService first.
	 * Otherwise it returns null with the reason left in status as STALE, NOT_FOUND or
	 * ERROR_LOADING. A cancelled loader that did not fail also returns null, and status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Determine if playlist is too stale
					boolean tooStale = (maxAgeMillisecs > 0) && (
							(now - loader.timestamp < 0) ||
									(now - loader.timestamp > maxAgeMillisecs));
					if (tooStale) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until some instance has written a status; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusPrefValue = prefs.getString(Audioplayer_1596170614_357e5352b4_PlaylistManager.PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(
					statusPrefValue);
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX_ACTION + NAME + '.';
	}

	static void setCurrentPlaylist(Playlist _currentPlaylist) {
		currentPlaylist = _currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write. That case, and an
	 * IOException, both end in ERROR_SAVING plus an error broadcast that carries the filename if
	 * present.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean playlistError = (playlist == null || filename == null || "".equals(filename));
		if (!playlistError) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					playlistError = true;
				}
			}
		}
		if (playlistError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field, which broadcasts read through status.name(), and the stored copy, which the
	 * static queries read, in step.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		saveStatus(PREF_STATUS, _status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	/**
	 * These checks read the stored status rather than this instance, so any component holding a
	 * context can call them without reaching the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes before returning, so a getStatus right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is taken from the field at call time, so callers set the status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so onDestroy does not cut the save
		// short.
		if (status != PlaylistStatus.SAVING && (
				loader != null)) {
			boolean cancelLoader = (loader.isLoading() || loader.isSaving());
			if (cancelLoader) {
				loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
			}
		}
		if (expander != null) {
			boolean cancelExpander = (expander.isPending() || expander.isRunning());
			if (cancelExpander) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written first so isLoadingOrExpanding reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				boolean playlistError = false;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					playlistError = true;
				}
				if (!playlistError) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// If loadPlaylist() was aborted, do not proceed
					boolean discard = (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()));
					if (!discard) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the shared current one that later
								// EXPAND and SAVE intents act on.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING, because a
							// cancelled loader leads to the discard branch instead.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local, so a setCurrentPlaylist call during expansion cannot
				// swap the playlist being expanded.
				final Playlist currentPlaylist = Audioplayer_1596170614_357e5352b4_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// The ids default to 0, and getStringArray throws Resources.NotFoundException
					// for an id with no array, so callers must supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off even when the flag is set; a null
					// filename passes this test but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(expandedFilename) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						// Reported once; the checks below would add an ERROR_EXPANDING.
						return;
					} else {
						// Load associated resource arrays from the package
						Resources resources = getResources();
						if (resources != null) {
							// The expander gets the current id and title, and the lines below copy
							// the rest of the metadata, so the expanded playlist keeps the same id
							// that the broadcasts report.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = currentPlaylist.description;
								expander.artworkUrl = currentPlaylist.artworkUrl;
								expander.author = currentPlaylist.author;
								expander.category = currentPlaylist.category;
								expandedPlaylist = expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// If expanding was cancelled, do not proceed
					boolean discard = (expander != null && expander.isCancelled());
					if (discard) {
						// Already cancelled; report it to listeners
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the broadcast goes out and before the
							// shared playlist is replaced.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replacing the shared playlist means a later SAVE intent writes
								// the expanded version.
								Audioplayer_1596170614_357e5352b4_PlaylistManager.currentPlaylist = expandedPlaylist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs inside this same intent, after the EXPANDED broadcast,
							// so the status goes on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, expandedFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// Reached when no playlist has been loaded or set yet; the error broadcast
					// then carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input; on bad input the status goes
				// straight from here to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set before the loader and expander are signalled, so checks made
				// after they return see the cancellation.
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping leads to onDestroy, which cancels whatever loader or expander is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
