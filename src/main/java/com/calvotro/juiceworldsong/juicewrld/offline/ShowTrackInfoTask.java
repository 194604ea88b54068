/*
 * Fills the owning screen's track detail fields for one item from its title and path alone,
 * blanking the other fields, then refreshes the views and shows the detail dialog.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    
    final Audioplayer_1596170134_badecc3aee outer;

    ShowTrackInfoTask(Audioplayer_1596170134_badecc3aee outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
    	outer.removeDialog(3);
    	Audioplayer_1596170134_badecc3aee.resetTrackState(outer);
        // Here playback stops before the fields are set, the other way round from
        // TrackInfoCallback.
        Audioplayer_1596170134_badecc3aee.stopPlayback(outer);
    	outer.detailTitle = item.title;
    	// Artist, album, genre and comment are blanked rather than left from an earlier track,
    	// because this path has no track info to fill them.
    	outer.detailArtist = "";
    	outer.detailAlbum = "";
    	outer.detailGenre = "";
    	outer.detailComment = "";
    	outer.detailPath = item.path;
    	Audioplayer_1596170134_badecc3aee.updateTrackViews(outer);
        // The flag is set before showDialog, so it is already true when the dialog is created.
        outer.showingTrackDetails = true;
        outer.showDialog(2);
    }            
}
