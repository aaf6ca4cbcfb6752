/*
 * Robolectric tests of the playlist screen opened through Host.open(): the shuffle and repeat
 * indicators and the options menu that set the same modes, the "AudioActivity" preferences that
 * keep them, the row context menu and its shared text, scrolling to the playing row, the refresh
 * action, release of the service bindings, and the track title across recreation. menu() idles the
 * main looper before the toolbar's menu is read. pick() and click() call Host.run() afterwards so
 * AudioService has caught up before assertions. tearDown undoes the DataSource transform that one
 * test installs.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist screen's own jobs: shuffle, repeat, the options menu, the row context menu, recreation. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private ActivityController<Audio587221> controller;
    private Audio587221 screen;

    @After
    public void tearDown() {
        // DataSource state is static, so the file descriptor transform set in
        // playingTrackTitleSurvivesRecreation is cleared after each test.
        DataSource.reset();
    }

    private void open() {
        controller = Host.open();
        screen = controller.get();
    }

    private Menu menu() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    private void pick(int id) {
        menu().performIdentifierAction(id, 0);
        Host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    private String stored(String key) {
        // The modes are kept as strings under PLAYLIST_MODE and REPEAT_MODE; a missing key reads
        // as null.
        SharedPreferences p = screen.getSharedPreferences("com.dralerio.dangdutpanturaoffline.AudioActivity", Context.MODE_PRIVATE);
        return p.getString(key, null);
    }

    private Object filter(int id) {
        // The tests compare these filter objects with equals: one value for an inactive indicator,
        // another for an active one.
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    /** Long-presses the row: the context menu's entries, as the user sees them. */
    private AlertDialog contextMenu(int row) {
        // Here the row is a child index in the RecyclerView, and the context menu shows up as the
        // latest AlertDialog.
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.getChildAt(row).performLongClick());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private List<String> entries(AlertDialog menu) {
        ListAdapter adapter = menu.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    /** The text that "Share" in the row's context menu sends. */
    private String shareFromRow(int row) {
        AlertDialog menu = contextMenu(row);
        // Clicks "Share" by its position in the dialog's list; when the entry is absent, indexOf
        // gives -1.
        shadowOf(menu).clickOnItem(entries(menu).indexOf("Share"));
        return sent();
    }

    private String sent() {
        // The share must be an ACTION_SEND activity with type text/plain; the text is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shuffleAndRepeatIndicatorsAreStoredAndReadBackAfterARestart() {
        open();
        // Captured before any click, as the reference for the inactive look.
        Object inactive = filter(R.id.indicator_shuffle);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertNotEquals(inactive, filter(R.id.indicator_shuffle));
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(inactive, filter(R.id.indicator_shuffle));
        // A third click leaves shuffle on, which the checks after the restart expect.
        click(R.id.indicator_shuffle);

        // The repeat cycle: off -> one -> all -> off, the service following each step.
        String[][] cycle = {
            {"ONE_TRACK", "Repeating the current song"},
            {"ALL_TRACKS", "Repeating all songs"},
            {"OFF", "Repeat is off"},
            {"ONE_TRACK", "Repeating the current song"}};
        for (String[] step : cycle) {
            click(R.id.indicator_repeat);
            assertEquals(step[1], ShadowToast.getTextOfLatestToast());
            assertEquals(step[0], stored("REPEAT_MODE"));
            assertEquals(step[0], Host.service(AudioService.class).getRepeatMode().name());
        }
        // Both indicators are now active, so they carry the same filter.
        assertEquals(filter(R.id.indicator_shuffle), filter(R.id.indicator_repeat));

        // After destroy and reopen, the checked menu items and the shuffle indicator come from the
        // stored values alone.
        controller.pause().stop().destroy();
        open();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNotEquals(inactive, filter(R.id.indicator_shuffle));

        // A toolbar swatch on a light theme: the controls take that theme's text colour.
        screen.onToolbarSwatchReady(0xffe0e0e0, R.style.ThemeOverlay_AppCompat_Light);
        assertEquals(new PorterDuffColorFilter(0xde000000, PorterDuff.Mode.SRC_IN), filter(R.id.play));
    }

    @Test
    public void menuSetsModesSharesAndStops() {
        open();
        Object inactive = filter(R.id.indicator_shuffle);
        pick(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        assertNotEquals(inactive, filter(R.id.indicator_shuffle));
        pick(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
        pick(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, Host.service(AudioService.class).getRepeatMode());
        pick(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", stored("REPEAT_MODE"));
        pick(R.id.repeat_mode_off);
        assertEquals("OFF", stored("REPEAT_MODE"));
        // Unlike the indicator clicks, these menu picks show no toast.
        assertNull(ShadowToast.getLatestToast());

        // Nothing plays: the list's current track is shared.
        pick(R.id.share);
        assertEquals("Listening to Song One", sent());

        // No Host.run() yet: peek leaves the STOP intent queued, so it can be checked before it
        // runs.
        menu().performIdentifierAction(R.id.stop, 0);
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(Host.service(AudioService.class).getStopAction(), stop.getAction());
        assertEquals(AudioService.class.getName(), stop.getComponent().getClassName());
        Host.run();
    }

    @Test
    public void goToCurrentTrackScrollsThePlayingRowIntoViewOrTellsThereIsNone() {
        open();
        // Twenty-five remote tracks, enough that row 23 is not laid out at first.
        String[] files = new String[25], titles = new String[25], descriptions = new String[25], types = new String[25];
        for (int i = 0; i < 25; i++) {
            files[i] = "http://example.com/" + i + ".mp3";
            titles[i] = "Song " + i;
            descriptions[i] = "";
            types[i] = "remote";
        }
        Playlist list = new Playlist.PlaylistExpander("long", "Long").expand(files, titles, descriptions, types).build();
        // The screen's playlist field and the adapter both get the new list, so clicks and rows
        // agree.
        ReflectionHelpers.setField(screen, "playlist", list);
        RecyclerView rows = screen.findViewById(R.id.recycler);
        ((PlaylistAdapter) rows.getAdapter()).setPlaylist(list);
        // Media info for track 23's uri: 10000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[23]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        screen.onItemClick(23);
        Host.run();
        assertTrue(Host.service(AudioService.class).isPlaying());
        // Row 23 is playing but has no view holder, since it is off screen.
        assertNull(rows.findViewHolderForAdapterPosition(23));

        pick(R.id.goto_current_track);
        // After "go to current track", row 23 is bound and no toast is shown.
        assertTrue(rows.findViewHolderForAdapterPosition(23) != null);
        assertNull(ShadowToast.getLatestToast());

        // With no playlist, the same action only shows a toast.
        ReflectionHelpers.setField(screen, "playlist", null);
        pick(R.id.goto_current_track);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReExpandsWithTheRefreshItemsProgress() {
        open();
        menu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the EXPAND waits to run; Host.run()
        // ends the refresh and collapses it.
        assertTrue(menu().findItem(R.id.refresh).isActionViewExpanded());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        Host.run();
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
        // The EXPAND also saved, and the list shows the three bundled tracks again.
        assertEquals(PlaylistStatus.SAVED, Audio587221_PlaylistManager.readStatus(screen));
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void rowContextMenuOffersRingtoneOnlyWithAPhoneAndSharesTheTrack() {
        open();
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"),
            entries(contextMenu(1)));
        assertEquals("Listening to Song Two", shareFromRow(1));

        TelephonyManager phone = (TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE);
        // Without a phone, the ringtone entry is left out and the other four keep their order.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"),
            entries(contextMenu(1)));
    }

    @Test
    public void sharedTextSkipsEmptyTagsAndAddsAShareableUri() {
        open();
        // The test edits the adapter's item in place; each share reads the current fields.
        AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2);
        item.album = "Al";
        item.year = "Y";
        // Tags are joined with ", " in the order artist, album, year, and empty ones are skipped:
        // here album "Al" and year "Y".
        assertEquals("Listening to Song Three (Al, Y)", shareFromRow(2));
        item.artist = "Ar";
        item.album = "";
        assertEquals("Listening to Song Three (Ar, Y)", shareFromRow(2));
        item.album = "Al";
        item.source = AudioItem.Source.REMOTE;
        item.uri = "http://example.com/3.mp3";
        // Only as a REMOTE item is the uri appended after the tags.
        assertEquals("Listening to Song Three (Ar, Al, Y) http://example.com/3.mp3", shareFromRow(2));
        item.title = "";
        // With an empty title, the tags are dropped as well, and only the uri follows "Listening
        // to".
        assertEquals("Listening to http://example.com/3.mp3", shareFromRow(2));
    }

    @Test
    public void stopReleasesTheServiceBindingsAfterTheServicesDisconnected() {
        open();
        // Both connections are read by reflection from the screen's fields.
        ServiceConnection audio = ReflectionHelpers.getField(screen, "audioConnection");
        ServiceConnection cache = ReflectionHelpers.getField(screen, "cacheConnection");
        // Android's part when the services' process goes away
        audio.onServiceDisconnected(null);
        cache.onServiceDisconnected(null);
        // Although both services disconnected earlier, stop must still unbind both connections.
        controller.pause().stop();
        assertTrue(shadowOf(screen.getApplication()).getUnboundServiceConnections().containsAll(Arrays.asList(audio, cache)));
    }

    @Test
    public void playingTrackTitleSurvivesRecreation() throws Exception {
        // Maps a file descriptor source to "asset@" plus its offset, so the media info registered
        // below matches what the player is given for song2.wav.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("song2.wav")) {
            // 10000 ms long, with a 100 ms preparation delay that the 500 ms idle below covers.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
                new ShadowMediaPlayer.MediaInfo(10000, 100));
        }
        open();
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.run();
        assertEquals("Song Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // After recreation, the new instance must show the same playing title without another
        // click.
        controller.recreate();
        Host.run();
        screen = controller.get();
        assertEquals("Song Two", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
