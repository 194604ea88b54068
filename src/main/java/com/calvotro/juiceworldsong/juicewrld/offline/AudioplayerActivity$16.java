package com.calvotro.juiceworldsong.juicewrld.offline;

final class AudioplayerActivity$16 implements AudioProgressListener.Callback {
    final AudioplayerActivity outer;

    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onPlaylistResult(DownloadResult downloadResult) {
        AudioplayerActivity.access$3300(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onPlaylistError(String errStr, int status) {
        // Only these two status codes keep the message; other errors are ignored here.
        if (status == -3 || status == -1) {
            this.outer.errorMessage = errStr;
        }
    }
}
