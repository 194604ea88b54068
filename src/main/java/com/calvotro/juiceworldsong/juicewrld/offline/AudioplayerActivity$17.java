package com.calvotro.juiceworldsong.juicewrld.offline;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final AudioplayerActivity outer;

    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Closes dialog 3 before showing dialog 2 with the loaded details.
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        this.outer.trackTitle = this.item.title;
        // Without track info, artist, album and genre are blanked so details from an earlier track
        // are not shown.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        AudioplayerActivity.access$5100(this.outer);
        // Set before the dialog is shown so it sees the new info as ready.
        this.outer.trackInfoReady = true;
        AudioplayerActivity.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
