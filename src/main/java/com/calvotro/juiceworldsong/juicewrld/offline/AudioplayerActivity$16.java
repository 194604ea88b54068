package com.calvotro.juiceworldsong.juicewrld.offline;

final class AudioplayerActivity$16 implements TrackFetcher.FetchListener {
    final Audioplayer_1596170134_badecc3aee outer;

    final AudioItem item;

    AudioplayerActivity$16(Audioplayer_1596170134_badecc3aee activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onFetchComplete(FetchResult downloadResult) {
        Audioplayer_1596170134_badecc3aee.onTrackFetched(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onFetchError(String errStr, int status) {
        // Only these two status codes keep the message; other errors are ignored here.
        if (status == -3 || status == -1) {
            this.outer.lastFailedUrl = errStr;
        }
    }
}
