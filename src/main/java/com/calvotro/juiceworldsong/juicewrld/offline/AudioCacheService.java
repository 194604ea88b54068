/*
 * Keeps a map of downloaded audio items for one selected cache file and drives helper services
 * that load and save such maps, download files, and record downloads into cache files that are not
 * current. Maps pass to the helpers through a static registry keyed by file name: startSaving and
 * setCurrentFile register maps, and the loader's results are read back with getCache. Helpers
 * answer with local broadcasts, which four inner receivers handle; they are registered in onCreate
 * and unregistered in onDestroy. A download counter and a set of pending keys hold the service in
 * the foreground while downloads run. When the counter reaches zero, unsaved changes are saved and
 * the notification is removed.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a CacheBinder around this instance. Started clients send the same operations
 * as intent actions, which onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Name of the private SharedPreferences file that holds the not-found markers written by
     * markNotFound.
     */
    private static final String DEFAULT_SAVE_FILE = "AudioCacheService";
    /**
     * Prefix of each marker key. For example, cache file "abc" gets the boolean "notfound_abc",
     * which makes mergeAndDeleteCache skip that file from then on.
     */
    private static final String KEY_NOTFOUND = "notfound_";

    /**
     * Created lazily by registerCache. ConcurrentHashMap accepts no null keys or values, so a null
     * cache removes the entry rather than storing it.
     */
    private static Map<String, AudioCacheMap> sCaches;

    /**
     * Name under which currentCache is saved and loaded. While it is empty, the first selectCache
     * adopts the chosen file and carries over the entries of the default map.
     */
    private String currentFileName = "";
    /**
     * A file whose load waits on a running save. Each saver outcome (saved, cancelled or error)
     * loads it and then clears it.
     */
    private String pendingFileName = "";
    /**
     * File being saved right now. It keeps startSaving from starting a second save of the same
     * file, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Set to saveStartTime on a successful save. hasUnsavedChanges compares it with
     * lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Taken just before the saver starts, so any change stamped later still counts as unsaved
     * after SAVED arrives.
     */
    private long saveStartTime;
    /**
     * Stamped on every item status change and after each load or merge, which marks the map as
     * needing a save.
     */
    private long lastChangeTime;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * File the loader is reading now. It stops repeated loads of the same file and filters loader
     * CANCELLED and ERROR broadcasts.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * When non-null, it receives each status change after the change has been broadcast.
     */
    private StatusListener listener;

    /**
     * Raised once per started download and lowered when a tracked download ends. It is clamped at
     * zero, and reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight. The set is created on first use and set back to null once
     * emptied, so null means nothing is pending.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Attached to each map that becomes current. It turns the map's deletion results into a
     * DELETED broadcast or into an error message naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the instance is constructed, before onCreate, so calls into the service find a
     * map from the start. onCreate attaches the status listener to it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    /**
     * Every status change passes through here. Stamping lastChangeTime is what later makes
     * saveIfChanged write the map.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast method depends on it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Used by the field initializer, setCurrentFile and onCreate, so every map this service
     * creates starts with the same size.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Uses the same notification id that PROGRESS updates post to, so progress updates change this
     * foreground notification. A repeat call replaces the notification.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A null cache unregisters the key. Registering an existing
     * key replaces its map.
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (sCaches == null) {
                sCaches = new ConcurrentHashMap<>();
            }
            if (sCaches != null) {
                if (cache != null) {
                    sCaches.put(key, cache);
                } else {
                    sCaches.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty or null key, before any registration, or when nothing is
     * registered under the key.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && sCaches != null) {
            return sCaches.get(key);
        }
        return null;
    }

    /**
     * Static, so the receivers pass the service itself as the context. apply() updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences(DEFAULT_SAVE_FILE, Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOTFOUND + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the key so the saver can look it up from the FILENAME extra. A
     * request for the file already being saved is dropped, not queued. The saver is started as a
     * foreground service, which on Android 8 and later requires it to call startForeground
     * promptly.
     */
    private void startSaving(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFileName)) {
            Intent i = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.registerCache(key, cache);
            i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", key);
            savingFileName = key;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, i);
        }
    }

    /**
     * Starts the loader, which reports through AudioCacheLoaderReceiver. A request for the file
     * already loading is dropped. If the key was the waiting pendingFileName, that wait is now
     * served and cleared.
     */
    final void loadCache(String key) {
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent i = new Intent(this, AudioCacheLoader.class);
            i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", key);
            loadingFileName = key;
            startService(i);
            if (key.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * When no map is registered under the key, a fresh map stands in for it: it is registered and
     * a load starts, and the later LOADED broadcast calls this again. When a map is found, it gets
     * this service's callbacks. currentFileName is set last in both branches.
     */
    private void setCurrentFile(String key, boolean fromDefaultSettings) {
        AudioCacheMap cache = AudioCacheService.getCache(key);
        if (cache == null) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            currentCache.statusListener = statusListener;
            AudioCacheService.registerCache(key, currentCache);
            loadCache(key);
        } else {
            cache.deleteCallback = deleteCallback;
            cache.statusListener = statusListener;
            // Only when fromDefaultSettings is true is the previous map passed to copyFrom. For
            // example, on the first selection after start, the default map from the field
            // initializer goes into the chosen file's map.
            if (fromDefaultSettings && currentCache != null && cache != currentCache) {
                cache.copyFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = key;
    }

    /**
     * Saves the current map under the current name only if a change was stamped after the last
     * completed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Always writes currentCache, even when the key names another file. A SAVE_CACHE intent with
     * an explicit FILENAME therefore stores the current map under that name.
     */
    private void saveCache(String key) {
        startSaving(key, currentCache);
    }

    /**
     * The status travels as its enum name, and the item key goes under FILE.
     */
    private void broadcastStatus(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.STATUS", status.name());
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILE", key);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error with no message. FILE is empty, so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILE", "");

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Unlike status and error broadcasts, this one puts the key under FILENAME.
     */
    final void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", key);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error message with the item key under FILE. Both deleteCallback and deleteItem use it when a
     * file cannot be deleted.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILE", key);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Tells listeners a cache file has been loaded or merged in.
     */
    final void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", key);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Reports a finished download: FROM_URI holds the item key and TO_PATH the stored file.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI", key);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH", filePath);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Same extras as broadcastDownloaded, sent after a stored file has been deleted.
     */
    final void broadcastDeleted(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI", key);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH", filePath);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the map records the item and its file still exists.
     */
    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI", key);
        intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH", filePath);

        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so a new service with no status changes has nothing to save.
     * Example: a save starts at 1000 and a change is stamped at 1500. When SAVED arrives,
     * lastSaveTime becomes 1000, which is below 1500, so the map is still unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. Each download start and each progress update sets its text on the
     * same builder and posts it under one notification id. Its channel is created in onCreate on
     * Android 8 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Adding a key that is already pending leaves the set unchanged.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * False when nothing is pending or the key is null.
     */
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new binder around this service instance.
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before any broadcast or receiver registration below.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        NetworkChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8. Older versions ignore the channel id
        // given to the builder.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and with no badge, lights or vibration,
            // so download progress shows quietly.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a map that is missing or is the shared empty map with a fresh one, so the
        // listener assignment below never changes the shared instance.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        // Attaching the listener makes item changes on this map stamp lastChangeTime and reach
        // broadcast receivers.
        currentCache.statusListener = statusListener;

        // Each receiver is registered once per instance. onDestroy unregisters it and nulls the
        // field.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcast.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so startSaving is not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so loadCache is not blocked.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first, so helper results that arrive after this point no longer reach the
     * destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcast.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save is started before currentCache is dropped. The map stays reachable through the
        // registry entry that startSaving makes.
        saveIfChanged();

        // Detaching the callbacks keeps the registered map from calling back into this destroyed
        // instance.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Adds nothing to the base behaviour.
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here, so START only brings the service up. Unknown actions
        // are ignored too.
        String action = intent.getAction();

        if (action.equals("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.START")) {

        } else if (action.equals("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.SAVE_CACHE")) {
            String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If that is empty as well,
            // startSaving receives an empty key and does nothing.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // changes are stamped after the last save.
            if (!intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(key);
            }
        } else if (action.equals("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.LOAD_CACHE")) {
            String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            // Uses the same fallback to the current file. An empty result is ignored by loadCache.
            loadCache(key);
        } else if (action.equals("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes ignoreExistingFile, which skips the already-cached check.
            // AUTOPLAY_INTENT may be absent, giving null.
            downloadItem(intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI"));
        }

        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Adds nothing to the base behaviour.
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The LOADED handler
     * then folds it into the current map and deletes the file. Files already marked not-found, and
     * the current file itself, are skipped.
     */
    public final void mergeAndDeleteCache(String key) {
        if (key.length() > 0) {
            boolean cacheNotFound = false;
            if (key.length() > 0) {
                SharedPreferences sp = getSharedPreferences(DEFAULT_SAVE_FILE, Context.MODE_PRIVATE);
                if (sp != null) {
                    cacheNotFound = sp.getBoolean(KEY_NOTFOUND + key, false);
                }
            }
            if (!cacheNotFound && !key.equals(currentFileName)) {
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", key);
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.MERGE_AND_DELETE", true);
                startService(i);
            }
        }
    }

    /**
     * Selecting the current file does nothing. The first selection adopts the key and carries over
     * the default entries. Otherwise the old map is saved under its name and the switch happens
     * without copying. With no current map at all, the method goes straight to the switch.
     */
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (currentCache != null) {
                if (key.equals(currentFileName)) {
                    return;
                }

                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(key, true);
                    return;
                }
                // Keeps the old map registered by name, so selecting it again later finds it
                // through getCache without reloading from disk.
                AudioCacheService.registerCache(currentFileName, currentCache);
                saveCache(currentFileName);
            }

            setCurrentFile(key, false);
        }
    }

    /**
     * This and the three setters below forward to the current map and do nothing once onDestroy
     * has cleared it.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(key, flag);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressStatus(key, progress, status);
        }
    }

    /**
     * False when no map is present or the map does not record the key as cached.
     */
    public final boolean isCached(String key) {
        return (currentCache != null) && currentCache.isCached(key);
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return currentCache.hasItem(key);
        }
        return false;
    }

    /**
     * Returns true when the key is already pending, when the cached file still exists, or when a
     * download starts. Returns false for an empty key, a missing map, or no network.
     */
    public final boolean downloadItem(String key, boolean ignoreExistingFile, boolean autoplayWhenCompleted, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            return true;
        }

        if (currentCache != null && key != null && key.length() > 0) {
            // A record that says cached but whose file has vanished falls through to a new
            // download.
            if (!ignoreExistingFile && currentCache.isCached(key)) {
                String destination = currentCache.getFilePath(key);
                if ((new File(destination)).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, destination);
                    return true;
                }
            }
            // When offline, nothing changes and the method returns false, so the caller knows no
            // download started.
            if (NetworkChecker.isOnline()) {
                // The QUEUED status is set before the downloader starts. cancelDownload accepts
                // QUEUED, so a download can be cancelled even before it begins.
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                (new File(currentCache.getDirectory())).mkdirs();
                // A fresh path is built and stored for the key. TO_PATH then reads it back from
                // the map.
                String destination = currentCache.buildFilePath(key);
                currentCache.setFilePath(key, destination);
                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI", key);
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH", currentCache.getFilePath(key));
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY", autoplayWhenCompleted);
                // Tags the download with the file that was current at its start. The receivers
                // compare this tag to tell whether results belong to the map that is current when
                // they arrive.
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // OVERWRITE follows ignoreExistingFile, so a forced download replaces the file.
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.OVERWRITE", ignoreExistingFile);

                // Responses of the listed type are marked unacceptable to the downloader.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                i.putStringArrayListExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

                // The notification is shown and the counter raised only here, where a download
                // starts, so every raise is matched by the decrement of that download's result.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(i);
                // Marked after the start, and before returning, so a repeat request for the key
                // returns early.
                markPending(key);
                return true;
            }
        }
        return false;
    }

    public final boolean download(String key) {
        // A download that keeps an existing file and does not autoplay.
        return downloadItem(key, false, false, null);
    }

    /**
     * Returns true whenever the map records the key as cached, even if the path is empty or the
     * deletion later fails. Deletion runs through FileDeleter, and the callback updates the map
     * and broadcasts. A file that is already gone is just unflagged and set READY, with no
     * broadcast.
     */
    public final boolean deleteItem(String key) {
        // Deleting a local file needs no network, so this works offline too.
        if (currentCache != null && key != null && key.length() > 0) {
            if (currentCache.isCached(key)) {
                final String path = currentCache.getFilePath(key);
                if (path != null && path.length() > 0) {
                    if ((new File(path)).exists()) {
                        final String fKey = key;
                        new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    currentCache.setFlag(fKey, false);
                                    currentCache.setStatus(fKey, CacheItem.Status.READY);
                                    broadcastDeleted(fKey, path);
                                } else {
                                    broadcastErrorMessage(fKey, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        currentCache.setFlag(key, false);
                        currentCache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The downloader's CANCELLED broadcast
     * then sets the status and lowers the counter.
     */
    public final void cancelDownload(String key) {
        if (currentCache != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI", key);
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(i);
            }
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        // With no map present, callers get an empty item instead of null.
        return CacheItem.empty();
    }

    /**
     * Returns an empty string when no map is present. The same holds for the two getters below.
     */
    public final String getItemFilePath(String key) {
        if (currentCache != null) {
            return currentCache.getFilePath(key);
        }
        return "";
    }

    public final String getItemFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Reacts only to broadcasts for savingFileName. Every outcome clears it and then starts any
     * load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // The saver wrote the map as it was when the save started, so a change made
                    // while it ran stays unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(key);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // lastSaveTime stays unchanged, so the map still counts as unsaved after a
                    // cancelled save.
                    broadcastCancelled(key);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
                if (key != null && key.equals(savingFileName)) {
                    // The error broadcast carries no file name, so listeners learn only that some
                    // operation failed.
                    broadcastError();
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

        /**
         * Re-broadcasts the saver's result under this service's SAVED action, with the key under
         * FILENAME.
         */
        private void broadcastSaved(String key) {
            Intent intent = new Intent();
            intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME", key);

            localBroadcast.sendBroadcast(intent);
        }
    }

    /**
     * Handles loader results. Plain loads matter only while the key is still the current file.
     * Merge loads go to mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Nothing is broadcast when mergeAndDelete finds no registered map for the
                        // key.
                        if (mergeAndDelete(key)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    } else {
                        // A load that finishes after the selection has moved to another file is
                        // ignored. loadingFileName then stays set until a later load replaces it.
                        if (key.equals(currentFileName)) {
                            setCurrentFile(key, true);
                            if (key.equals(pendingFileName)) {
                                pendingFileName = "";
                            }

                            // Stamping the change makes the freshly loaded map count as unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(key);

                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
                if (key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    loadingFileName = "";
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Records the missing file so later mergeAndDeleteCache calls skip it. A null
                    // key is ignored by markNotFound.
                    markNotFound(AudioCacheService.this, key);
                } else {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.MERGE_AND_DELETE", false);
                // A failed merge load only leaves silently. No marker is written, so a later
                // mergeAndDeleteCache tries again.
                if (!mergeAndDelete) {
                    if (key != null && key.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }

        /**
         * The loaded map becomes current and takes over the current entries through copyFrom, then
         * it is registered under the current file name. The old file is passed to the deleter,
         * marked not-found, and removed from the registry. This returns true only if the loader
         * registered a map for the key.
         */
        private boolean mergeAndDelete(String key) {
            boolean cacheFound = false;
            // Merging the current file into itself is refused, and the method returns false.
            if (key != null && key.length() > 0 && !key.equals(currentFileName)) {
                AudioCacheMap cache = AudioCacheService.getCache(key);
                if (cache != null) {
                    if (cache != null) {
                        cache.deleteCallback = deleteCallback;
                        cache.statusListener = statusListener;
                        if (cache != currentCache && currentCache != null) {
                            cache.copyFrom(currentCache);
                        }
                        currentCache = cache;
                        // currentFileName is unchanged, so the merged map is saved under the
                        // current name from now on.
                        AudioCacheService.registerCache(currentFileName, currentCache);
                    }
                    // getFileStreamPath resolves the key as a file name in the app's private files
                    // directory.
                    File cacheFile = AudioCacheService.this.getFileStreamPath(key);
                    final String path = cacheFile.getAbsolutePath();
                    if (cacheFile.exists()) {
                        new FileDeleter(new FileDeleter.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean result) {}
                        }).execute(path);
                    }
                    // Marked even if the file was absent, so this key is never merged again.
                    markNotFound(AudioCacheService.this, key);
                    if (key != null && key.length() > 0 && sCaches != null) {
                        sCaches.remove(key);
                    }
                    cacheFound = true;
                }
            }
            return cacheFound;
        }
    }

    /**
     * Handles downloader broadcasts. A result updates the current map when the download was tagged
     * with the current file or the map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUDIO_CACHE_FILENAME");
            boolean isActiveCacheItem = fileName != null && fileName.equals(currentFileName);
            if ("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCacheItem || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH");

                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Also records downloads that were started elsewhere but belong to this
                        // map, so their end lowers the counter.
                        markPending(fromUri);

                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrementGlobalCounter = false;
                    if (isActiveCacheItem || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH");

                        // The flag marks the item as having a stored file. isCached and deleteItem
                        // depend on it.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay target is sent once the file is in place. A cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Must be computed before the key is removed from the pending set, which
                        // would make isPending false.
                        decrementGlobalCounter = isActiveCacheItem || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrementGlobalCounter) {
                            --activeDownloads;
                            // Clamping keeps the count from going below zero. At zero, unsaved
                            // changes are saved and the foreground notification is removed.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isActiveCacheItem) {
                        // Item belongs to another cache file: let the updater record it there
                        String filePath = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent i = new Intent(
                                    "com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader extras are copied first, including the
                                // autoplay flag and intent, so the updater can echo them back in
                                // its SAVED broadcast; the puts that follow override any keys
                                // with the same name.
                                i.putExtras(intent.getExtras());
                            }
                            i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUDIO_CACHE_FILENAME", fileName);
                            i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.KEY", fromUri);
                            i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.PATH", filePath);
                            // An item the current map holds was played above; the echo must not
                            // play it again.
                            if (currentCache.hasItem(fromUri)) {
                                i.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY", false);
                            }
                            // The updater starts as a foreground service, as the saver does.
                            ContextCompat.startForegroundService(AudioCacheService.this, i);
                        }
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCacheItem || currentCache.hasItem(fromUri)) {
                        final long progress = intent.getLongExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TOTAL_BYTES", 0);

                        String filePath = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH");
                        // Takes the text after the last slash, or after the last backslash when
                        // there is no slash. For example, "a/b/song.mp3" gives divider 3 and
                        // "song.mp3". A path with neither is shown whole.
                        String shortName = "";
                        if (filePath != null) {
                            int divider = filePath.lastIndexOf('/');
                            if (divider < 0) {
                                divider = filePath.lastIndexOf('\\');
                            }
                            if (divider >= 0) {
                                shortName = filePath.substring(divider + 1);
                            } else {
                                shortName = filePath;
                            }
                        }
                        // The byte counts are cast to int for the progress bar. Missing extras
                        // default to zero.
                        final Notification notification = getNotificationBuilder().setContentText(shortName).setProgress((int)total, (int)progress, false).build();
                        // Posting under the foreground id updates the notification shown by
                        // showForegroundNotification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCacheItem || currentCache.hasItem(fromUri)) {
                        // Only the status is set here. The flag is left as it was before the
                        // download.
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    }
                    // A download of the cache file that was current when it started stays pending
                    // after a switch, so its end lowers the counter whichever map is current now.
                    if (isActiveCacheItem || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isActiveCacheItem || currentCache.hasItem(fromUri)) {
                        // With a non-empty message, the error goes out under ERROR_MESSAGE with no
                        // FILE extra. Otherwise a plain error with an empty FILE is sent.
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The error text goes under ERROR_MESSAGE, as in broadcastErrorMessage.
                            errorIntent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.ERROR_MESSAGE", errorMessage);

                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    // A download of the cache file that was current when it started stays pending
                    // after a switch, so its end lowers the counter whichever map is current now.
                    if (isActiveCacheItem || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

        /**
         * Tells listeners the item is downloading and where it will be stored.
         */
        private void broadcastDownloading(String key, String destinationPath) {
            Intent intent = new Intent();
            intent.setAction("com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.FROM_URI", key);
            intent.putExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.TO_PATH", destinationPath);

            localBroadcast.sendBroadcast(intent);
        }
    }

    /**
     * Handles the updater, which records downloads into cache files that are not current. Only
     * keys that are still pending change the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Read before removal, since removing the key would make isPending false.
                    final boolean isPending = isPending(key);
                    final String path = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY", false);
                    // Replays the autoplay request that was echoed from the downloader. It was
                    // switched off for items the current map already played.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // DOWNLOADED is broadcast whether or not the key was pending. Only a
                        // pending key lowers the counter.
                        broadcastDownloaded(key, path);

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update sends no broadcast. It only ends the pending download and
                // lowers the counter.
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: bookkeeping only, with no error
                // broadcast.
                final String key = intent.getStringExtra("com.calvotro.juiceworldsong.juicewrld.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    final boolean isPending = isPending(key);
                    if (isPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
