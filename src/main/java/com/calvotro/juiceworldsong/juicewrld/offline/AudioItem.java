package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * One track of a playlist; its path is the track's URL.
 */
public class AudioItem {
    public final String title;
    /**
     * Also the key into AudioCacheMap, and the player's source when no file is cached.
     */
    public final String path;
    public final String description;
    public final String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
