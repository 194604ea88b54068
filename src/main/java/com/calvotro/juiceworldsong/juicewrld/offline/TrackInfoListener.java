/*
 * Callback handed a track's artist, album and genre tags once read.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
