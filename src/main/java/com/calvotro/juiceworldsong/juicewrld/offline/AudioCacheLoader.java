/*
 * Loads a saved cache map on the IntentService worker thread and, unless the load is cancelled,
 * registers it with AudioCacheService under its file name. Each intent that has no action ends in
 * one local broadcast whose action ends in LOADED, CANCELLED, FILE_NOT_FOUND or ERROR, and that
 * broadcast carries the file name and the request's MERGE_AND_DELETE flag. A CANCEL intent is
 * acted on in onStartCommand on the main thread. It sets the flag held in the shared volatile
 * cancellable field, so the running load stops between entries.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map file on a worker thread and registers it with AudioCacheService under its file
 * name; the outcome is broadcast with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.";
    /**
     * Set only while a load runs, so that a cancel on the main thread can reach it; volatile
     * because two threads use it.
     */
    private volatile Cancellable cancellable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL intent is still passed on to the queue by onStartCommand, so it arrives here
        // later and ends without a broadcast.
        if (intent == null || intent.getAction() != null) {
            // cancel requests are handled in onStartCommand
            return;
        }
        String fileName = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
        // Stays ERROR for a null or empty file name, and for any IOException other than a missing
        // file, such as an unknown status name in the file.
        String outcome = "ERROR";
        if (fileName != null && fileName.length() > 0) {
            // Each request gets a fresh map, so a cancelled or failed load never reaches the
            // registry.
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cancellable = new CancellationFlag();
            try {
                cacheMap.load(this, fileName, cancellable);
                // A cancelled load returns normally with a partly filled map, so the flag is
                // checked before anything is registered.
                if (cancellable.isCancelled()) {
                    outcome = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cacheMap);
                    outcome = "LOADED";
                }
            } catch (FileNotFoundException e) {
                outcome = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
            }
            cancellable = null;
        }
        Intent result = new Intent(BROADCAST + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", fileName);
        result.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // runs on the main thread while onHandleIntent may still be loading
        if (intent != null && "com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.action.CANCEL".equals(intent.getAction())) {
            Cancellable running = cancellable;
            if (running != null) {
                running.cancel();
            }
            // stopSelf does not interrupt onHandleIntent; the running load ends when it next
            // checks the flag.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
