package com.calvotro.juiceworldsong.juicewrld.offline;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Downloads a track off the main thread to a file in the app's cache folder, with FileDownloader's
 * transfer. The listener is called on that thread: onFetchError with -1 for an I/O error or -3 for
 * an error status, then onFetchComplete in every case.
 */
final class TrackFetcher {
    interface FetchListener {
        void onFetchComplete(FetchResult result);

        void onFetchError(String url, int errorCode);
    }

    private TrackFetcher() {
    }

    static void fetch(Context context, final String url, final FetchListener listener) {
        // Every fetch writes this same file, replacing the track fetched before.
        final File file = new File(context.getCacheDir(), "fetched_track");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String path = null;
                try {
                    // With no type list, a reply of any type is saved; only the Accept header asks
                    // for audio.
                    FileDownloader.transfer(url, file, "audio/*", null, null);
                    path = file.getAbsolutePath();
                } catch (FileDownloader.StatusException e) {
                    listener.onFetchError(url, -3);
                } catch (IOException e) {
                    listener.onFetchError(url, -1);
                }
                // Called after an error as well, with a null path.
                listener.onFetchComplete(new FetchResult(url, path));
            }
        }, "TrackFetcher").start();
    }
}
