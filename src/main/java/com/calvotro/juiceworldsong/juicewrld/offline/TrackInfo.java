package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * The tags read from a track's file.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    /**
     * Fields are final, so other tags need a new TrackInfo.
     */
    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
