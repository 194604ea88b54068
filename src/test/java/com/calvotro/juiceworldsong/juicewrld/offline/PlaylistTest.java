/*
 * Drives the playlist manager services and AudioService through Host, and checks the local
 * broadcasts that each request produces. A test registers a recorder for one action prefix. It
 * builds explicit intents with request, expand and play, and runs them synchronously with
 * Host.run. Then it reads the event names; that step idles the main looper first. Playlists pass
 * between services through static setters and getters, so tests set or clear them before running
 * intents. The two numbered manager variants go through the same expand, save and load sequence,
 * each under its own prefix.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
    /**
     * The first variant's prefix comes from its prefs name and is used as its action prefix.
     */
    private static final String VARIANT_1 = Audioplayer_1596169372_b832823967_PlaylistManager.getPrefsName();
    private static final String VARIANT_2 = Audioplayer_1596170614_357e5352b4_PlaylistManager.getActionPrefix();

    private Host host;
    private String[] files;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        files = host.app.getResources().getStringArray(R.array.playlist_files);
        // Every data source gets a 1000 ms duration and no preparation delay, so ShadowMediaPlayer
        // accepts any track path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Covers the five playlist broadcasts, so an unexpected one also shows up in the compared
     * list.
     */
    private static List<Intent> record(String prefix) {
        return Fixtures.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    /** Each event's name, and its status where it carries one. */
    private static List<String> names(List<Intent> events) {
        // Local broadcasts are posted to the main looper, so idling first moves any queued ones
        // into the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent event : events) {
            String status = event.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS);
            // The name is cut after "broadcast.", which is 10 characters long. A NOT_LOADED event
            // with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
            names.add(event.getAction().substring(event.getAction().indexOf("broadcast.") + 10)
                    + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Intent request(String prefix, Class<?> manager, String action, String fileName) {
        // The action becomes prefix + "action." + action, sent to the given manager class.
        // fileName may be null, as in the CANCEL request.
        return new Intent(prefix + "action." + action).setClass(host.app, manager)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
    }

    private Intent expand(String prefix, Class<?> manager, String fileName, boolean save) {
        // Passes the resource IDs of the four parallel arrays that the expansion reads, and
        // whether to save the result to fileName.
        return request(prefix, manager, "EXPAND", fileName)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    private static Intent play(int index) {
        // Holds only the track index; callers set the target class.
        return new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, index);
    }

    @Test
    public void expandedPlaylistIsPlayedSavedAndLoadedBack() throws Exception {
        List<Intent> events = record(PREFIX);
        // The expansion fills this playlist's tracks from the arrays and keeps its id and title;
        // "Shipped" is checked after the reload.
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("shipped", "Shipped"));
        host.run(expand(PREFIX, AudioplayerPlaylistManager.class, "list", true));
        // AudioService is handed the expanded playlist.
        host.run(play(2).setClass(host.app, AudioService.class));
        // Playing index 2 from files[2] shows that the expanded tracks reached AudioService.
        assertEquals(DataSource.toDataSource(files[2]), shadowOf(host.audioService.player).getDataSource());

        // Clearing the current playlist forces the later load to read the saved file.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        host.run(AudioplayerPlaylistManager.createLoadIntent(host.app, "list"));
        // Expanding with save=true yields EXPANDED and then SAVED; the LOAD run adds LOADED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), names(events));
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        String[] types = host.app.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals("Shipped", loaded.title);
        assertEquals(files.length, loaded.tracks.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], loaded.tracks.get(i).path);
            assertEquals(titles[i], loaded.tracks.get(i).title);
            assertEquals(types[i], loaded.tracks.get(i).type);
        }
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws Exception {
        List<Intent> events = record(PREFIX);
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("shipped", "Shipped"));
        host.run(expand(PREFIX, AudioplayerPlaylistManager.class, "list", true));
        // The pause makes the saved file older than the 1 ms maximum age given next, so the load
        // reports STALE.
        Thread.sleep(5);
        host.run(request(PREFIX, AudioplayerPlaylistManager.class, "LOAD", "list")
                .putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
        // Nothing was ever saved as "none", so this load reports NOT_FOUND.
        host.run(AudioplayerPlaylistManager.createLoadIntent(host.app, "none"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED",
                "PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND"), names(events));
    }

    @Test
    public void expandingNothingAndACancelledExpansionAreErrors() throws Exception {
        List<Intent> events = record(PREFIX);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, which gives ERROR_EXPANDING.
        host.run(expand(PREFIX, AudioplayerPlaylistManager.class, "list", true));

        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("shipped", "Shipped"));
        AudioplayerPlaylistManager manager = Robolectric.buildIntentService(AudioplayerPlaylistManager.class).create().get();
        // The cancel goes through onStartCommand on this same instance before the expansion is
        // handled directly. The expansion then ends with CANCELLED_EXPANDING.
        manager.onStartCommand(request(PREFIX, AudioplayerPlaylistManager.class, "CANCEL", null), 0, 1);
        manager.onHandleIntent(expand(PREFIX, AudioplayerPlaylistManager.class, "list", true));
        // Only the first two events are compared, and the check that follows shows "list" was
        // never written.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING", "ERROR CANCELLED_EXPANDING"), names(events).subList(0, 2));
        assertFalse(host.app.getFileStreamPath("list").exists());
    }

    @Test
    public void statusChecksFollowTheStoredStatus() {
        // The status prefs are named after PREFIX without its last character; commit writes at
        // once so the static checks see the value.
        SharedPreferences status = host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0);
        status.edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as both loading and saving-or-expanding, LOADING only as loading, and
        // SAVING only as saving-or-expanding.
        assertTrue(AudioplayerPlaylistManager.isLoading(host.app));
        assertTrue(AudioplayerPlaylistManager.isSavingOrExpanding(host.app));
        status.edit().putString("STATUS", "LOADING").commit();
        assertTrue(AudioplayerPlaylistManager.isLoading(host.app));
        assertFalse(AudioplayerPlaylistManager.isSavingOrExpanding(host.app));
        status.edit().putString("STATUS", "SAVING").commit();
        assertFalse(AudioplayerPlaylistManager.isLoading(host.app));
        assertTrue(AudioplayerPlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void variantsExpandSaveAndLoad() throws Exception {
        // The variants expose their playlist through differently named setters; each starts from
        // an empty playlist.
        Audioplayer_1596169372_b832823967_PlaylistManager.setLoadedPlaylist(new Playlist("one", "One"));
        Audioplayer_1596170614_357e5352b4_PlaylistManager.setCurrentPlaylist(new Playlist("two", "Two"));
        for (Class<?> manager : Arrays.asList(Audioplayer_1596169372_b832823967_PlaylistManager.class,
                Audioplayer_1596170614_357e5352b4_PlaylistManager.class)) {
            String prefix = manager == Audioplayer_1596170614_357e5352b4_PlaylistManager.class ? VARIANT_2 : VARIANT_1;
            List<Intent> events = record(prefix);
            // The expansion runs without saving here, so the explicit SAVE request is what writes
            // the file.
            host.run(expand(prefix, manager, "variant", false));
            // AudioService is handed the expanded playlist.
            host.run(play(2).setClass(host.app, AudioService.class));
            // Host keeps one AudioService across both iterations, so each check sees the player
            // after that variant's playlist was handed over.
            assertEquals(DataSource.toDataSource(files[2]), shadowOf(host.audioService.player).getDataSource());
            host.run(request(prefix, manager, "SAVE", "variant"));
            host.run(request(prefix, manager, "LOAD", "variant"));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), names(events));
            // Deleting the file keeps the second variant from finding the first one's save.
            host.app.deleteFile("variant");
        }
        assertEquals(files.length, Audioplayer_1596169372_b832823967_PlaylistManager.getLoadedPlaylist().tracks.size());
        // The load keeps the title set before expanding and fills in every track.
        assertEquals("Two", Audioplayer_1596170614_357e5352b4_PlaylistManager.getCurrentPlaylist().title);
        assertEquals(files.length, Audioplayer_1596170614_357e5352b4_PlaylistManager.getCurrentPlaylist().tracks.size());
    }

    @Test
    public void audioServicePlaysOnFromTheDownloadedFileAndStops() {
        Playlist playlist = new Playlist("played", "Played");
        playlist.tracks.add(new AudioItem("One", "http://localhost/one.wav", "", "audio"));
        playlist.tracks.add(new AudioItem("Two", "http://localhost/two.wav", "", "audio"));
        // The playlist is handed to AudioService statically, and the service is built directly
        // rather than through Host.
        AudioService.onPlaylistLoaded(playlist);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();

        service.onStartCommand(play(0), 0, 1);
        // Idling lets the prepared player start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        shadowOf(service.player).invokeCompletionListener();
        // Completing track one moves playback on to track two.
        assertEquals(DataSource.toDataSource("http://localhost/two.wav"), shadowOf(service.player).getDataSource());

        AudioCacheMap cache = new AudioCacheMap();
        cache.setFilePath("http://localhost/one.wav", "/music/one.wav");
        cache.setFlag("http://localhost/one.wav", true);
        // The cache is registered under the playlist id "played". Because it flags one.wav as
        // cached, replaying track 0 uses the local path instead of the URL.
        AudioCacheService.registerCache("played", cache);
        service.onStartCommand(play(0), 0, 2);
        assertEquals(DataSource.toDataSource("/music/one.wav"), shadowOf(service.player).getDataSource());

        // Stopping releases the player, leaving the field null, and the service stops itself.
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 3);
        assertNull(service.player);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
