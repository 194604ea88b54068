/*
 * Writes a map registered with AudioCacheService to the private app file of the same name on the
 * IntentService worker thread, then broadcasts SAVED, CANCELLED or ERROR with the file name. On
 * Android O and later, each non-null start, cancels included, puts the service in the foreground
 * with a saving notification. The queued counter goes up in onStartCommand and down after each
 * handled intent, and the foreground state is dropped when the counter returns to zero. A CANCEL
 * intent sets the flag of the running save through the shared volatile cancellable field, so the
 * save returns before it touches the file, and then stops the service.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file on a worker thread, in
 * the foreground, since it is started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.broadcast.";
    private volatile Cancellable cancellable;
    /**
     * Records whether startForeground is in effect, so that onDestroy and the counter check skip
     * stopForeground when nothing was promoted.
     */
    private boolean isForeground;
    /**
     * Intents started and not yet handled, so the foreground state outlasts each one still queued.
     */
    private final AtomicInteger queued = new AtomicInteger();

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O, the same level at which onStartCommand
        // posts the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // The current onHandleIntent keeps running after the service stops, so cancelling here
        // makes a save in progress return before it writes the file.
        Cancellable running = cancellable;
        if (running != null) {
            running.cancel();
        }
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only intents without an action save. A CANCEL also reaches this queue, but it only
        // counts down queued.
        if (intent != null && intent.getAction() == null) {
            String fileName = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
            // When getCache gives null, nothing is written and ERROR is broadcast.
            AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
            String outcome = "ERROR";
            if (cacheMap != null) {
                cancellable = new CancellationFlag();
                try {
                    cacheMap.save(this, fileName, cancellable);
                    // save returns normally when cancelled, so the flag, not an exception, tells
                    // CANCELLED apart from SAVED.
                    outcome = cancellable.isCancelled() ? "CANCELLED" : "SAVED";
                } catch (IOException e) {
                    e.printStackTrace();
                }
                cancellable = null;
            }
            Intent result = new Intent(BROADCAST + outcome);
            result.addCategory(Intent.CATEGORY_DEFAULT);
            result.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", fileName);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
        // Each handled intent undoes one increment from onStartCommand. With three queued saves
        // the count goes 3, 2, 1, 0, and only the last one removes the notification.
        if (queued.decrementAndGet() == 0 && isForeground) {
            stopForeground(true);
            isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Counted before super queues the intent, so the worker cannot reach zero while this
            // intent is still waiting.
            queued.incrementAndGet();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                // A service started with startForegroundService must call startForeground soon
                // after, so every start on O and later posts the notification.
                isForeground = true;
                startForeground(R.id.audio_cache_save_notification, notification);
            }
            if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
                // runs on the main thread while onHandleIntent may still be saving
                Cancellable running = cancellable;
                if (running != null) {
                    running.cancel();
                }
                // The foreground state is dropped at once, without waiting for the count, because
                // the service is stopping.
                stopForeground(true);
                isForeground = false;
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
