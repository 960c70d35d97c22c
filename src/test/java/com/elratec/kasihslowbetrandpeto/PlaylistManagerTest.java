/*
 * Tests PlaylistManager under Robolectric by running one intent at a time on a freshly created
 * service, delivering the broadcasts it sends and checking their actions and status extras, the
 * stored status, the files written to app storage and the loaded playlist. The loaded playlist is
 * static state kept across service instances, so each test sets it before acting and setUp clears
 * it. The cancel tests give the cancel intent to a service instance before it handles its queued
 * intent.
 */
package com.elratec.kasihslowbetrandpeto;

import static com.elratec.kasihslowbetrandpeto.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private List<Intent> received;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Clearing the static playlist keeps one test's playlist from reaching the next, so a test
        // that loads or expands without setting one sees null.
        setLoadedPlaylist(null);
        // listen drops receivers registered by earlier tests and returns a list that fills in
        // delivery order, so received.get(0) is the first broadcast of the current test.
        received = Start.listen(context);
    }

    private Intent intent(String action, String filename) {
        return new Intent(action, null, context, PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * The same four array resources are expanded directly in appPlaylist, so an expanded playlist
     * can be compared with that one by its track files.
     */
    private Intent expandIntent(String filename) {
        return intent(ACTION_EXPAND, filename)
                .putExtra(EXTRA_FILES_RES_ID, R.array.track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
    }

    private IntentServiceController<PlaylistManager> build(Intent intent) {
        return Robolectric.buildIntentService(PlaylistManager.class, intent).create();
    }

    /** Runs intent on a new manager; returns the last broadcast. */
    private Intent handle(Intent intent) {
        // Broadcasts are delivered on the main looper, so it is idled before received is read.
        build(intent).handleIntent();
        ShadowLooper.idleMainLooper();
        // Fails with an exception if the intent produced no broadcast at all.
        return received.get(received.size() - 1);
    }

    private Playlist appPlaylist() {
        Resources res = context.getResources();
        return new Playlist.PlaylistExpander("main", "assets").expand(res.getStringArray(R.array.track_files),
                res.getStringArray(R.array.track_titles), res.getStringArray(R.array.track_descriptions),
                res.getStringArray(R.array.track_types)).build();
    }

    private List<String> files(Playlist playlist) {
        List<String> files = new ArrayList<String>();
        for (Playlist.Track track : playlist.tracks) {
            files.add(track.file);
        }
        return files;
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        // Save writes whatever playlist is loaded; clearing it afterwards makes the load below
        // read it back from main.json.
        setLoadedPlaylist(appPlaylist());
        assertEquals(BROADCAST_PLAYLIST_SAVED, handle(intent(ACTION_SAVE, "main.json")).getAction());
        setLoadedPlaylist(null);

        Intent loaded = handle(createLoadIntent(context, "main.json"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("main", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
        Playlist playlist = getLoadedPlaylist();
        assertEquals("main", playlist.playlistId);
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.track_files)), files(playlist));
        assertEquals("Track 2", playlist.tracks.get(1).title);
    }

    @Test
    public void expandSavesAndHandsTheExpandedPlaylistToThePlayer() {
        setLoadedPlaylist(new Playlist.PlaylistExpander("main", "assets").build());
        // The starting playlist has no tracks, so every file seen afterwards came from expanding
        // the resources.
        handle(expandIntent("expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // The expanded broadcast comes before the saved one, and the status stays SAVED
        // afterwards.
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, received.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, received.get(1).getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus(context));
        assertTrue(context.getFileStreamPath("expanded.json").exists());
        Playlist expanded = getLoadedPlaylist();
        assertEquals(Arrays.asList(context.getResources().getStringArray(R.array.track_files)), files(expanded));
        // The player gets the very same object that was loaded, not a copy.
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void loadReportsMissingStaleUnparseableAndUnnamedFiles() throws Exception {
        Intent missing = handle(createLoadIntent(context, "missing.json"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals(PlaylistStatus.NOT_FOUND.name(), missing.getStringExtra(EXTRA_STATUS));

        setLoadedPlaylist(appPlaylist());
        handle(intent(ACTION_SAVE, "old.json"));
        setLoadedPlaylist(null);
        // After 20 ms the saved file is older than the 1 ms maximum age given below, so the load
        // reports STALE.
        Thread.sleep(20);
        Intent stale = handle(createLoadIntent(context, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals(PlaylistStatus.STALE.name(), stale.getStringExtra(EXTRA_STATUS));

        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Text that does not parse is a failed load, not an error broadcast, and leaves no
        // playlist loaded.
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, handle(createLoadIntent(context, "bad.json")).getAction());
        assertNull(getLoadedPlaylist());

        // An empty filename gives BROADCAST_ERROR rather than BROADCAST_PLAYLIST_NOT_LOADED.
        assertEquals(BROADCAST_ERROR, handle(createLoadIntent(context, "")).getAction());
    }

    @Test
    public void expandAndSaveWithoutPlaylistReportErrors() {
        // No playlist is loaded here, so both expanding and saving have nothing to act on.
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), handle(expandIntent("x.json")).getStringExtra(EXTRA_STATUS));
        Intent error = handle(intent(ACTION_SAVE, "x.json"));
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), error.getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        IntentServiceController<PlaylistManager> load = build(createLoadIntent(context, "main.json"));
        // The cancel reaches this instance before the queued load is handled, so the load ends as
        // CANCELLED_LOADING.
        load.get().onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        load.handleIntent();
        ShadowLooper.idleMainLooper();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(context));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), received.get(0).getStringExtra(EXTRA_STATUS));

        // Cleared so that index 0 and the size count only the expand's broadcasts.
        received.clear();
        setLoadedPlaylist(appPlaylist());
        IntentServiceController<PlaylistManager> expand = build(expandIntent("x.json"));
        expand.get().onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        expand.handleIntent();
        ShadowLooper.idleMainLooper();
        // A cancelled expand sends a single error broadcast, with neither an expanded nor a saved
        // broadcast.
        assertEquals(1, received.size());
        assertEquals(BROADCAST_ERROR, received.get(0).getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(context));
    }
}
