/*
 * Closes the dialog with id 3 and shows a long toast saying the track info could not be obtained.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1596170134_badecc3aee outer;

    TrackInfoErrorTask(Audioplayer_1596170134_badecc3aee outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
        // Toast.show needs a thread with a Looper, so this Runnable has to be run on the UI
        // thread.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 
        		Toast.LENGTH_LONG).show();
    }
}
