/*
 * Fills the owning screen's detail fields for one item from its loaded track info, falling back to
 * empty strings when none is given, then refreshes the views, stops playback and shows the detail
 * dialog.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    
    final Audioplayer_1596170134_badecc3aee outer;

    TrackInfoCallback(Audioplayer_1596170134_badecc3aee outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    	outer.removeDialog(3);
    	Audioplayer_1596170134_badecc3aee.resetTrackState(outer);
    	outer.detailTitle = item.title;
        
        // A null trackInfo still opens the dialog, with the title and path filled and artist,
        // album and genre empty.
        if (trackInfo != null) {
        	outer.detailArtist = trackInfo.artist;
        	outer.detailAlbum = trackInfo.album;
        	outer.detailGenre = trackInfo.genre;
        } else {
    	    outer.detailArtist = "";
    	    outer.detailAlbum = "";
    	    outer.detailGenre = "";
        }
        
    	// The comment is always set empty, since nothing from TrackInfo is used for it here.
    	outer.detailComment = "";
    	outer.detailPath = item.path;
    	
    	Audioplayer_1596170134_badecc3aee.updateTrackViews(outer);
        outer.showingTrackDetails = true;
        // Runs after updateTrackViews, so the views are filled before playback stops.
        Audioplayer_1596170134_badecc3aee.stopPlayback(outer);
        outer.showDialog(2);
    }
}
