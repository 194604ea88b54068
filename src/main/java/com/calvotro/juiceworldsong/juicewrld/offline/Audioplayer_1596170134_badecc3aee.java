/*
 * Runs the track list screen. It starts and binds AudioCacheService, asks
 * AudioplayerPlaylistManager to load the saved playlist, and redraws the list whenever a playlist
 * or cache broadcast arrives. Once both the bound cache and a playlist are present, selectCache
 * points the cache at the playlist id, the same key AudioService uses to find downloaded files. A
 * tap starts AudioService with the row index; a long press offers download, delete, cancel and
 * info. The info path shows the loading dialog, gets tags away from the UI thread, and posts the
 * result back to fill the fields the details dialog shows.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The player screen: lists the current playlist's tracks with their download status, plays a
 * tapped track through AudioService, and offers downloads and the track info on a long press.
 * Dialog 3 shows that the track info is loading, dialog 2 shows it.
 */
public class Audioplayer_1596170134_badecc3aee extends Activity {
    static final String PLAYLIST_FILENAME = "playlist";
    private static final String TAG = "Audioplayer";
    private static final String TRACK_TYPE_STREAM = "stream";
    private static final String EXTRA = "com.calvotro.juiceworldsong.juicewrld.offline.extra.";
    private static final String CACHE_BROADCAST = "com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.";

    /**
     * The texts of the details dialog. They are filled before showDialog(2) so that
     * onPrepareDialog can copy them into its views.
     */
    String detailTitle = "";
    String detailArtist = "";
    String detailAlbum = "";
    String detailGenre = "";
    String detailComment = "";
    String detailPath = "";
    /**
     * Set when the details dialog is shown and cleared by its dismiss listener.
     */
    boolean showingTrackDetails;
    /**
     * Written on the fetch thread.
     */
    volatile String lastFailedUrl;

    /**
     * Null until the first playlist broadcast arrives; the adapter shows no rows until then.
     */
    private Playlist playlist;
    /**
     * Null before the binding completes and after a disconnect; the adapter then shows each track
     * with the empty item.
     */
    private CacheListener cache;
    private Dialog detailsDialog;
    private LocalBroadcastManager broadcastManager;
    private final TrackAdapter adapter = new TrackAdapter();
    /**
     * Indexed by CacheItem.Status ordinal, so the resource array needs one label per status, in
     * declaration order.
     */
    private String[] statusLabels;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast unchecked to CacheBinder of CacheListener, so a binder of any
            // other type would throw here.
            cache = ((CacheBinder<CacheListener>) service).getService();
            // The playlist may already be present, so the cache is selected from whichever of the
            // two callbacks completes the pair.
            selectCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No saved playlist exists, so one is built from the shipped resources instead.
            if ((AudioplayerPlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                expandShippedPlaylist();
            } else {
                // LOADED and EXPANDED both take the manager's current playlist, so an expanded
                // playlist also replaces the screen's copy.
                playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
                setTitle(playlist.title);
                adapter.notifyDataSetChanged();
                selectCache();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            // Only an ERROR with a non-empty message shows a toast. Every cache broadcast still
            // redraws the list, since any of them can change a row's status.
            if ((CACHE_BROADCAST + "ERROR").equals(intent.getAction()) && message != null && message.length() > 0) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
            adapter.notifyDataSetChanged();
        }
    };

