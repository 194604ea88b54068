/*
 * Passes a finished fetch for one item to the screen's onTrackFetched and, for some error codes,
 * records the URL that failed.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

final class TrackFetchListener implements TrackFetcher.FetchListener {
    final AudioItem item;
    
    final Audioplayer_1596170134_badecc3aee outer;

    TrackFetchListener(Audioplayer_1596170134_badecc3aee outer, 
    	        AudioItem item) {
        this.outer = outer;
    	    this.item = item;
    	}

    @Override
    public final void onFetchComplete(FetchResult result) {
        Audioplayer_1596170134_badecc3aee.onTrackFetched(outer, item, result);
    }

    @Override	
    public final void onFetchError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL; any other error code is ignored here.
        if (errorCode == -3 || errorCode == -1) {
        	outer.lastFailedUrl = url;
        }
    }
}
