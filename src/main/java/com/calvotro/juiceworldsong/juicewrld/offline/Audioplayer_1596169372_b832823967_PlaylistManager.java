/*
 * Runs playlist work on the IntentService worker thread: it loads a playlist file, expands the
 * loaded playlist with tracks from string-array resources, saves it, or cancels. Each step records
 * a status both in a field and in shared preferences, so other components can poll it through
 * readStatus and the isX helpers without binding to the service. Results go out as local
 * broadcasts that carry the filename, playlist id or status name. The playlist is held in a static
 * field, so expand and save act on whatever an earlier load, expand or setLoadedPlaylist left
 * there. Cancel arrives through onStartCommand on the main thread while onHandleIntent may still
 * be running, which is why the shared fields are volatile.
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

public class Audioplayer_1596169372_b832823967_PlaylistManager extends IntentService {
    /**
     * Name of the shared-preferences file that holds the status under the STATUS key; readStatus
     * and storeStatus both use it as is.
     */
    private static final String PREFS_NAME = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager";
    /**
     * Set only by a cancel intent in onStartCommand, and no code here clears it, so it stays true
     * for the rest of this service instance.
     */
    private volatile boolean cancelled; 
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in a field, not a local, so onStartCommand and onDestroy can mark an in-progress load
     * or save as cancelled from another thread.
     */
    private volatile Playlist.PlaylistFile store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast read it to
     * report which stage failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance; it is replaced by a successful load, a
     * successful expand or setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    
    static final String ACTION_LOAD_PLAYLIST = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.action.CANCEL";
    static final String BROADCAST_NOT_LOADED = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_LOADED = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_SAVED = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_EXPANDED = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596169372_b832823967.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_FILENAME = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.STATUS";
    static final String STATUS = "STATUS";
    
    public Audioplayer_1596169372_b832823967_PlaylistManager() {
        super("Audioplayer_1596169372_b832823967_PlaylistManager");
    }
    
    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, whereas a load intent
     * without this extra gets the one-day default in onHandleIntent.
     */
    static Intent newLoadIntent(Context context, String uri) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST,
                                   null,
                                   context,
                                   Audioplayer_1596169372_b832823967_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, uri);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, failed or cancelled; it sets the matching
     * status in each case except cancel, which it leaves for the caller to detect through
     * store.isCancelled().
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        
        store = new Playlist.PlaylistFile();
        
        if (store == null) {
            return playlist;
        }
        
        try {
            // The time is taken before loading, so time spent reading the file does not count
            // toward the age.
            final long now = System.currentTimeMillis();
            store.load(this, filename);
            
            if (!store.isCancelled() && !store.hasFailed()) {
                long age = now - store.timestamp;
                
                // With maxAge 86400000 and a timestamp two hours old, age is 7200000 and the
                // playlist is fresh; a negative age, meaning a timestamp in the future, also
                // counts as stale.
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = store.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent stores it
                // statically and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Returns UNKNOWN if no status was ever stored; a stored string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * Appends a dot to PREFS_NAME, so the result is not the exact file name that readStatus and
     * storeStatus open.
     */
    public static String getPrefsName() {
        return PREFS_NAME + ".";
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty uri ends at once with ERROR_SAVING and an error
     * broadcast; otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String uri) {
        if (playlist == null || uri == null || "".equals(uri)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
            
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistFile(playlist);
        
        if (store == null) {
            return;
        }
        
        try {
            store.save(this, uri);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(uri);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
            
            return;
        }
    }
    
    /**
     * The field and the stored copy are written together, so in-process readers of the field and
     * other components reading preferences see the same value.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus(STATUS, playlistStatus);
    }
    
    private void broadcastSaved(String uri) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, uri);
        
        broadcastManager.sendBroadcast(localIntent);
    }
    
    /**
     * These helpers read the stored status, not the field, so they work from any component that
     * has a context.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(ContextWrapper context) {
	    final PlaylistStatus status = readStatus(context);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
    
    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is persisted before this worker
                // thread moves on.
                editor.commit();
            }
        }
    }
    
    /**
     * The status name is always included; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String uri, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (uri != null) localIntent.putExtra(EXTRA_FILENAME, uri);
        if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A store is not marked cancelled while the status is SAVING, so a save in progress is
        // allowed to finish.
        if (status != PlaylistStatus.SAVING && store != null) {
            if (store.isLoading() || store.isSaving()) {
                store.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }
        }
        
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        
        if (ACTION_LOAD_PLAYLIST.equals(action)) {
            // LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
            // true from the moment the intent is handled.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                
                return;
            }
            
            final Playlist playlist = loadPlaylist(filename, maxAge);
            
            // Any of the three cancel markers makes this CANCELLED_LOADING, even if a playlist was
            // read; expander may be one left from an earlier expand in the same instance.
            if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored statically before the broadcast is sent, so receivers can fetch it at
                    // once through getLoadedPlaylist.
                    loadedPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    
                    broadcastManager.sendBroadcast(localIntent);
                }
            } else {
                // The not-loaded broadcast carries the status that loadPlaylist set, such as STALE
                // or NOT_FOUND, so receivers can tell why.
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(localIntent);
            }
        } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            // Expanding works on the statically held playlist, so a load or setLoadedPlaylist has
            // to come first.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = loadedPlaylist;
            
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                
                return;
            }
            
            final String playlistId = playlist.id;
            // The caller must supply all four array resource ids; an absent one reads as 0, which
            // is not a valid resource id, and getStringArray then throws.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag set and a non-empty filename; a null filename passes this
            // test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            final Playlist expandedPlaylist;

            // A cancel that arrived before this intent was handled stops the expand before any
            // resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist == null) {
                expandedPlaylist = null;
            } else {
                Resources res = getResources();
                
                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    // The new playlist keeps the loaded playlist's id and title, and its
                    // description, artwork URL, author and category are copied from it below.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    
                    if (expander == null) {
                        expandedPlaylist = null;
                    } else {
                        final String files[] = res.getStringArray(filesResId);
                        final String titles[] = res.getStringArray(titlesResId);
                        final String descriptions[] = res.getStringArray(descriptionsResId);
                        final String trackTypes[] = res.getStringArray(trackTypesResId);
                        
                        expander.description = playlist.description;
                        expander.artworkUrl = playlist.artworkUrl;
                        expander.author = playlist.author;
                        expander.category = playlist.category;
                        
                        // The four arrays are passed together as parallel lists of file, title,
                        // description and track type.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                    }
                }
            }
            
            // A cancel during the build wins over its result, so the built playlist is then
            // discarded.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist before the static field is replaced and
                // the broadcast is sent.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if (expandedPlaylist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = expandedPlaylist;
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    
                    broadcastManager.sendBroadcast(localIntent);
                }
                
                // When saving follows, the stored status moves on from EXPANDED to SAVING and then
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            // Saves the statically held playlist; if none is held, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Called on the main thread before the intent is queued, so a cancel can reach a load or
     * expand that is already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_CANCEL.equals(action)) {
                // The flag, the store mode and the expander are all set so that whichever one the
                // running work checks sees the cancel.
                cancelled = true;
                
                if (store != null) {
                    store.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