    private static IntentFilter filter(String prefix, String... names) {
        IntentFilter filter = new IntentFilter();
        for (String name : names) {
            filter.addAction(prefix + name);
        }
        // An intent matches only when all of its categories appear in the filter, so without this
        // the senders' CATEGORY_DEFAULT broadcasts would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        statusLabels = getResources().getStringArray(R.array.cache_statuses);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(playlistReceiver, filter(AudioplayerPlaylistManager.getActionPrefix() + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"));
        broadcastManager.registerReceiver(cacheReceiver, filter(CACHE_BROADCAST, "LOADED", "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR"));

        // Starting the service as well as binding it keeps the cache service running after
        // unbindService in onDestroy.
        startService(new Intent("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The load result comes back through playlistReceiver, so the receiver must be registered
        // before this start.
        startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * With no saved playlist, an empty one is made current and expanded from the shipped arrays,
     * then saved under the same file name.
     */
    private void expandShippedPlaylist() {
        // The id set here becomes the cache key through selectCache once the expanded playlist is
        // broadcast.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent intent = new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this, AudioplayerPlaylistManager.class);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
        // Saving after expanding means the next launch can get PLAYLIST_LOADED instead of coming
        // back here.
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
        startService(intent);
    }

    /**
     * The cache file is named by the playlist id; AudioService looks it up the same way.
     */
    private void selectCache() {
        if (cache != null && playlist != null) {
            cache.selectCache(playlist.id);
            adapter.notifyDataSetChanged();
        }
    }

    private void showTrackActions(final AudioItem item) {
        new AlertDialog.Builder(this).setTitle(item.title)
                .setItems(R.array.track_actions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row of R.array.track_actions: 0 downloads, 1 deletes, 2
                        // cancels the download, and any other row requests the track info.
                        if (which == 0) {
                            cache.download(item.path);
                        } else if (which == 1) {
                            cache.deleteItem(item.path);
                        } else if (which == 2) {
                            cache.cancelDownload(item.path);
                        } else {
                            requestTrackInfo(item);
                        }
                    }
                }).show();
    }

    private void requestTrackInfo(AudioItem item) {
        // The loading dialog stays up until a result handler calls removeDialog(3).
        showDialog(3);
        boolean downloaded = cache != null && cache.isCached(item.path);
        // For a stream, the second FetchResult argument is never read, because onTrackFetched
        // checks the type first.
        if (downloaded || TRACK_TYPE_STREAM.equals(item.type)) {
            // A downloaded track is read from its file and a stream has no tags: neither is fetched.
            onTrackFetched(this, item, new FetchResult(item.path, downloaded ? cache.getItemFilePath(item.path) : null));
        } else {
            // Other tracks are fetched by URL, and the listener passes the result on to
            // onTrackFetched.
            TrackFetcher.fetch(this, item.path, new TrackFetchListener(this, item));
        }
    }

    /**
     * Runs on the fetch thread, or on the UI thread for a track that is not fetched.
     */
    static void onTrackFetched(final Audioplayer_1596170134_badecc3aee screen, final AudioItem item, FetchResult result) {
        // Stream tracks skip the tag reader and get the details with only title and path.
        if (TRACK_TYPE_STREAM.equals(item.type)) {
            screen.runOnUiThread(new ShowTrackInfoTask(screen, item));
        } else if (result.path == null) {
            Log.w(TAG, "Unable to fetch the track info of " + screen.lastFailedUrl);
            screen.runOnUiThread(new TrackInfoErrorTask(screen));
        } else {
            // Tags are read on the calling thread, and only the view update is posted to the UI
            // thread.
            final TrackInfo trackInfo = readTags(result.path);
            screen.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new TrackInfoCallback(screen, item).onTrackInfoLoaded(trackInfo);
                }
            });
        }
    }

    /**
     * Returns null instead of throwing when the retriever fails, so callers must accept a null
     * TrackInfo.
     */
    private static TrackInfo readTags(String path) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(path);
            // extractMetadata gives null for any tag the file lacks.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + path, e);
            return null;
        }
    }

    /**
     * Forgets the finished request's failure.
     */
    static void resetTrackState(Audioplayer_1596170134_badecc3aee screen) {
        screen.lastFailedUrl = null;
    }

    static void updateTrackViews(Audioplayer_1596170134_badecc3aee screen) {
        // Null before dialog 2 is first created; the fields are then only stored, and
        // onPrepareDialog applies them when the dialog appears.
        Dialog dialog = screen.detailsDialog;
        if (dialog != null) {
            ((TextView) dialog.findViewById(R.id.detail_title)).setText(screen.detailTitle);
            ((TextView) dialog.findViewById(R.id.detail_artist)).setText(screen.detailArtist);
            ((TextView) dialog.findViewById(R.id.detail_album)).setText(screen.detailAlbum);
            ((TextView) dialog.findViewById(R.id.detail_genre)).setText(screen.detailGenre);
            ((TextView) dialog.findViewById(R.id.detail_comment)).setText(screen.detailComment);
            ((TextView) dialog.findViewById(R.id.detail_path)).setText(screen.detailPath);
        }
    }

    static void stopPlayback(Audioplayer_1596170134_badecc3aee screen) {
        // AudioService handles ACTION_STOP by releasing its player and stopping itself.
        screen.startService(new Intent(AudioService.ACTION_STOP, null, screen, AudioService.class));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog reuses a dialog made here until removeDialog discards it, so each info
        // request gets a fresh progress dialog.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        if (id == 2) {
            // Kept in a field so that updateTrackViews can fill it outside onPrepareDialog.
            detailsDialog = new Dialog(this);
            detailsDialog.setContentView(R.layout.track_details);
            detailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showingTrackDetails = false;
                }
            });
            return detailsDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Runs on every showDialog(2), so the reused dialog shows the latest fields.
            updateTrackViews(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.stop_playback) {
            stopPlayback(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView title;
        final TextView status;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            status = view.findViewById(R.id.track_status);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The row position is sent as the index. AudioService looks it up in its own playlist
            // and stops itself when the index is out of range.
            startService(new Intent(Audioplayer_1596170134_badecc3aee.this, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, getAdapterPosition()));
        }

        @Override
        public boolean onLongClick(View view) {
            // The track's path is the key that the chosen action passes to the cache.
            showTrackActions(playlist.tracks.get(getAdapterPosition()));
            return true;
        }
    }

    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public int getItemCount() {
            return playlist == null ? 0 : playlist.tracks.size();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            AudioItem track = playlist.tracks.get(position);
            // Until the cache is bound, every row shows the status of the empty item.
            CacheItem item = cache != null ? cache.getCacheItem(track.path) : CacheItem.empty();
            // An idle track is READY whether or not it is downloaded; the flag tells the two apart.
            CacheItem.Status status = item.downloaded && item.status == CacheItem.Status.READY
                    ? CacheItem.Status.DOWNLOADED : item.status;
            holder.title.setText(track.title);
            // The ordinal of the displayed status picks the label; for example, a downloaded READY
            // item shows the DOWNLOADED label.
            holder.status.setText(statusLabels[status.ordinal()]);
        }
    }

    /**
     * Passes a fetch result to onTrackFetched for its item, and keeps the URL of some failures for
     * the warning logged there.
     */
    static final class FetchHandler implements TrackFetcher.FetchListener {
        final Audioplayer_1596170134_badecc3aee outer;

        final AudioItem item;

        FetchHandler(Audioplayer_1596170134_badecc3aee activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onFetchComplete(FetchResult result) {
            Audioplayer_1596170134_badecc3aee.onTrackFetched(this.outer, this.item, result);
        }

        @Override
        public final void onFetchError(String url, int errorCode) {
            // Only these two error codes keep the URL; other errors are ignored here.
            if (errorCode == -3 || errorCode == -1) {
                // Written on the fetch thread, read by onTrackFetched for its warning, and cleared
                // by resetTrackState.
                this.outer.lastFailedUrl = url;
            }
        }
    }

    /**
     * Fills the details from the loaded tags, using empty artist, album and genre when trackInfo
     * is null, then replaces the loading dialog with the details dialog.
     */
    static final class TrackInfoHandler implements TrackInfoListener {
        final Audioplayer_1596170134_badecc3aee outer;

        final AudioItem item;

        TrackInfoHandler(Audioplayer_1596170134_badecc3aee activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo trackInfo) {
            this.outer.removeDialog(3);
            // Clearing the URL stops a later failure with another error code from logging this
            // request's URL.
            Audioplayer_1596170134_badecc3aee.resetTrackState(this.outer);
            this.outer.detailTitle = this.item.title;
            if (trackInfo != null) {
                this.outer.detailArtist = trackInfo.artist;
                this.outer.detailAlbum = trackInfo.album;
                this.outer.detailGenre = trackInfo.genre;
            } else {
                this.outer.detailArtist = "";
                this.outer.detailAlbum = "";
                this.outer.detailGenre = "";
            }
            this.outer.detailComment = "";
            this.outer.detailPath = this.item.path;
            // Updates a dialog that already exists; the first time it is shown, onPrepareDialog
            // fills it instead.
            Audioplayer_1596170134_badecc3aee.updateTrackViews(this.outer);
            this.outer.showingTrackDetails = true;
            // Playback is stopped before the details dialog appears.
            Audioplayer_1596170134_badecc3aee.stopPlayback(this.outer);
            this.outer.showDialog(2);
        }
    }

    /**
     * Shows details with only title and path, with no tags read and no fetch result used.
     */
    static final class PlainDetailsTask implements Runnable {
        final Audioplayer_1596170134_badecc3aee outer;

        final AudioItem item;

        PlainDetailsTask(Audioplayer_1596170134_badecc3aee activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Audioplayer_1596170134_badecc3aee.resetTrackState(this.outer);
            Audioplayer_1596170134_badecc3aee.stopPlayback(this.outer);
            this.outer.detailTitle = this.item.title;
            this.outer.detailArtist = "";
            this.outer.detailAlbum = "";
            this.outer.detailGenre = "";
            this.outer.detailComment = "";
            this.outer.detailPath = this.item.path;
            Audioplayer_1596170134_badecc3aee.updateTrackViews(this.outer);
            this.outer.showingTrackDetails = true;
            this.outer.showDialog(2);
        }
    }

    /**
     * Ends an info request with a toast instead of the details dialog, and leaves lastFailedUrl as
     * it was.
     */
    static final class InfoErrorTask implements Runnable {
        final Audioplayer_1596170134_badecc3aee outer;

        InfoErrorTask(Audioplayer_1596170134_badecc3aee activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
