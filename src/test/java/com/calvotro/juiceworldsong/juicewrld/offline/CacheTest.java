/*
 * Runs the offline cache under Robolectric against a local file server, with a Host holding the
 * app and the cache service. Most tests start actions through onStartCommand or the service's
 * methods, run queued services with Host.runServices, then check files on disk, item statuses, the
 * saved map and broadcasts collected by Fixtures.record; others drive FileDownloader,
 * AudioCacheUpdater or AudioCacheMap directly.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import static com.calvotro.juiceworldsong.juicewrld.offline.Fixtures.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Actions and broadcasts are these prefixes plus a suffix such as DOWNLOAD or DELETED, so they
     * must match the strings the service builds.
     */
    private static final String ACTION = "com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.action.";
    private static final String CACHE = "com.calvotro.juiceworldsong.juicewrld.offline.AudioCache.broadcast.";

    private Fixtures server;
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new Fixtures();
        host = new Host();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The cache service with its map file selected and its first load done. */
    private AudioCacheService select(String fileName) throws Exception {
        host.cacheService.selectCache(fileName);
        host.runServices();
        return host.cacheService;
    }

    private void download(String url, boolean overwrite) throws Exception {
        host.cacheService.onStartCommand(new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", overwrite), 0, 1);
        host.runServices();
    }

    private void goOffline() {
        // With no active network info, NetworkChecker.isOnline reports false, so the service sees
        // the device as offline.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadFillsTheFileAndTheSavedMapAndDeleteRemovesIt() throws Exception {
        AudioCacheService cache = select("downloads");
        // Recording starts before any action, so DOWNLOADED is event 0 and DELETED event 1.
        List<Intent> events = Fixtures.record(CACHE + "DOWNLOADED", CACHE + "DELETED");
        String url = server.url("a.wav");
        // The test expects the service to broadcast this pending intent once the AUTOPLAY download
        // ends, as the first broadcast the shadow app records.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        host.runServices();

        File file = new File(cache.getItemFilePath(url));
        assertArrayEquals(Fixtures.AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // A separate map loaded from the file proves the download was saved to disk, not only kept
        // in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(host.app, "downloads", new CancellationFlag());
        assertTrue(saved.isCached(url));

        // Deleting a local file needs no network.
        goOffline();
        cache.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", url), 0, 2);
        // The delete completes off this thread, so the test polls until the second event has
        // arrived.
        Host.waitFor(() -> events.size() == 2);
        assertEquals(CACHE + "DELETED", events.get(1).getAction());
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aKeptFileIsReplacedOnlyWithOverwrite() throws Exception {
        AudioCacheService cache = select("overwrite");
        String url = server.url("b.wav");
        // buildFilePath gives the target the download would use; a file already there is kept as
        // the download unless OVERWRITE is set, as FileDownloader does.
        File file = new File(new AudioCacheMap().buildFilePath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "old".getBytes());

        download(url, false);
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertTrue(cache.isCached(url));
        download(url, true);
        assertArrayEquals(Fixtures.AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void noTransferNoForeground() throws Exception {
        AudioCacheService cache = select("background");
        String url = server.url("kept.wav");
        File file = new File(host.app.getFilesDir(), "kept.wav");
        Files.write(file.toPath(), Fixtures.AUDIO);
        AudioCacheService.getCache("background").setFilePath(url, file.getPath());
        cache.setItemFlag(url, true);

        // Download reports success for the flagged item whose file is present, and offline it
        // refuses an uncached URL; neither call may start a foreground notification or another
        // service.
        assertTrue(cache.download(url));
        goOffline();
        assertFalse(cache.download(server.url("c.wav")));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void errorStatusAndUnacceptableTypeReportTheirMessage() throws Exception {
        AudioCacheService cache = select("errors");
        List<Intent> errors = Fixtures.record(CACHE + "ERROR");
        // The messages asserted below come from FileDownloader's StatusException: a 404 for
        // missing.wav and a text/html type for page.html.
        String missing = server.url("missing.wav");
        String page = server.url("page.html");
        download(missing, false);
        download(page, false);

        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("HTTP 404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unacceptable type text/html"));
        // transfer checks the type before opening the output file, so a rejected page leaves no
        // file behind.
        assertFalse(new File(cache.getItemFilePath(page)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        AudioCacheService cache = select("cancel");
        String url = server.url("slow.wav");
        cache.download(url);
        cache.cancelDownload(url);
        // The downloader runs as the system runs it: each start goes through onStartCommand to its
        // worker thread, so the cancel reaches the download while it runs.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // Intents go in the order they were started: the download reaches the worker first, then
        // the cancel's onStartCommand adds the URL to cancelledUris at once.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedService()) != null; ) {
            downloader.withIntent(intent).startCommand(0, 1);
        }
        // The gate is released only after both starts, so the download is still in progress when
        // the cancel lands; its next progress callback then returns false, transfer deletes the
        // file and CANCELLED is broadcast.
        server.gate.countDown();

        Host.waitFor(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getItemFilePath(url)).exists());
    }

    @Test
    public void savedMapIsLoadedBack() throws Exception {
        AudioCacheService cache = select("saved");
        String url = server.url("a.wav");
        // The map is saved with the item flagged, then the flag is cleared in memory only, so
        // LOAD_CACHE must bring true back from the file.
        cache.setItemFlag(url, true);
        cache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        cache.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"), 0, 1);
        host.runServices();
        cache.setItemFlag(url, false);

        cache.onStartCommand(new Intent(ACTION + "LOAD_CACHE"), 0, 2);
        host.runServices();
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
    }

    @Test
    public void updaterRecordsInAnotherMapFileAndMergingTakesItOver() throws Exception {
        AudioCacheService cache = select("current");
        List<Intent> saved = Fixtures.record("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.broadcast.SAVED");
        String url = server.url("other.wav");
        // The updater writes to map file old, not the selected current, so the service's map does
        // not see the entry until the merge.
        host.run(new Intent("com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.action.SET_DOWNLOADED")
                .setClass(host.app, AudioCacheUpdater.class)
                .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "old").putExtra(EXTRA + "KEY", url)
                .putExtra(EXTRA + "PATH", "/music/other.wav"));
        host.runServices();
        assertEquals(1, saved.size());
        assertFalse(cache.isCached(url));

        // Merging copies the old entries into the current map and deletes old; the deletion ends
        // later, hence the wait.
        cache.mergeAndDeleteCache("old");
        host.runServices();
        Host.waitFor(() -> !host.app.getFileStreamPath("old").exists());
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(cache.isCached(url));
        assertEquals("/music/other.wav", cache.getItemFilePath(url));
    }

    @Test
    public void aCancelThatEndsTheUpdaterDuringItsSaveIsReported() throws Exception {
        String updater = "com.calvotro.juiceworldsong.juicewrld.offline.AudioCacheUpdater.";
        List<Intent> cancelled = Fixtures.record(updater + "broadcast.CANCELLED");
        Intent cancel = new Intent(updater + "action.CANCEL");
        // openFileOutput is where the updater starts writing its map, so overriding it puts the
        // cancel and onDestroy right inside the save.
        AudioCacheUpdater service = new AudioCacheUpdater() {
            @Override
            public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
                // The cancel, and the end of the service that it brings, come on the main thread.
                onStartCommand(cancel, 0, 2);
                onDestroy();
                return super.openFileOutput(name, mode);
            }
        };
        Intent update = new Intent(updater + "action.SET_DOWNLOADED").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "old")
                .putExtra(EXTRA + "KEY", server.url("a.wav")).putExtra(EXTRA + "PATH", "/music/a.wav");
        // onHandleIntent runs on the test thread; idling the main looper then delivers the local
        // broadcasts, and exactly one CANCELLED must arrive.
        ServiceController.of(service, update).create().get().onHandleIntent(update);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, cancelled.size());
    }

    @Test
    public void aDownloadThatFailsAfterTheCacheIsSwitchedEndsItsForeground() throws Exception {
        AudioCacheService cache = select("first");
        String url = server.url("missing.wav");
        // The download queued under first only fails once services run after the switch to second;
        // the item must not stay pending and its foreground must end.
        assertTrue(cache.download(url));
        cache.selectCache("second");
        host.runServices();
        assertFalse(cache.isPending(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void missingMapFile() throws Exception {
        List<Intent> errors = Fixtures.record(CACHE + "ERROR");
        // Selecting a map file that was never saved broadcasts exactly one ERROR.
        AudioCacheService cache = select("never-saved");
        assertEquals(1, errors.size());

        // A missing file to merge is no error, and is not tried again.
        cache.mergeAndDeleteCache("absent");
        host.runServices();
        cache.mergeAndDeleteCache("absent");
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertEquals(1, errors.size());
    }

    @Test
    public void mapDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A map with room for two entries whose delete callback records each evicted key with its
        // done flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
        File a = new File(host.app.getFilesDir(), "a.wav");
        File b = new File(host.app.getFilesDir(), "b.wav");
        for (File file : Arrays.asList(a, b)) {
            Files.write(file.toPath(), Fixtures.AUDIO);
            map.setFilePath(file.getName(), file.getPath());
            map.setFlag(file.getName(), true);
        }
        // Reading a.wav makes it the most recent, so the third entry added for c.wav evicts b.wav,
        // the least recent, and deletes its file.
        map.getItem("a.wav");
        map.setStatus("c.wav", CacheItem.Status.QUEUED);

        assertEquals(Arrays.asList("b.wav true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists() && map.hasItem("a.wav") && !map.hasItem("b.wav"));
    }
}
