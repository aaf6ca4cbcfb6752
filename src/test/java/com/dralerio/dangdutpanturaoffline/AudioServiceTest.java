/*
 * Drives the screen Audio587221 through Host and checks that AudioService's playback state and the
 * screen's controls agree. setUp registers the three tracks with the shadow decoder and then opens
 * the screen. Each test acts through row taps, button clicks or the seek bar's listener. Each
 * helper that acts ends with Host.run, so the intents the screen starts reach the service before
 * anything is checked. elapse moves the main looper's virtual clock so the decoder prepares, plays
 * and completes tracks. Tracks are told apart by their offsets in the APK, which the descriptor
 * transform turns into distinct data sources.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback from the screen, with the real AudioService bound and started through Host. The three
 * bundled tracks are 10 s long for ShadowMediaPlayer, which stands for the decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The screen opened in setUp; every view helper looks its views up here.
     */
    private Audio587221 screen;
    /**
     * Kept per track index so a test can schedule an error on a track's MediaInfo after setUp
     * registered it; index i is asset song(i+1).wav.
     */
    private final MediaInfo[] infos = new MediaInfo[3];

    @Before
    public void setUp() throws IOException {
        // An asset's descriptor is named by its offset in the APK, so each track is its own source.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(java.io.FileDescriptor fd, long offset) {
                // Must build the same string as track does, or a MediaInfo registered for a track
                // would not match the descriptor the player is given.
                return "asset@" + offset;
            }
        });
        for (int i = 0; i < 3; i++) {
            // A 10000 ms track that takes 100 ms to prepare, so elapse(200) after a tap is enough
            // to reach Playing.
            infos[i] = new MediaInfo(10000, 100);
            ShadowMediaPlayer.addMediaInfo(track(i), infos[i]);
        }
        // Opened only after every track has its media info, so whatever the screen or service
        // loads finds one.
        screen = Host.open().get();
    }

    private static DataSource track(int i) throws IOException {
        // try-with-resources closes the descriptor; only its start offset is kept, and under the
        // transform that offset names the track.
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("song" + (i + 1) + ".wav")) {
            return DataSource.toDataSource("asset@" + fd.getStartOffset());
        }
    }

    private void tapRow(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // getChildAt indexes the rows attached to the list, so this matches the adapter position
        // only while all three rows are laid out from the top.
        list.getChildAt(position).performClick();
        Host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    /** Lets the host's clock run: the decoder, the service's and the screen's timers. */
    private void elapse(long millis) {
        // idleFor runs every runnable due within the span of virtual time; Host.run then delivers
        // any intents they started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
    }

    @Test
    public void tapOnRowPlaysItAndTheControlsFollow() {
        tapRow(1);
        // The title is shown at once, while the service is still preparing, as the 100 ms
        // preparation has not elapsed yet.
        assertEquals("Song Two", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Preparing, service().getPlaybackState());

        elapse(200);
        assertPlaying("Song Two");
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's max is the duration in ms, 10000, which the total time shows as 0:10.
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));

        elapse(3000);
        assertEquals("0:03", text(R.id.time_current));
        // Progress follows the screen's timer rather than the exact clock, so it may be up to 150
        // ms off 3000.
        assertEquals(3000, seekBar.getProgress(), 150);
    }

    @Test
    public void pausePlayStopPrevNextAndSeek() {
        tapRow(1);
        elapse(2200);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        int pausedAt = service().getPosition();
        boolean blinked = false;
        // Four 250 ms steps span one second; the current time must be hidden at least once in that
        // span, while the position stays where it paused.
        for (int i = 0; i < 4; i++) {
            elapse(250);
            blinked |= !visible(R.id.time_current);
        }
        assertTrue("the time blinks while paused", blinked);
        assertEquals(pausedAt, service().getPosition());

        click(R.id.play);
        assertPlaying("Song Two");
        // At least, not equal, since playing may already have moved on when this is read.
        assertTrue("play resumes where it paused", service().getPosition() >= pausedAt);
        assertTrue(visible(R.id.time_current));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; the service should land
        // within 50 ms of 7000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        Host.run();
        assertEquals(7000, service().getPosition(), 50);
        assertEquals("0:07", text(R.id.time_current));

        click(R.id.next);
        elapse(200);
        assertPlaying("Song Three");
        assertEquals(2, service().getPlaylist().currentIndex());

        // Two prev clicks go from Song Three back to Song One.
        click(R.id.prev);
        click(R.id.prev);
        elapse(200);
        assertPlaying("Song One");

        // Stop is an options menu item, so it is clicked through the activity's shadow rather than
        // through a view.
        shadowOf(screen).clickMenuItem(R.id.stop);
        Host.run();
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(visible(R.id.play));
        assertFalse(visible(R.id.pause));
        // A stopped service reports position -1.
        assertEquals(-1, service().getPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // OFF: the next track follows, the last one ends the play.
        tapRow(1);
        // 10300 ms covers preparation plus the 10 s track; with repeat OFF, Song Two completes and
        // Song Three starts.
        elapse(10300);
        assertPlaying("Song Three");
        // Song Three is the last of three, so its end stops playback.
        elapse(10300);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertTrue(visible(R.id.play));

        // One click on the repeat indicator moves OFF to ONE_TRACK; the next moves it on to
        // ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        tapRow(2);
        // With ONE_TRACK, index 2 starts again after it completes.
        elapse(10300);
        assertPlaying("Song Three");
        assertEquals(2, service().getPlaylist().currentIndex());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // With ALL_TRACKS, the end of the last index wraps round to index 0.
        elapse(10000);
        assertPlaying("Song One");
        assertEquals(0, service().getPlaylist().currentIndex());
    }

    @Test
    public void unplayableTrackEndsInAnErrorShownAsTheTitle() throws IOException {
        // One the decoder refuses to open, and one that fails while playing.
        ShadowMediaPlayer.addException(track(2), new IOException("Unsupported format"));
        // Track 0 raises an error with what 1 and extra -1004 once its playback reaches 2000 ms.
        infos[0].scheduleErrorAtOffset(2000, 1, -1004);

        tapRow(2);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("Unsupported format", text(R.id.track_title));
        assertTrue(visible(R.id.play));

        tapRow(0);
        // After 1200 ms the track is prepared and playing, but still short of the scheduled error.
        elapse(1200);
        assertPlaying("Song One");
        // 2400 ms in all passes the 2000 ms offset plus the 100 ms preparation.
        elapse(1200);
        assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
        assertEquals("MediaPlayer error 1 (-1004)", text(R.id.track_title));
        // After the error the service holds no current track.
        assertFalse(service().hasTrack());
    }

    @Test
    public void playForAPlaylistTheServiceDoesNotHoldLoadsItThenPlays() {
        // As after the service was restarted: the "download and play" PLAY names the playlist and
        // carries the manager's load intent.
        AudioService service = service();
        // The id is read before the playlist is dropped, so the intent can still name it.
        String id = service.getPlaylist().id;
        service.setPlaylist(null);
        Context c = RuntimeEnvironment.getApplication();
        String extra = "com.dralerio.dangdutpanturaoffline.extra.";
        c.startService(new Intent(service.getPlayAction(), null, c, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2)
                .putExtra(extra + "PLAYLIST_ID", id)
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(c, 1,
                        Audio587221_PlaylistManager.createLoadIntent(c, "Audio587221_playlist.json"), 0)));
        Host.run();
        // The first Host.run delivers PLAY and whatever it starts; elapse then prepares the track.
        elapse(200);
        assertEquals(id, service.getPlaylist().id);
        assertPlaying("Song Three");
    }
}
