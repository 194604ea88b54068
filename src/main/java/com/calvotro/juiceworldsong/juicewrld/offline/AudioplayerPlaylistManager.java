/*
 * Runs playlist work on the single worker thread of an Android IntentService: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus tracks
 * from string-array resources, and SAVE writes the current playlist to a file. CANCEL is handled
 * on the main thread in onStartCommand, where it flags the loader or expander that the worker is
 * using. The most recent loaded or expanded playlist lives in a static field shared across service
 * instances. Each status change is kept in a field and in SharedPreferences, so other components
 * can poll it through readStatus. Every outcome is reported as a local broadcast.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {
    public static final String EXTRA_FILENAME =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.calvotro.juiceworldsong.juicewrld.offline.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives a single service instance. It is set only after a successful load or
     * expand; EXPAND reads it as its base and SAVE writes it out.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read on the main thread in onDestroy. setStatus also
     * mirrors it to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile so that onStartCommand on the main thread sees the loader the worker currently
     * uses. A later save replaces it with the saving loader.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance ends
     * as cancelled.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Besides the value returned here, the prefix with its final '.' removed is the name of the
     * preferences file used by readStatus and saveStatus.
     */
    public static String getActionPrefix() {
        return "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.";
    }


    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which runs only when
     * maxAgeMillis > 0. An intent without this extra gets one day instead.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        Intent intent = new Intent(
                AudioplayerPlaylistManager.Action.LOAD,
                null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * All three status queries read preferences, not the field, so they reflect the last status
     * written by any instance, even after the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1596170134_badecc3aee_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result broadcast goes through this, and onCreate runs before any intent is
        // handled.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When status is SAVING, the loader is not marked cancelled, so a save in progress can
        // finish. Otherwise a loader still loading or saving is cancelled, and so is an expander
        // that is running or pending.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        // A CANCEL intent also reaches this point, because onStartCommand passes it on to super,
        // but it matches no branch and does nothing.
        final String action = intent.getAction();

        if (Action.LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms is 24 hours.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself. The status
            // broadcast below is whichever one it left.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // The cancel check comes after the load because CANCEL can arrive on the main thread
            // while the load runs. A playlist loaded in the meantime is then dropped and does not
            // become current.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                final Intent newIntent = new Intent();
                newIntent.setAction(Broadcast.ACTION_PLAYLIST_NOT_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_STATUS, status.name());
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(newIntent);

                return;
            }

            if (playlist != null) {
                final Intent newIntent = new Intent();
                newIntent.setAction(Broadcast.ACTION_PLAYLIST_LOADED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes current only here. Status stays FRESH from
                // loadPlaylist.
                currentPlaylist = playlist;
                newIntent.putExtra(EXTRA_FILENAME, filename);
                newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(newIntent);

            }

        } else if (Action.EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            Playlist oldPlaylist = currentPlaylist;

            // Expansion needs a base playlist from an earlier load or expansion in this process.
            if(oldPlaylist == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Kept so that the error broadcasts below can name the playlist that failed to expand.
            String oldPlaylistId = oldPlaylist.id;

            // All four resource ids must be supplied. A missing extra yields 0, which is then
            // passed to getStringArray.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveAfterExpansionFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. With the flag set, savePlaylist then reports
            // ERROR_SAVING.
            final boolean saveAfterExpansion = !"".equals(saveAfterExpansionFilename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A cancelled expansion is reported once and goes no further.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylist.id);
                return;
            } else if (oldPlaylist != null) {
                final Resources resources = getResources();

                if (resources != null) {
                    // The expander takes the old id and title, and the next lines copy the
                    // remaining metadata, so the built playlist carries the same id as the old
                    // one.
                    playlistExpander = new Playlist.PlaylistExpander(
                            oldPlaylist.id, oldPlaylist.title);

                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypesAsStrings =
                                resources.getStringArray(trackTypesResId);

                        playlistExpander.description = oldPlaylist.description;
                        playlistExpander.artworkUrl = oldPlaylist.artworkUrl;
                        playlistExpander.author = oldPlaylist.author;
                        playlistExpander.category = oldPlaylist.category;

                        // addTracks returns the object whose build() yields the new playlist. The
                        // four arrays are passed in the order of their resource extras.
                        playlist = playlistExpander.addTracks(files, titles, descriptions,
                                trackTypesAsStrings)
                                .build();
                    }
                }
            }

            // CANCEL can cancel the expander from the main thread while tracks are added. A
            // playlist built anyway is then discarded.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, oldPlaylistId);
                return;
            }

            // Order matters here: the status becomes EXPANDED, the audio service gets the
            // playlist, listeners get the EXPANDED broadcast, and only then is the optional save
            // run. That save moves the status on to SAVED or ERROR_SAVING.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Passed the expanded playlist, so playback goes on with the added tracks.
                AudioService.onPlaylistExpanded(playlist);

                if (playlist != null) {
                    final Intent newIntent = new Intent();
                    newIntent.setAction(Broadcast.ACTION_PLAYLIST_EXPANDED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(newIntent);
                }

                if (saveAfterExpansion) {
                    savePlaylist(playlist, saveAfterExpansionFilename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, oldPlaylistId);
            }

        } else if (Action.SAVE.equals(action)) {
            // Saves whatever playlist is current. If nothing was loaded, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, filename);

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it can reach into work the worker is doing in
        // onHandleIntent. It sets the shared flag and cancels the active loader and expander, then
        // asks the system to stop the service.
        if (intent != null && Action.CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.mode = Playlist.PlaylistFile.LoadMode.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // super queues the intent for onHandleIntent, including a CANCEL intent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds this instance's broadcasts. The preference entry under "STATUS" feeds
     * readStatus in other components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Returns UNKNOWN when the preference file has no "STATUS" entry. valueOf throws
     * IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if(settings != null) {
            if (settings.contains("STATUS")) {
                String statusAsString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusAsString);
            }
        }

        return status;
    }

    /**
     * Returns null on stale, cancelled, failed or missing files, leaving the matching status set.
     * It stores the loader in playlistLoader first so CANCEL and onDestroy can reach it during
     * load.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                // now is read before the load, so age is measured from when loading began.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageMillis = now - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the result is STALE. A timestamp
                    // in the future gives a negative age and is stale too.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistLoader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service learns of the playlist here, before onHandleIntent checks
                    // for cancellation.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.hasFailed()) {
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
     * A null playlist, null filename or empty filename is reported as ERROR_SAVING without
     * touching files. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing playlistLoader lets a CANCEL that arrives during the write mark this saving
        // loader as cancelled.
        playlistLoader = new Playlist.PlaylistFile(playlist);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);

        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus anywhere sees the new value once setStatus
     * returns. The file name is the action prefix without its trailing dot.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * The current status goes into the broadcast so receivers can tell which step failed. Filename
     * and playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(Broadcast.ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Carries only the filename. Receivers learn which playlist was saved from the file it went
     * to.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent newIntent = new Intent();
        newIntent.setAction(Broadcast.ACTION_PLAYLIST_SAVED);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(newIntent);
    }

    /**
     * Actions the service accepts. LOAD, EXPAND and SAVE are handled on the worker thread, and
     * CANCEL in onStartCommand.
     */
    private static class Action {
        static final String LOAD =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.action.LOAD";
        static final String EXPAND =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.action.EXPAND";
        static final String SAVE =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.action.SAVE";
        static final String CANCEL =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.action.CANCEL";
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them, all with CATEGORY_DEFAULT.
     */
    private static class Broadcast {
        static final String ACTION_PLAYLIST_LOADED =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.broadcast.PLAYLIST_LOADED";
        static final String ACTION_PLAYLIST_NOT_LOADED =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        static final String ACTION_PLAYLIST_EXPANDED =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        static final String ACTION_PLAYLIST_SAVED =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.broadcast.PLAYLIST_SAVED";
        static final String ACTION_ERROR =
                "com.calvotro.juiceworldsong.juicewrld.offline.Audioplayer_1596170134_badecc3aee.PlaylistManager.broadcast.ERROR";
    }
}
