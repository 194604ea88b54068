package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of the playlist the playlist managers handed it last: an intent with a track
 * index plays that track, from its downloaded file when the playlist's cache holds it, and the next
 * track follows when one ends. A stop intent stops and releases the player.
 */
public class AudioService extends Service {
    public static final String ACTION_STOP = "com.calvotro.juiceworldsong.juicewrld.offline.AudioService.action.STOP";
    public static final String EXTRA_TRACK_INDEX = "com.calvotro.juiceworldsong.juicewrld.offline.AudioService.extra.TRACK_INDEX";

    /**
     * Handed over on the managers' worker threads, hence volatile.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;
    /**
     * Index of the track now playing, so the completion listener knows which track comes next.
     */
    private int trackIndex;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releasePlayer();
            stopSelf();
        } else if (intent != null && intent.hasExtra(EXTRA_TRACK_INDEX)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, 0));
        }
        // The service is not restarted after its process is killed; an intent with neither STOP
        // nor a track index does nothing.
        return START_NOT_STICKY;
    }

    private void play(int index) {
        // Only one MediaPlayer exists at a time; the previous track is stopped and released first.
        releasePlayer();
        Playlist current = playlist;
        // This also ends playback: when the last of 10 tracks (index 9) completes, play(10) stops
        // the service. An index of -1 stops it as well.
        if (current == null || index < 0 || index >= current.tracks.size()) {
            stopSelf();
            return;
        }
        AudioItem track = current.tracks.get(index);
        // The screen selects the cache file named by the playlist id.
        AudioCacheMap cache = AudioCacheService.getCache(current.id);
        // The downloaded file is used only when the cache holds the track with its flag set;
        // otherwise the URL is streamed.
        String source = cache != null && cache.isCached(track.path) ? cache.getFilePath(track.path) : track.path;
        trackIndex = index;
        player = new MediaPlayer();
        // Playback starts only once the asynchronous prepare finishes.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                play(trackIndex + 1);
            }
        });
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (IOException e) {
            Log.e("AudioService", "Unable to play " + source, e);
            releasePlayer();
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            // stop is called only while playing; release is called either way.
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
