/*
 * Holds a playlist's id, title, four text fields and tracks, plus two ways to produce one.
 * PlaylistFile saves a timestamp, six UTF strings, a track count and four UTF strings per track to
 * a private app file, and load reads that same sequence back, so both must keep one order. Its
 * volatile mode goes from LOADING or SAVING to DONE or FAILED, and a CANCELLED set from another
 * thread stops a load between tracks. PlaylistExpander fills a playlist from parallel arrays.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description = "";
    public String artworkUrl = "";
    public String author = "";
    public String category = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Saves a playlist with a timestamp as a private app file, and loads one back. The mode is set
     * from other threads to cancel a load, hence volatile.
     */
    public static class PlaylistFile {
        public enum LoadMode { IDLE, LOADING, SAVING, DONE, CANCELLED, FAILED }

        /**
         * Load and save move mode to DONE only while it still holds their own LOADING or SAVING
         * value, so a CANCELLED written by another thread meanwhile is kept.
         */
        public volatile LoadMode mode = LoadMode.IDLE;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return mode == LoadMode.LOADING;
        }

        public boolean isSaving() {
            return mode == LoadMode.SAVING;
        }

        public boolean isCancelled() {
            return mode == LoadMode.CANCELLED;
        }

        public boolean hasFailed() {
            return mode == LoadMode.FAILED;
        }

        /**
         * The context is not used; the result is the playlist passed to the constructor or the
         * last one load stored, and null for a new empty PlaylistFile before any load.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it is
         * unreadable; a mode set to CANCELLED meanwhile stops the load between tracks.
         */
        public void load(Context context, String name) throws IOException {
            mode = LoadMode.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the id is read before the title,
                // matching save's order.
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.description = in.readUTF();
                loaded.artworkUrl = in.readUTF();
                loaded.author = in.readUTF();
                loaded.category = in.readUTF();
                // A cancel keeps the tracks read so far: with a count of 5 and CANCELLED set after
                // two tracks, the loop ends, playlist holds two tracks and mode stays CANCELLED.
                for (int count = in.readInt(); count > 0 && mode == LoadMode.LOADING; count--) {
                    loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
            } catch (IOException e) {
                // A missing file lands here too, since FileNotFoundException is an IOException;
                // playlist keeps its earlier value.
                mode = LoadMode.FAILED;
                throw e;
            }
            if (mode == LoadMode.LOADING) {
                mode = LoadMode.DONE;
            }
        }

        public void save(Context context, String name) throws IOException {
            mode = LoadMode.SAVING;
            timestamp = System.currentTimeMillis();
            // Everything is serialized into memory first, so the file is opened and written in one
            // step only after every string has been encoded.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(timestamp);
            for (String text : new String[] {playlist.id, playlist.title, playlist.description,
                    playlist.artworkUrl, playlist.author, playlist.category}) {
                out.writeUTF(text);
            }
            out.writeInt(playlist.tracks.size());
            for (AudioItem track : playlist.tracks) {
                for (String text : new String[] {track.title, track.path, track.description, track.type}) {
                    out.writeUTF(text);
                }
            }
            try (OutputStream file = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                bytes.writeTo(file);
            } catch (IOException e) {
                mode = LoadMode.FAILED;
                throw e;
            }
            if (mode == LoadMode.SAVING) {
                mode = LoadMode.DONE;
            }
        }
    }

    /**
     * Builds a playlist from resource arrays, one track per entry. It is pending until addTracks
     * starts and running while it adds; a cancel stops it between tracks.
     */
    public static class PlaylistExpander {
        private enum State { PENDING, RUNNING, DONE }

        private final Playlist playlist;
        public String description = "";
        public String artworkUrl = "";
        public String author = "";
        public String category = "";
        private volatile State state = State.PENDING;
        /**
         * Volatile so a cancel from another thread is seen by the addTracks loop.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Entries pair up by index up to files.length; with three files and two titles, two tracks
         * are added and then index 2 throws.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            // Reached after a cancel as well, so isCancelled is what tells a cut-short list apart.
            state = State.DONE;
            return this;
        }

        /**
         * Returns the same playlist on every call and copies the four fields again, so later edits
         * to them show up on the next build.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.artworkUrl = artworkUrl;
            playlist.author = author;
            playlist.category = category;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
