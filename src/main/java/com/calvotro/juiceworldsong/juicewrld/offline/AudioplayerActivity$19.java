package com.calvotro.juiceworldsong.juicewrld.offline;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user the track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable {
    final Audioplayer_1596170134_badecc3aee outer;

    AudioplayerActivity$19(Audioplayer_1596170134_badecc3aee activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
