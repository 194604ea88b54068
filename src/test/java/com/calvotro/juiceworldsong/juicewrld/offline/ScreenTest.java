/*
 * Launches the screen activity under Robolectric and checks what its track list, menus, dialogs
 * and layout manager do. launch builds the activity through setup and then drains the started
 * services with Host. Before that, setUp clears the current playlist, so each launch begins from
 * the shipped resources or from a saved playlist file. Rows are reached through list, which lays
 * out the RecyclerView so that it has children, and choose drives a row's long-press menu. The
 * last test builds the grid layout manager on its own to check how its column count follows width
 * and the fitting flag.
 */
package com.calvotro.juiceworldsong.juicewrld.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private String[] titles;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        titles = host.app.getResources().getStringArray(R.array.playlist_titles);
        // The current playlist is static and outlives a test, so it is cleared here.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    private Audioplayer_1596170134_badecc3aee launch() throws Exception {
        Audioplayer_1596170134_badecc3aee screen = Robolectric.buildActivity(Audioplayer_1596170134_badecc3aee.class).setup().get();
        // Running the services handles the playlist and cache requests that the activity sent at
        // start.
        host.runServices();
        return screen;
    }

    private static RecyclerView list(Audioplayer_1596170134_badecc3aee screen) {
        RecyclerView list = screen.findViewById(R.id.track_list);
        list.measure(0, 0);
        // Without a measure and a layout pass the RecyclerView has no child rows. 320 by 470 px is
        // enough to show every track here.
        list.layout(0, 0, 320, 470);
        return list;
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses the track's row and picks a choice. */
    private static void choose(Audioplayer_1596170134_badecc3aee screen, int track, int choice) {
        list(screen).getChildAt(track).performLongClick();
        // The choice is an index into the long-press menu: 0 downloads, 1 deletes and 3 shows
        // track info in these tests.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startExpandsSavesAndListsThePlaylistThenLoadsItFromTheFile() throws Exception {
        ActivityController<Audioplayer_1596170134_badecc3aee> first =
                Robolectric.buildActivity(Audioplayer_1596170134_badecc3aee.class).setup();
        host.runServices();
        // First launch: the playlist is expanded from resources, every row reads "Not downloaded"
        // and the file is saved.
        assertEquals(host.app.getString(R.string.playlist_title), first.get().getTitle());
        RecyclerView list = list(first.get());
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(list.getChildAt(i), R.id.track_title));
            assertEquals("Not downloaded", text(list.getChildAt(i), R.id.track_status));
        }
        assertTrue(host.app.getFileStreamPath(Audioplayer_1596170134_badecc3aee.PLAYLIST_FILENAME).exists());
        first.destroy();

        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1596170134_badecc3aee second = launch();
        // With the current playlist cleared, the second launch loads the saved file and finds it
        // FRESH.
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
        assertEquals(titles.length, list(second).getChildCount());
    }

    @Test
    public void tapPlaysTheTrackAndTheMenuStopsIt() throws Exception {
        Audioplayer_1596170134_badecc3aee screen = launch();
        list(screen).getChildAt(1).performClick();
        // launch already drained the started services, so the next one is the play request from
        // the tap.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        shadowOf(screen).clickMenuItem(R.id.stop_playback);
        assertEquals(AudioService.ACTION_STOP, shadowOf(host.app).getNextStartedService().getAction());
    }

    @Test
    public void longPressDownloadsAndDeletes() throws Exception {
        Audioplayer_1596170134_badecc3aee screen = launch();
        String url = host.app.getResources().getStringArray(R.array.playlist_files)[0];
        choose(screen, 0, 0);
        Intent download = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        // The source URL travels in an extra named with the Fixtures.EXTRA prefix.
        assertEquals(url, download.getStringExtra(Fixtures.EXTRA + "FROM_URI"));
        assertEquals("Queued", text(list(screen).getChildAt(0), R.id.track_status));

        File file = new File(host.cacheService.getItemFilePath(url));
        // The track's bytes are written to the cache service's path for this URL before the
        // download intent is run.
        Files.write(file.toPath(), Fixtures.AUDIO);
        host.run(download);
        shadowOf(Looper.getMainLooper()).idle();
        choose(screen, 0, 0);
        assertEquals("Downloaded", text(list(screen).getChildAt(0), R.id.track_status));

        // A new process: the map is saved and none is registered, so the rows wait for its file.
        host.cacheService.onDestroy();
        host.runServices();
        // Dropping the registered map and the current playlist makes the next Host and launch
        // start as a fresh process would.
        AudioCacheService.registerCache(AudioplayerPlaylistManager.getCurrentPlaylist().id, null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        screen = launch();
        assertEquals("Downloaded", text(list(screen).getChildAt(0), R.id.track_status));
        choose(screen, 0, 1);
        // Deletion finishes on another thread, so the looper is idled until the file is gone.
        Host.waitFor(() -> !file.exists());
        assertFalse(file.exists());
        assertFalse(host.cacheService.isCached(url));
    }

    @Test
    public void trackInfoShowsTheTagsTheStreamOrTheFailure() throws Exception {
        try (Fixtures server = new Fixtures()) {
            Playlist playlist = new Playlist("info", "Info");
            playlist.tracks.add(new AudioItem("Tagged", server.url("tagged.wav"), "", "audio"));
            playlist.tracks.add(new AudioItem("Live", server.url("live.wav"), "", "stream"));
            // The missing track is answered with 404; the stream track is typed "stream".
            playlist.tracks.add(new AudioItem("Gone", server.url("missing.wav"), "", "audio"));
            // Saving this playlist under the screen's file name makes launch load these three
            // tracks.
            new Playlist.PlaylistFile(playlist).save(host.app, Audioplayer_1596170134_badecc3aee.PLAYLIST_FILENAME);
            // The artist tag is registered for the file fetched_track in the cache directory, so
            // seeing it shows the tags were read from that file.
            ShadowMediaMetadataRetriever.addMetadata(new File(host.app.getCacheDir(), "fetched_track").getPath(),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            Audioplayer_1596170134_badecc3aee screen = launch();

            choose(screen, 0, 3);
            // Fetching the tagged track runs off the main thread, so the test waits for the
            // dialog.
            Host.waitFor(() -> screen.showingTrackDetails);
            Dialog details = ShadowDialog.getLatestDialog();
            assertEquals("Tagged", text(details, R.id.detail_title));
            assertEquals("Artist", text(details, R.id.detail_artist));
            assertEquals(server.url("tagged.wav"), text(details, R.id.detail_path));
            details.dismiss();
            shadowOf(Looper.getMainLooper()).idle();

            choose(screen, 1, 3);
            // A stream shows details at once, with no fetch and an empty artist; the same Dialog
            // object is checked again.
            assertTrue(screen.showingTrackDetails);
            assertEquals("Live", text(details, R.id.detail_title));
            assertEquals("", text(details, R.id.detail_artist));
            details.dismiss();
            shadowOf(Looper.getMainLooper()).idle();

            choose(screen, 2, 3);
            Host.waitFor(() -> ShadowToast.getLatestToast() != null);
            // A failed fetch shows a toast, no details, and the URL is kept in lastFailedUrl.
            assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertFalse(screen.showingTrackDetails);
            assertEquals(server.url("missing.wav"), screen.lastFailedUrl);
        }
    }

    private static int spanCount(Context context, int initialSpanCount) {
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, 1000, 500);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, initialSpanCount);
        // The manager reads its width through this weak reference, so the view must be laid out
        // before the calculation.
        manager.recyclerRef = new WeakReference<>(view);
        return manager.calculateSpanCount(initialSpanCount);
    }

    @Test
    public void columnsComeNearTheIdealWidthWhenFitting() {
        // 1000 px wide with an ideal column of 300 px: three columns.
        assertEquals(3, spanCount(host.app, 2));
        final Resources app = host.app.getResources();
        Context fittingOff = new ContextWrapper(host.app) {
            // This Resources reports false for every boolean, which turns fitting off; the
            // requested count of 2 then stays.
            private final Resources resources = new Resources(app.getAssets(), app.getDisplayMetrics(), app.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return false;
                }
            };

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        assertEquals(2, spanCount(fittingOff, 2));

        // Attached again after a width change, the grid is fitted from the requested count.
        RecyclerView view = new RecyclerView(host.app);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(host.app, 1);
        view.layout(0, 0, 1000, 500);
        // Attaching refits from the requested count of 1. At 1000 px that gives three columns, and
        // after a relayout to 320 px it gives one.
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
        view.layout(0, 0, 320, 500);
        manager.onAttachedToWindow(view);
        assertEquals(1, manager.getSpanCount());
    }
}
