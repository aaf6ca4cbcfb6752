/*
 * Robolectric tests that start the two playlist manager services with intents, record every local
 * broadcast they send back, and then check the Playlist navigation rules directly. listen()
 * registers one receiver for both managers' result actions before each test. send() clears the
 * record, starts the intents and calls Host.run() before the record is read. The tests rely on
 * call order: an EXPAND with saving writes the file that a later LOAD reads, and waitingPlay()
 * must come before the EXPAND so the expanded playlist reaches the queued PLAY. The Playlist tests
 * need no service and work on playlists built by the expander.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

/** The playlist managers' LOAD / EXPAND / SAVE / CANCEL as Android runs them, and the Playlist rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Name of the file that the Audio587221 manager's LOAD, EXPAND and SAVE share; the tests read
     * it and check its presence through the app's private file storage.
     */
    private static final String FILE = "Audio587221_playlist.json";
    /**
     * The same id goes to emptyPlaylist() and to the PLAY intent in waitingPlay(), and after an
     * EXPAND the service holds a 3-track list at index 1.
     */
    private static final String ID = Audio587221.class.getName();
    /**
     * The Audio587218 manager's actions and extras are built from these prefixes as strings
     * instead of from constants.
     */
    private static final String M218 = "com.example.dangdutpanturaoffline.Audio587218.PlaylistManager.";
    private static final String X218 = "com.example.dangdutpanturaoffline.PlaylistManager.extra.";

    private Application app;
    /** Each broadcast received, as "ACTION" or "ACTION STATUS" (the part after the last dot). */
    private final List<String> got = new ArrayList<String>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        Host.run();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each result action is registered under both managers' prefixes, so one receiver records
        // what either service sends.
        for (String a : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction("com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast." + a);
            filter.addAction(M218 + "broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String a = intent.getAction();
                // The status is looked up under the Audio587221 key first and falls back to the
                // Audio587218 key; when both are absent, only the action is recorded.
                String s = intent.getStringExtra(Audio587221_PlaylistManager.EXTRA_STATUS);
                if (s == null) s = intent.getStringExtra(X218 + "STATUS");
                // Keeps the text after the last dot; for example "...broadcast.ERROR" with status
                // "ERROR_LOADING" is recorded as "ERROR ERROR_LOADING".
                got.add(a.substring(a.lastIndexOf('.') + 1) + ((s != null) ? " " + s : ""));
            }
        }, filter);
    }

    /** EXPAND as the screen's expandPlaylist sends it: the bundled arrays, saved afterwards. */
    private Intent expand221() {
        // An explicit component intent, so startService reaches this manager; ACTION_EXPAND alone
        // picks the operation.
        Intent i = new Intent(Audio587221_PlaylistManager.ACTION_EXPAND, null, app, Audio587221_PlaylistManager.class);
        i.putExtra(Audio587221_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio587221_track_files);
        i.putExtra(Audio587221_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio587221_track_titles);
        i.putExtra(Audio587221_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio587221_track_descriptions);
        i.putExtra(Audio587221_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio587221_track_types);
        i.putExtra(Audio587221_PlaylistManager.EXTRA_FILENAME, FILE);
        // Saving after expanding makes the manager send PLAYLIST_SAVED after PLAYLIST_EXPANDED and
        // leaves the file that the next LOAD reads.
        i.putExtra(Audio587221_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        return i;
    }

    /**
     * A null maxAge leaves the extra out, so the manager uses its own default; the first test
     * shows that a file saved 25 hours ago is STALE under it. 86400000 ms is 24 hours.
     */
    private Intent load221(Long maxAge) {
        Intent i = new Intent(Audio587221_PlaylistManager.ACTION_LOAD, null, app, Audio587221_PlaylistManager.class);
        i.putExtra(Audio587221_PlaylistManager.EXTRA_FILENAME, FILE);
        if (maxAge != null) i.putExtra(Audio587221_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge.longValue());
        return i;
    }

    /**
     * Clears the record first, so the result holds only what these intents caused. It returns the
     * shared list itself, so a later send() changes a list returned earlier.
     */
    private List<String> send(Intent... intents) {
        got.clear();
        for (Intent i : intents) app.startService(i);
        Host.run();
        return got;
    }

    /**
     * No expand() call, so the playlist has no tracks. Its title "Songs" reappears on the
     * playlists loaded from the file.
     */
    private static Playlist emptyPlaylist() {
        return new Playlist.PlaylistExpander(ID, "Songs").build();
    }

    /** A PLAY of track 2 that waits in AudioService for the playlist, which it does not hold yet. */
    private AudioService waitingPlay() {
        AudioService service = Host.service(AudioService.class);
        // Track index 1 is the second track. The PLAY names the playlist by ID, and no list with
        // that id is held yet.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra("com.dralerio.dangdutpanturaoffline.extra.TRACK_INDEX", 1)
            .putExtra("com.dralerio.dangdutpanturaoffline.extra.PLAYLIST_ID", ID));
        Host.run();
        return service;
    }

    /** The expanded playlist went to the waiting PLAY. */
    private static void assertHandedOver(AudioService service) {
        // The bundled arrays give three tracks, and index 1 is the track the queued PLAY asked
        // for.
        assertEquals(3, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().currentIndex());
    }

    @Test
    public void managerExpandsSavesThenLoadsWithinADayAndExpandsAgainWhenStale() throws Exception {
        // The bundled arrays must yield bundled tracks, since the asset checks below depend on
        // them.
        assertTrue(Playlist.hasBundledTracks(app, R.array.Audio587221_track_types, R.array.Audio587221_track_files));
        // First start: nothing saved yet.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", send(load221(86400000L)).toString());
        // EXPAND adds to the current playlist; errorPaths shows that with none set it ends in
        // ERROR_EXPANDING.
        Audio587221_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        AudioService service = waitingPlay();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expand221()).toString());
        assertHandedOver(service);
        assertEquals(PlaylistStatus.SAVED, Audio587221_PlaylistManager.readStatus(app));
        Playlist expanded = Audio587221_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Song Two", expanded.itemAt(1).title);
        assertEquals("song2.wav", expanded.uriAt(1));
        assertTrue(expanded.itemAt(1).isAsset());

        // A later start within a day reads the saved list.
        assertEquals("[PLAYLIST_LOADED]", send(load221(86400000L)).toString());
        assertEquals(PlaylistStatus.FRESH, Audio587221_PlaylistManager.readStatus(app));
        Playlist loaded = Audio587221_PlaylistManager.getCurrentPlaylist();
        // LOAD builds a new object from the file rather than returning the expanded one, yet its
        // id and tracks compare equal.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.isSamePlaylist(expanded) && loaded.matchesTracks(expanded));
        assertEquals("Songs", loaded.title);

        // Saved 25 hours ago: stale for a LOAD with the default day, still read by createLoadIntent.
        JSONObject file = new JSONObject(new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, which exceeds the default day of 86,400,000 ms, so
        // the LOAD below must report STALE.
        file.put("savedAt", System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(file.toString().getBytes("UTF-8"));
        out.close();
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", send(load221(null)).toString());
        // The intent from createLoadIntent still loads the 25-hour-old file.
        assertEquals("[PLAYLIST_LOADED]", send(Audio587221_PlaylistManager.createLoadIntent(app, FILE)).toString());
    }

    @Test
    public void otherManagerUsesTheSameApi() {
        // This manager is fed the Audio587221 arrays and writes to its own file, "other.json", so
        // its result can be told apart.
        Audio587218_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        Intent expand = new Intent(M218 + "action.EXPAND", null, app, Audio587218_PlaylistManager.class);
        expand.putExtra(X218 + "FILES_RES_ID", R.array.Audio587221_track_files);
        expand.putExtra(X218 + "TITLES_RES_ID", R.array.Audio587221_track_titles);
        expand.putExtra(X218 + "DESCRIPTIONS_RES_ID", R.array.Audio587221_track_descriptions);
        expand.putExtra(X218 + "TRACK_TYPES_RES_ID", R.array.Audio587221_track_types);
        expand.putExtra(X218 + "FILENAME", "other.json");
        expand.putExtra(X218 + "SAVE_AFTER_EXPANDING", true);
        AudioService service = waitingPlay();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", send(expand).toString());
        assertHandedOver(service);
        // newLoadIntent and getStatus are this manager's names for what createLoadIntent and
        // readStatus do in the other manager.
        assertEquals("[PLAYLIST_LOADED]", send(Audio587218_PlaylistManager.newLoadIntent(app, "other.json")).toString());
        Playlist loaded = Audio587218_PlaylistManager.getCurrentPlaylist();
        assertEquals(PlaylistStatus.FRESH, Audio587218_PlaylistManager.getStatus(app));
        assertEquals("Songs", loaded.title);
        assertEquals("Song Three", loaded.itemAt(2).title);
    }

    @Test
    public void errorPaths() {
        Intent noName = new Intent(Audio587221_PlaylistManager.ACTION_LOAD, null, app, Audio587221_PlaylistManager.class);
        // A LOAD without a file name fails with ERROR_LOADING.
        assertEquals("[ERROR ERROR_LOADING]", send(noName).toString());

        Audio587221_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(Audio587221_PlaylistManager.ACTION_SAVE, null, app, Audio587221_PlaylistManager.class);
        // The SAVE is sent as a copy that carries the file name; save itself has none, which the
        // second SAVE below relies on.
        assertEquals("[ERROR ERROR_SAVING]", send(new Intent(save).putExtra(Audio587221_PlaylistManager.EXTRA_FILENAME, FILE)).toString());
        assertEquals("[ERROR ERROR_EXPANDING]", send(expand221()).toString());
        Audio587221_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        // A playlist now exists, but save has no file name, so saving still fails.
        assertEquals("[ERROR ERROR_SAVING]", send(save).toString());
        // None of the saves or expands above succeeded, so no file was written.
        assertFalse(app.getFileStreamPath(FILE).exists());

        // CANCEL arrives (on the main thread) while a LOAD and an EXPAND wait for the worker.
        Audio587221_PlaylistManager manager = Host.service(Audio587221_PlaylistManager.class);
        // The worker looper is read by reflection from the field mServiceLooper.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        final CountDownLatch busy = new CountDownLatch(1);
        // This runnable blocks the worker until the latch opens, so the LOAD and the EXPAND below
        // stay queued behind it.
        new Handler(worker).post(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        got.clear();
        // onStartCommand is called directly on the main thread with start ids 1 to 3. The CANCEL
        // is therefore seen while the other two are still queued.
        manager.onStartCommand(load221(0L), 0, 1);
        manager.onStartCommand(expand221(), 0, 2);
        manager.onStartCommand(new Intent(Audio587221_PlaylistManager.ACTION_CANCEL, null, app, Audio587221_PlaylistManager.class), 0, 3);
        // Unblocks the worker; idling the worker then runs the queued LOAD and EXPAND, and idling
        // the main looper delivers the local broadcasts they sent.
        busy.countDown();
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // (the manager follows CANCELLED_EXPANDING with ERROR_EXPANDING, which stops the screen's refresh)
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", got.subList(0, 2).toString());
        // The cancelled EXPAND asked for a save, but no file exists.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    /** n tracks "f0".. from the arrays the expander takes. */
    private static Playlist tracks(int n) {
        String[] files = new String[n], titles = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "f" + i;
            titles[i] = "t" + i;
            types[i] = "remote";
        }
        return new Playlist.PlaylistExpander("p", "P").expand(files, titles, titles, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = tracks(3);
        assertEquals(0, p.currentIndex());
        // OFF: an ended track goes on to the next; after the last, play ends where it is.
        assertEquals(1, p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // Under OFF, an ended last track returns -1 and leaves the current index at 2.
        assertEquals(-1, p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.currentIndex());
        // The user's Next and Prev always move, around the ends.
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the ended track (2 stays 2), while Next and Prev still move.
        assertEquals(2, p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.previous());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps an ended last track to 0; previous() then steps back through 2 and 1.
        assertEquals(0, p.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());

        // normalize (before syncServicePlaylist compares lists) drops an index that names no track.
        p.setCurrentIndex(5);
        Playlist.normalize();
        assertEquals(-1, p.currentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnce() {
        Playlist p = tracks(10);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current track is set before shuffle(), so play starts from track 4.
        p.setCurrentIndex(4);
        p.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        played.add(p.currentIndex());
        // Collects indices until advance returns -1, which marks the end of the shuffled order.
        for (int i; (i = p.advance(Playlist.AdvanceReason.TRACK_ENDED)) != -1; ) {
            played.add(i);
        }
        assertEquals(10, played.size());
        // Ten entries and ten distinct values: each track, the starting one included, was played
        // exactly once.
        assertEquals(10, new HashSet<Integer>(played).size());
        // previous() walks the played order backwards from the ninth entry to the first.
        for (int k = 8; k >= 0; k--) {
            assertEquals(played.get(k).intValue(), p.previous());
        }
        // Shuffling changes the play order only; itemAt(7) is still the track built seventh.
        assertEquals("f7", p.itemAt(7).uri);

        // A copy set to SHUFFLE without shuffle() (the service's, see setShuffleMode) also plays all.
        Playlist q = tracks(10);
        q.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        HashSet<Integer> all = new HashSet<Integer>();
        all.add(q.currentIndex());
        // Stops at the first index returned a second time, so a size of 10 means all tracks came
        // up before any repeat.
        while (all.add(q.advance(Playlist.AdvanceReason.MANUAL))) {
        }
        assertEquals(10, all.size());
    }
}
