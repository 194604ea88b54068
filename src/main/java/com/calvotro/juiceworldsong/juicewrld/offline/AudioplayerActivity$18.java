package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * Fallback when no track info is available: shows the dialog with only title and URL.
 */
final class AudioplayerActivity$18 implements Runnable {
    final Audioplayer_1596170134_badecc3aee outer;

    final AudioItem item;

    AudioplayerActivity$18(Audioplayer_1596170134_badecc3aee activity, AudioItem audioItem) {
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
