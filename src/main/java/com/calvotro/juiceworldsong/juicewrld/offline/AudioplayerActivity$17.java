package com.calvotro.juiceworldsong.juicewrld.offline;

final class AudioplayerActivity$17 implements TrackInfoListener {
    final Audioplayer_1596170134_badecc3aee outer;

    final AudioItem item;

    AudioplayerActivity$17(Audioplayer_1596170134_badecc3aee activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Closes dialog 3 before showing dialog 2 with the loaded details.
        this.outer.removeDialog(3);
        Audioplayer_1596170134_badecc3aee.resetTrackState(this.outer);
        this.outer.detailTitle = this.item.title;
        // Without track info, artist, album and genre are blanked so details from an earlier track
        // are not shown.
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
        Audioplayer_1596170134_badecc3aee.updateTrackViews(this.outer);
        // Set before the dialog is shown so it sees the new info as ready.
        this.outer.showingTrackDetails = true;
        Audioplayer_1596170134_badecc3aee.stopPlayback(this.outer);
        this.outer.showDialog(2);
    }
}
