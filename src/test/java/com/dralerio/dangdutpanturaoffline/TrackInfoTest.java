/*
 * Drives the track-info flow through the screen. Each test opens the screen, hands it a playlist
 * and long-presses a row to pick "Track info", then waits for the progress dialog to give way to
 * the info dialog and reads its sections. Local HttpServer instances answer the stream requests
 * and log each request in asked, so tests can check which server was contacted and how. Metadata
 * for bundled tracks comes from Robolectric's metadata shadow, keyed by the string the data-source
 * transform returns.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Track info from a row's context menu, and the track-info dialog across recreation. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Seven comma-separated fields: current listeners, online flag, peak, max, unique, bitrate,
     * then the song. Here that gives "Listeners: 3 (2 unique)" and "Bitrate: 128 kbps".
     */
    private static final String PAGE = "<html><body>3,1,10,100,2,128,Artist - Song</body></html>";
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Synchronized because the server's handler thread adds entries while the test thread reads
     * them.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
    private ActivityController<Audio587221> controller;
    private Audio587221 screen;

    @After
    public void tearDown() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        // Clears the file-descriptor transform set by a test so it does not carry into the next
        // one.
        DataSource.reset();
    }

    /** A server on 127.0.0.1 answering every request with the code and body (after hold opens). */
    private String serve(int code, String body, CountDownLatch hold) throws Exception {
        // Port 0 takes any free port; the real port is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            asked.add(x.getRequestMethod() + " " + x.getRequestURI().getPath());
            try {
                // A latch at zero answers at once; cancelWhileRunning uses a count of 1 to keep
                // the request pending until it counts down.
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            byte[] bytes = body.getBytes("UTF-8");
            // The remote track's bitrate is read from this header, giving "Bitrate: 64 kbps".
            x.getResponseHeaders().add("icy-br", "64");
            boolean head = "HEAD".equals(x.getRequestMethod());
            // For HEAD, a length of -1 tells HttpServer to send no body.
            x.sendResponseHeaders(code, head ? -1 : bytes.length);
            if (!head) {
                x.getResponseBody().write(bytes);
            }
            x.close();
        });
        server.start();
        servers.add(server);
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Opens the screen and hands it a playlist of these tracks, as the playlist manager does. */
    private void open(String[] uris, String[] types) {
        controller = Host.open();
        screen = controller.get();
        // Titles and descriptions follow the index, for example "Track 2" and "About track 2", and
        // the assertions rely on that.
        String[] titles = new String[uris.length], descriptions = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            descriptions[i] = "About track " + i;
        }
        Audio587221_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("test", "Test")
            .expand(uris, titles, descriptions, types).build());
        // Sends the broadcast the playlist manager sends once a list is loaded, and Host.run lets
        // the screen handle it before any row is pressed.
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
            "com.dralerio.dangdutpanturaoffline.Audio587221.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        Host.run();
    }

    /** Long-presses the row and picks "Track info". */
    private void trackInfo(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView has bound no view holders, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Picks the item by its displayed title, taken from the string resource.
            if (item.getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info))) {
                screen.onContextItemSelected(item);
            }
        }
    }

    private static Dialog shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that was created but is closed counts as none.
        return ((d != null) && d.isShowing()) ? d : null;
    }

    /** Waits for the track-info dialog and lets its frames be drawn (laid out). */
    private static Dialog info() {
        // The progress dialog has no title_text, so this waits until the info dialog has replaced
        // it.
        Host.waitFor(() -> (shown() != null) && (shown().findViewById(R.id.title_text) != null));
        // Runs main-looper work queued for the next 100 ms, such as layout and scroll restoring.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shown();
    }

    /** A section's text, or null when the section is hidden. */
    private static String text(Dialog d, int id) {
        View v = d.findViewById(id);
        return (v.getVisibility() == View.VISIBLE) ? ((TextView) v).getText().toString() : null;
    }

    /**
     * Presses OK. Android prepares a managed dialog on every showDialog, Robolectric only when it
     * creates it: dropping the closed dialog lets the next show prepare it, as on Android.
     */
    private void ok(Dialog d) {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.run lets the click's effects finish before the dialog is removed; id 2 is the
        // track-info dialog's id.
        Host.run();
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoOfLiveRemoteAndBundledTracks() throws Exception {
        CountDownLatch open = new CountDownLatch(0);
        String live = serve(200, PAGE, open) + "/;stream.mp3", remote = serve(200, "", open) + "/song.mp3";
        // Maps every file-descriptor source to "bundled", so the asset track reads the metadata
        // added below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // 705600 bps is shown as 705 kbps, since the fraction is dropped.
        ShadowMediaMetadataRetriever.addMetadata("bundled", MediaMetadataRetriever.METADATA_KEY_BITRATE, "705600");
        open(new String[] {live, remote, "song1.wav"}, new String[] {"live", "remote", "asset"});

        trackInfo(0);
        // A progress dialog shows while the info is fetched.
        assertTrue(shown() instanceof ProgressDialog);
        Dialog d = info();
        // The song from the status page is appended after a blank line.
        assertEquals("Track 0\n\nArtist - Song", text(d, R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
            text(d, R.id.shoutcast_text));
        assertEquals("About track 0", text(d, R.id.description_text));
        assertNull(text(d, R.id.artist_text));
        assertNull(text(d, R.id.album_text));
        assertNull(text(d, R.id.year_text));
        // The live track is queried at /7.html, not at its stream path.
        assertEquals("GET /7.html", asked.get(0));
        ok(d);

        trackInfo(1);
        d = info();
        // The remote track is checked with HEAD and no body is fetched.
        assertEquals("HEAD /song.mp3", asked.get(1));
        assertEquals("Track 1", text(d, R.id.title_text));
        assertTrue(text(d, R.id.shoutcast_text).startsWith("Online\n"));
        assertTrue(text(d, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        ok(d);

        trackInfo(2);
        d = info();
        assertEquals("Track 2\n\nSox - Low tone", text(d, R.id.title_text));
        assertTrue(text(d, R.id.shoutcast_text).endsWith("Bitrate: 705 kbps"));
    }

    @Test
    public void unreadableInfoShowsTheTrackAlone() throws Exception {
        CountDownLatch open = new CountDownLatch(0);
        // The second server answers 404, so its track's status page cannot be read.
        String live = serve(200, PAGE, open) + "/live", broken = serve(404, "", open) + "/live";
        open(new String[] {"missing.wav", live, broken}, new String[] {"asset", "live", "live"});
        // Marks the working server's URL as known-bad before any info is asked for.
        screen.lastBadHtml = live;
        for (int i = 0; i < 3; i++) {
            trackInfo(i);
            Dialog d = info();
            assertEquals("Track " + i, text(d, R.id.title_text));
            assertEquals("About track " + i, text(d, R.id.description_text));
            assertNull(text(d, R.id.shoutcast_text));
            ok(d);
        }
        assertEquals(1, asked.size()); // only the broken server was asked; not the one in lastBadHtml
        trackInfo(2);
        ok(info());
        assertEquals(1, asked.size()); // nor the broken one again
    }

    @Test
    public void cancelWhileRunning() throws Exception {
        // A count of 1 keeps the reply pending so the task is still running when the dialog is
        // cancelled.
        CountDownLatch hold = new CountDownLatch(1);
        open(new String[] {serve(200, PAGE, hold) + "/live"}, new String[] {"live"});
        trackInfo(0);
        // The request has reached the server, so the task is in flight.
        Host.waitFor(() -> !asked.isEmpty());
        Dialog progress = shown();
        // Kept because the screen clears trackInfoTask once the task is cancelled or done.
        TrackInfoTask<?> task = screen.trackInfoTask;
        progress.cancel();
        Host.run();
        assertFalse(progress.isShowing());
        // Lets the server answer after the cancel; the late result must not show a dialog.
        hold.countDown();
        Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shown());
        assertNull(screen.trackInfoTask);
    }

    @Test
    public void dialogAndScrollSurviveRecreation() throws Exception {
        StringBuilder description = new StringBuilder();
        // 200 lines make the description taller than the scroll view, so a 300-pixel scroll can
        // hold.
        for (int i = 0; i < 200; i++) {
            description.append("line ").append(i).append('\n');
        }
        open(new String[] {"missing.wav"}, new String[] {"asset"});
        // Set after loading, directly on the playlist item the dialog reads.
        Audio587221_PlaylistManager.getCurrentPlaylist().itemAt(0).description = description.toString();
        trackInfo(0);
        Dialog before = info();
        ((ScrollView) before.findViewById(R.id.scrollview)).scrollTo(0, 300);
        // recreate builds a new activity instance, so screen must be reassigned.
        screen = controller.recreate().get();
        Host.run();
        // The screen remembers through recreation that track info was showing.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2); // Android shows its managed dialogs again; Robolectric keeps none
        Dialog d = info();
        assertNotSame(before, d);
        assertEquals("Track 0", text(d, R.id.title_text));
        assertEquals(description.toString(), text(d, R.id.description_text));
        // The scroll position of 300 is carried into the new dialog.
        assertEquals(300, ((ScrollView) d.findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void statusPageParsing() {
        // Entities are decoded, and commas after the sixth field stay in the message.
        DownloadResult r = StreamInfoTask.parse("<html><body>7,0,9,50,5,64,A &amp; B, live</body></html>");
        assertEquals(7, r.currentListeners);
        // An online flag of 0 is parsed as is.
        assertEquals(0, r.online);
        assertEquals(9, r.peakListeners);
        assertEquals(50, r.maxListeners);
        assertEquals(5, r.uniqueListeners);
        assertEquals(64, r.bitrate);
        assertEquals("A & B, live", r.getMessage());
        // Fewer than seven fields, a non-numeric field or an empty page each give null.
        assertNull(StreamInfoTask.parse("<html><body>7,1,9,50,5</body></html>"));
        assertNull(StreamInfoTask.parse("<html><body>7,1,nine,50,5,64,Song</body></html>"));
        assertNull(StreamInfoTask.parse(""));
    }
}
