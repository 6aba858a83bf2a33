/*
 * These tests drive PlaylistManager only through start intents built from the ACTION and EXTRA
 * prefixes, with StartService acting as the host. They check results in three places: the last
 * recorded local broadcast of an action, the static loaded playlist on PlaylistManager and
 * AudioService, and the status kept in shared preferences. Every test starts with nothing loaded,
 * and StartService.stopAll afterwards drops the services and the recorded broadcasts. The Expander
 * and PlaylistFile classes are also tested directly, without the service.
 */
package com.cylelin.seventeen.home;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The three prefixes must match the manager's own strings exactly. If BROADCAST were off,
     * last() would return null and status() would throw NullPointerException. EXTRA has no segment
     * between "home." and "PlaylistManager", unlike the other two.
     */
    private static final String ACTION = "com.cylelin.seventeen.home.Audio481638.PlaylistManager.action.";
    private static final String BROADCAST = "com.cylelin.seventeen.home.Audio481638.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.cylelin.seventeen.home.PlaylistManager.extra.";
    /**
     * The Robolectric application is the context the manager writes its files under, so
     * getFileStreamPath finds the files that SAVE writes.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void noPlaylist() {
        // The loaded playlist is static state; saveNeedsAPlaylistAndAFilename relies on SAVE
        // finding nothing loaded.
        PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void stop() {
        // Without this, last() could return a broadcast left over from an earlier test.
        StartService.stopAll();
    }

    private Intent intent(String action) {
        // This is an explicit intent with no data, addressed to the PlaylistManager class.
        return new Intent(ACTION + action, null, context, PlaylistManager.class);
    }

    private Intent expandIntent() {
        // Framework string arrays stand in for the four lists, so no app resources are needed.
        // Files and track types share one array, and titles and descriptions share another.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
    }

    private static void run(Intent intent) {
        // Idling after the start ensures the work has finished and its broadcasts are recorded
        // before the caller looks at them.
        StartService.start(intent);
        StartService.runUntilIdle();
    }

    private static String status(String broadcast) {
        // Throws NullPointerException if no broadcast with that action was recorded.
        return StartService.last(BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Saves a one-track playlist through the manager, leaving nothing loaded.
     */
    private Playlist save(String filename) {
        // Expanding an empty expander yields one track: file "Home", title "Title", description
        // "About", type "song", in the argument order files, titles, descriptions, track types.
        Playlist playlist = new Playlist.Expander("list-1", "source")
                .expand(new String[] {"Home"}, new String[] {"Title"}, new String[] {"About"}, new String[] {"song"})
                .build();
        PlaylistManager.setLoadedPlaylist(playlist);
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", filename));
        // Clearing here ensures that whatever a later LOAD puts in place comes from the file, not
        // from memory.
        PlaylistManager.setLoadedPlaylist(null);
        return playlist;
    }

    @Test
    public void savesAndLoadsAPlaylist() {
        Playlist saved = save("list.dat");
        assertEquals("list.dat", StartService.last(BROADCAST + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // createLoadIntent builds the same LOAD intent, with the filename extra set.
        run(PlaylistManager.createLoadIntent(context, "list.dat"));

        Intent loaded = StartService.last(BROADCAST + "PLAYLIST_LOADED");
        assertEquals("list.dat", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("list-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getLoadedPlaylist();
        // The loaded playlist is read back from the file, so its fields are compared rather than
        // the object itself.
        assertEquals(asList(saved.sourceName, saved.expanderMode, saved.titleList, saved.fileList,
                        saved.trackTypeList, saved.descriptionList),
                asList(playlist.sourceName, playlist.expanderMode, playlist.titleList, playlist.fileList,
                        playlist.trackTypeList, playlist.descriptionList));
        // Loading must hand this very instance to AudioService, not a copy.
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(context));
    }

    @Test
    public void reportsPlaylistsThatAreNotLoaded() {
        run(PlaylistManager.createLoadIntent(context, "missing.dat"));
        // A file that does not exist reports NOT_FOUND through PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        save("old.dat");
        // The file is back-dated by 60000 ms. With MAX_AGE_MILLISECS at 1000, it is 60 s old
        // against a 1 s limit, so it is STALE and nothing gets loaded.
        assertTrue(context.getFileStreamPath("old.dat").setLastModified(System.currentTimeMillis() - 60000));
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(null, PlaylistManager.getLoadedPlaylist());

        // An empty filename gives an ERROR broadcast with ERROR_LOADING, not NOT_FOUND.
        run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_LOADING", status("ERROR"));
    }

    @Test
    public void saveNeedsAPlaylistAndAFilename() {
        // Nothing is loaded at this point (see the @Before method), so SAVE fails and writes no
        // file.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "nothing.dat"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertFalse(context.getFileStreamPath("nothing.dat").exists());

        PlaylistManager.setLoadedPlaylist(new Playlist.Expander("id", "source").build());
        StartService.broadcasts.clear();
        // A loaded playlist without a FILENAME extra still fails.
        run(intent("SAVE"));
        assertEquals("ERROR_SAVING", status("ERROR"));
    }

    @Test
    public void expandsTheLoadedPlaylistAndSavesIt() {
        save("base.dat");
        run(PlaylistManager.createLoadIntent(context, "base.dat"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();
        // Clearing leaves only the EXPAND run's broadcasts for the action list below.
        StartService.broadcasts.clear();

        // SAVE_AFTER_EXPANDING with a FILENAME makes one intent expand and then save.
        run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.dat"));

        List<String> actions = new ArrayList<>();
        for (Intent broadcast : StartService.broadcasts) {
            actions.add(broadcast.getAction());
        }
        assertEquals(asList(BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED"), actions);
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        // "Home" is the loaded track's file already, so the other three resource tracks follow it
        List<String> files = Arrays.asList(context.getResources().getStringArray(android.R.array.emailAddressTypes));
        assertEquals(files, expanded.fileList);
        // The kept first track keeps its own title rather than taking one from the resource array.
        assertEquals("Title", expanded.titleList.get(0));
        // The playlist loaded before expanding still has one file, so expanding built a new
        // Playlist instead of changing the old one.
        assertEquals(asList("Home"), loaded.fileList);
        assertSame(expanded, AudioService.playlist);
        // Reloading the saved file shows that the save wrote the expanded list.
        run(PlaylistManager.createLoadIntent(context, "expanded.dat"));
        assertEquals(files, PlaylistManager.getLoadedPlaylist().fileList);

        PlaylistManager.setLoadedPlaylist(null);
        // EXPAND with nothing loaded fails with ERROR_EXPANDING.
        run(expandIntent());
        assertEquals("ERROR_EXPANDING", status("ERROR"));
    }

    @Test
    public void expanderMergesMissingTracksOrReplacesThem() {
        Playlist.Expander expander = new Playlist.Expander("id", "source");
        // The expander's current lists are set directly, to stand for an existing playlist.
        expander.files = asList("a", "b");
        expander.titles = asList("A", "B");
        expander.trackTypes = asList("t", "t");
        String[] files = {"b", "c"};
        String[] titles = {"B2", "C"};
        String[] types = {"u", "u"};
        // The default mode only adds files it lacks. Tracing it: "a","b" plus "b","c" gives
        // "a","b","c". Only "c" brings its title "C" and type "u"; the existing "b" keeps "B" and
        // "t".
        Playlist merged = expander.expand(files, titles, new String[] {"d1", "d2"}, types).build();
        assertEquals(asList(asList("a", "b", "c"), asList("A", "B", "C"), asList("t", "t", "u")),
                asList(merged.fileList, merged.titleList, merged.trackTypeList));

        // REPLACE drops the existing lists and takes the arrays exactly as given, including "B2"
        // and the descriptions.
        expander.mode = Playlist.Expander.Mode.REPLACE;
        Playlist replaced = expander.expand(files, titles, new String[] {"d1", "d2"}, types).build();
        assertEquals(asList(asList("b", "c"), asList("B2", "C"), asList("d1", "d2")),
                asList(replaced.fileList, replaced.titleList, replaced.descriptionList));

        // After cancel, expand changes nothing, so build still gives the lists left by the REPLACE
        // run.
        expander.cancel();
        Playlist cancelled = expander.expand(new String[] {"x"}, new String[] {"X"}, new String[0], new String[] {"u"}).build();
        assertEquals(asList("b", "c"), cancelled.fileList);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        save("c.dat");
        run(PlaylistManager.createLoadIntent(context, "c.dat"));
        Playlist loaded = PlaylistManager.getLoadedPlaylist();

        // CANCEL is sent while nothing is running, yet it still makes the following LOAD and
        // EXPAND end as cancelled. The loaded instance stays untouched.
        run(intent("CANCEL"));
        run(PlaylistManager.createLoadIntent(context, "c.dat"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        run(expandIntent());
        assertEquals("CANCELLED_EXPANDING", status("ERROR"));
        assertSame(loaded, PlaylistManager.getLoadedPlaylist());

        // A cancel while the file is read ends the load with nothing to report as loaded
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "c.dat");
        // A fresh PlaylistFile is not cancelled after a normal load.
        assertFalse(file.isCancelled());
        file = new Playlist.PlaylistFile();
        // A cancel set before load survives the load, so load does not reset the state.
        file.state = Playlist.PlaylistFile.State.CANCELLED;
        file.load(context, "c.dat");
        assertTrue(file.isCancelled());
    }

    @Test
    public void statusHelpersReadTheStoredStatus() {
        // With nothing stored yet, readStatus gives UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(context));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // The status is stored under the key "STATUS" as the enum's name, and readStatus
            // parses it back by that name.
            context.getSharedPreferences("com.cylelin.seventeen.home.Audio481638.PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, PlaylistManager.readStatus(context));
            // isLoading covers both LOADING and EXPANDING. isExpanding covers only EXPANDING.
            // isSavingOrExpanding covers SAVING and EXPANDING.
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isLoading(context));
            assertEquals(status == PlaylistStatus.EXPANDING, PlaylistManager.isExpanding(context));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    PlaylistManager.isSavingOrExpanding(context));
        }
        save("status.dat");
        // A successful save leaves SAVED stored.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(context));
    }
}
