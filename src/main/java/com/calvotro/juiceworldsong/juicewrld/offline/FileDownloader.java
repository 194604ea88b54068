package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP on a worker thread, one request at a time. Each broadcast
 * carries the request's extras, so receivers can tell which download and cache it belongs to.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.calvotro.juiceworldsong.juicewrld.offline.extra.";
    private static final String BROADCAST = "com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.action.CANCEL";

    /**
     * An error status, or a response type the request does not accept.
     */
    static class StatusException extends IOException {
        StatusException(String message) {
            super(message);
        }
    }

    /**
     * Told the bytes written so far; returning false stops the transfer.
     */
    interface Progress {
        boolean onProgress(long bytes, long total);
    }

    /**
     * Added on the main thread by a CANCEL, and taken off when the CANCEL's own turn comes in the
     * queue, once the downloads queued before it have seen it.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Copies the response to the file; a stopped or failed transfer leaves no file behind.
     *
     * @return false when the progress callback stopped it
     */
    static boolean transfer(String fromUri, File to, String accept, List<String> unacceptableTypes,
                            Progress progress) throws IOException {
        // The connection is closed in the finally below on every path, including the status
        // exceptions.
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status fails before a byte is written, so no file is created for it.
            if (code >= 400) {
                throw new StatusException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // A prefix match, so an entry "text/html" also rejects "text/html; charset=utf-8".
            // With no list, or no type in the reply, every type passes.
            if (type != null && unacceptableTypes != null) {
                for (String unacceptable : unacceptableTypes) {
                    if (type.startsWith(unacceptable)) {
                        throw new StatusException("Unacceptable type " + type + " for " + fromUri);
                    }
                }
            }
            // -1 when the server sends no length, and it is passed to the progress callback as it
            // is.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            boolean completed = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                // The flag is tested before each read, so a false from the callback stops the
                // transfer before the next buffer is read.
                for (int count; completed && (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    completed = progress == null || progress.onProgress(bytes, total);
                }
            } catch (IOException e) {
                // A partly written file is removed before the error goes up.
                to.delete();
                throw e;
            }
            if (!completed) {
                to.delete();
            }
            return completed;
        } finally {
            connection.disconnect();
        }
    }

    private Intent result(Intent request, String outcome) {
        Intent intent = new Intent(BROADCAST + outcome);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every outcome carries all extras of the request, FROM_URI included, so receivers can
        // match it to its download.
        intent.putExtras(request.getExtras());
        return intent;
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // This is the CANCEL's own turn in the queue. Downloads of the same URI queued after
            // it are no longer affected.
            cancelledUris.remove(fromUri);
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Queued before the cancel and not yet started: reported without connecting.
        if (cancelledUris.contains(fromUri)) {
            broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
            return;
        }
        // Sent even when the existing file is kept just below.
        broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE a file already there is kept as the download.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
            return;
        }
        try {
            boolean completed = transfer(fromUri, file, intent.getStringExtra(EXTRA + "ACCEPT_HEADER"),
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES"), new Progress() {
                        @Override
                        public boolean onProgress(long bytes, long total) {
                            // One broadcast per buffer of at most 8192 bytes, so a 1 MB file
                            // (1,048,576 bytes) gives at least 128 PROGRESS broadcasts.
                            Intent progress = result(intent, "PROGRESS");
                            progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                            progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                            broadcastManager.sendBroadcast(progress);
                            // Read after every buffer, so a cancel from the main thread stops the
                            // running download, and transfer then deletes its file.
                            return !cancelledUris.contains(fromUri);
                        }
                    });
            broadcastManager.sendBroadcast(result(intent, completed ? "DOWNLOADED" : "CANCELLED"));
        } catch (IOException e) {
            Intent error = result(intent, "ERROR");
            // A null message arrives as the text "null".
            error.putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage()));
            broadcastManager.sendBroadcast(error);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here as well, since the running download would only see a queued cancel after it
        // ended.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The CANCEL is queued as well; its turn in onHandleIntent clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }
}
