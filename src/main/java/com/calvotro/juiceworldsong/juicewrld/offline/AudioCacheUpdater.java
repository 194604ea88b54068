/*
 * Records a finished download in a cache file: for a SET_DOWNLOADED request it loads the named
 * cache map, marks the key as downloaded with its path and a set flag, saves the map, and answers
 * with a local SAVED, CANCELLED or ERROR broadcast carrying the request's extras. onStartCommand
 * runs on the main thread for each non-null start, counting it in queued and, from Android O,
 * putting the service in the foreground. onHandleIntent runs on the worker thread and drops the
 * foreground when the count reaches zero. A CANCEL request acts in onStartCommand through the
 * shared cancellable field.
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioCacheUpdater extends IntentService {
    /**
     * Id of the quiet channel created in onCreate; the notification built in onStartCommand is
     * posted to it.
     */
    private static String channelId = "audio_cache";
    /**
     * One fixed id for every start, so each startForeground call replaces the same notification
     * instead of adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    /**
     * Set on the worker thread and cancelled or cleared from the main thread, hence volatile; each
     * side works on the one value it read.
     */
    private volatile Cancellable cancellable;
    /**
     * True between startForeground and stopForeground; onHandleIntent and onDestroy check it so
     * they only leave the foreground when it was entered.
     */
    private boolean isForeground;
    /**
     * Intents started and not yet handled, so the foreground state outlasts each one still queued.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Set in onCreate, which the framework runs before any start or handled intent, so the
     * broadcast helpers can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Copies the request's extras (cache file name, key, path) into the reply so a receiver can
     * match it to its request.
     */
    private void broadcastCancelled(Intent paramIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (paramIntent != null) {
            localIntent.putExtras(paramIntent.getExtras());
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Same reply shape as broadcastCancelled but with the ERROR action; sent when an extra is
     * missing or empty, or when loading or saving fails.
     */
    private void broadcastError(Intent paramIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (paramIntent != null) {
            localIntent.putExtras(paramIntent.getExtras());
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NotificationManager localNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; below that no channel is made and
        // onStartCommand skips startForeground too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the saving notification quiet; the lights, vibration and badge
            // settings below keep it that way.
            NotificationChannel localNotificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            localNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            localNotificationChannel.setShowBadge(false);
            localNotificationChannel.enableLights(false);
            localNotificationChannel.enableVibration(false);
            localNotificationManager.createNotificationChannel(localNotificationChannel);
        }
    }

    @Override
    public void onDestroy() {
        // Read once into a local so the null check and the cancel act on the same object even if
        // the worker thread clears the field in between; cancelling lets a running load or save
        // stop early.
        Cancellable running = this.cancellable;
        if (running != null) {
            running.cancel();
            this.cancellable = null;
        }
        if (this.isForeground) {
            stopForeground(true);
            this.isForeground = false;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent paramIntent) {
        // Every outcome leaves through this labelled block instead of returning, so the counting
        // step after it runs on each call.
        done:
        {
            if (paramIntent != null) {
                String action = paramIntent.getAction();
                if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
                    String cacheFileName = paramIntent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUDIO_CACHE_FILENAME");
                    // All three extras must be non-null and non-empty; if any fails, control falls
                    // through to broadcastError below and the cache file is not touched. Example:
                    // a request with an empty KEY yields one ERROR broadcast.
                    if (cacheFileName != null && cacheFileName.length() > 0) {
                        String key = paramIntent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.KEY");
                        if (key != null && key.length() > 0) {
                            String path = paramIntent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.PATH");
                            if (path != null && path.length() > 0) {
                                AudioCacheMap cacheMap = new AudioCacheMap();
                                // A new flag for this load, published so a CANCEL in
                                // onStartCommand or onDestroy on the main thread can stop it.
                                Cancellable loading = new CancellationFlag();
                                this.cancellable = loading;
                                try {
                                    cacheMap.load(this, cacheFileName, loading);
                                    // Checked after load returns: a cancelled load sends CANCELLED
                                    // and skips the update, so a partly read map is never saved.
                                    if (loading.isCancelled()) {
                                        broadcastCancelled(paramIntent);
                                        this.cancellable = null;
                                        break done;
                                    }
                                    this.cancellable = null;
                                } catch (FileNotFoundException e) {
                                    // no cache file yet: continue with an empty map
                                } catch (IOException e) {
                                    // Any other read error aborts with ERROR before anything is
                                    // written.
                                    e.printStackTrace();
                                    broadcastError(paramIntent);
                                    this.cancellable = null;
                                    break done;
                                }
                                // Reached after a full load or, when no file existed, with the map
                                // as constructed; the three setters mark this key as downloaded at
                                // the given path.
                                cacheMap.setFilePath(key, path);
                                cacheMap.setFlag(key, true);
                                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                                if (cacheFileName != null && cacheFileName.length() > 0) {
                                    // A separate flag for the save, so a cancel that hit the load
                                    // cannot carry over into it.
                                    Cancellable saving = new CancellationFlag();
                                    this.cancellable = saving;
                                    try {
                                        cacheMap.save(this, cacheFileName, saving);
                                        // A cancelled save sends CANCELLED instead of SAVED.
                                        if (saving.isCancelled()) {
                                            broadcastCancelled(paramIntent);
                                            break done;
                                        }
                                        this.cancellable = null;
                                        Intent localIntent = new Intent();
                                        localIntent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.SAVED");
                                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        if (paramIntent != null) {
                                            localIntent.putExtras(paramIntent.getExtras());
                                        }
                                        this.broadcastManager.sendBroadcast(localIntent);
                                        break done;
                                    } catch (IOException e) {
                                        // A write error leaves the if and reaches broadcastError
                                        // below.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    // Reached when an extra is missing or empty, or when the save throws.
                    broadcastError(paramIntent);
                } else {
                    // cancel requests are handled in onStartCommand
                }
            }
        }
        // Leaves the foreground state entered in onStartCommand once no started intent is left.
        if (this.queued.decrementAndGet() == 0 && this.isForeground) {
            // Example: two starts raise the count to 2; handling the first leaves 1 and the
            // notification stays, handling the second reaches 0 and only then is it removed.
            stopForeground(true);
            this.isForeground = false;
        }
    }

    @Override
    public int onStartCommand(Intent paramIntent, int flags, int startId) {
        if (paramIntent != null) {
            // Counted before super.onStartCommand queues the intent, so the worker's decrement for
            // it can never run first and reach zero early.
            this.queued.incrementAndGet();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Rebuilt on each start and posted under the same id, so the service stays in the
                // foreground while requests remain.
                Notification localNotification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving)).setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(R.drawable.ic_save_white_24dp).setShowWhen(false).build();
                this.isForeground = true;
                startForeground(notificationId, localNotification);
            }
            String action = paramIntent.getAction();
            // A CANCEL is still passed to super.onStartCommand below, so it is queued like any
            // other intent; onHandleIntent matches no branch for it and only counts it down.
            if (action != null
                    && action.equals("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.action.CANCEL")) {
                // runs on the main thread while onHandleIntent may still be working
                Cancellable running = this.cancellable;
                if (running != null) {
                    running.cancel();
                }
                // stopSelf with no start id stops the service even when other starts are still
                // pending.
                stopForeground(true);
                this.isForeground = false;
                stopSelf();
            }
        }
        // IntentService queues the intent for onHandleIntent and returns its restart mode.
        return super.onStartCommand(paramIntent, flags, startId);
    }
}
