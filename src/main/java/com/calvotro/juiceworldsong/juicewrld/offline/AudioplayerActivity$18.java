package com.calvotro.juiceworldsong.juicewrld.offline;

/**
 * Fallback when no track info is available: shows the dialog with only title and URL.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;

    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        AudioplayerActivity.access$5300(this.outer);
        AudioplayerActivity.access$5500(this.outer);
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackUrl = this.item.url;
        AudioplayerActivity.access$5100(this.outer);
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
