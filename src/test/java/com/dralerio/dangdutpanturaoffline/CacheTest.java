/*
 * Tests the downloading and caching of remote tracks against a local HTTP server, through the
 * screen's context menu, AudioCacheService, FileDownloader and AudioCacheMap. setUp clears the
 * cache maps registered under the tests' file names, starts the server and records the name of
 * every FileDownloader broadcast in heard, so tests can assert their exact order. A path starting
 * /slow sends 3 MB but stalls after just over 2 MB until release is counted down, which keeps a
 * download in flight for the cancel tests. Downloads and server replies run in real time, so tests
 * poll with Host.waitFor instead of moving a virtual clock.
 */
package com.dralerio.dangdutpanturaoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.dralerio.dangdutpanturaoffline.CacheItem.CacheState;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The prefix of the cache service's and downloader's actions and extras; it is not the app's
     * package prefix used by the audio tests.
     */
    private static final String X = "com.example.dangdutpanturaoffline.";
    private static final int MB = 1 << 20;
    /**
     * The body of every response that is not slow; a finished download's file must have its
     * 16-byte length.
     */
    private static final byte[] SONG = "ID3 a short song".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    /**
     * held opens once the slow body has sent its first part, and release lets the rest follow;
     * each counts only once, so a test can hold one slow download.
     */
    private final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
    /**
     * Written on the server's thread and read by the test, hence volatile; it holds the Accept
     * header of the latest request.
     */
    private volatile String accept;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        Host.run(); // a new process: no receivers or cache maps left from an earlier test
        for (String name : new String[] {Audio587221.INDEX_FILENAME, "a.dat", "b.dat"}) {
            // Registers null under each cache file name the tests use, so no map from an earlier
            // test is found under them.
            AudioCacheService.registerCacheMap(name, null);
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                accept = ex.getRequestHeaders().getFirst("Accept");
                // .html paths answer as text/html, so a downloader told to refuse that MIME type
                // gets a page it must reject.
                boolean page = ex.getRequestURI().getPath().endsWith(".html");
                boolean slow = ex.getRequestURI().getPath().startsWith("/slow");
                ex.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
                // The declared length is the whole body, 3 MB when slow, so the client keeps
                // reading past the stall.
                ex.sendResponseHeaders(200, slow ? 3 * MB : SONG.length);
                OutputStream out = ex.getResponseBody();
                try {
                    // A slow body stops past the first 2 MB buffer until the test lets it go on
                    out.write(slow ? new byte[2 * MB + 1000] : SONG);
                    if (slow) {
                        // Flushed before held opens, so the client has the first part and can
                        // broadcast PROGRESS while the rest is held.
                        out.flush();
                        held.countDown();
                        // Waits at most 10 s; tearDown also counts release down, so a test that
                        // never lets go does not leave the handler blocked.
                        release.await(10, TimeUnit.SECONDS);
                        out.write(new byte[MB - 1000]);
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
                ex.close();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Each action is the downloader's broadcast prefix plus a name; the receiver strips the
        // prefix back off.
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after Host.run, because Host's first call in a test replaces the
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction().replace(X + "FileDownloader.broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any held slow body before the server stops, so its handler can finish.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void select(Audio587221 screen, int group, int position) {
        // Stands in for a context-menu choice: the group picks the action and the item id the
        // playlist row.
        screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU,
            new RoboMenu(screen).add(group, position, 0, "item"));
    }

    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(X + "extra." + extra, value);
    }

    /** A slow download handed to its own FileDownloader, returned once the server holds it. */
    private FileDownloader holdDownload(Intent download) throws InterruptedException {
        // A separate instance, not Host's, so the test can send a cancel itself while this
        // downloader still holds the first command.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        heard.clear();
        // The download is startId 1; a cancel sent after it gets a later id.
        downloader.onStartCommand(download, 0, 1);
        assertTrue(held.await(10, TimeUnit.SECONDS));
        // Polls until the downloader has broadcast PROGRESS for the first part.
        Host.waitFor(() -> heard.contains("PROGRESS"));
        return downloader;
    }

    /** Android destroys a downloader that stopped itself; then the held body goes on. */
    private void letGo(FileDownloader downloader) {
        // The cancel must already have made the downloader stop itself.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // The downloader is destroyed before the server may send the rest of the body.
        downloader.onDestroy();
        release.countDown();
    }

    @Test
    public void screenDownloadsPlaysCancelsDeletesAndSeeks() throws Exception {
        ActivityController<Audio587221> controller = Host.open();
        final Audio587221 screen = controller.get();
        final AudioCacheService cache = Host.service(AudioCacheService.class);
        final AudioService audio = Host.service(AudioService.class);
        final String song = url("song.mp3"), other = url("other.mp3"), slow = url("slow.mp3");
        // Three remote rows, 0 song, 1 other and 2 slow, all served by the local server.
        Playlist list = new Playlist.PlaylistExpander("remote", "Remote").expand(
            new String[] {song, other, slow}, new String[] {"Song", "Other", "Slow"},
            new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"}).build();
        // Replaces the screen's own playlist field so its menu acts on these rows; the service is
        // given the same list.
        ReflectionHelpers.setField(screen, "playlist", list);
        audio.setPlaylist(list);
        String songPath = new File(cache.getCacheDirectory(), "song.mp3").getPath();
        // The cached file's path is registered as a 1 s track, so playing it from the cache can
        // prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songPath), new ShadowMediaPlayer.MediaInfo(1000, 0));

        select(screen, 11, 0); // download and play
        // Download and play of row 0 ends with the service holding the song as its current item.
        Host.waitFor(() -> (audio.getCurrentItem() != null) && song.equals(audio.getCurrentItem().uri));
        // It plays the downloaded file rather than streaming, and the item's path is in the cache
        // directory, holding the whole body.
        assertFalse(audio.isStreaming());
        assertEquals(songPath, cache.getItem(song).filePath);
        assertEquals(SONG.length, new File(songPath).length());

        select(screen, 12, 1); // download
        Host.run();
        CacheItem item = cache.getItem(other);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);

        select(screen, 19, 1); // delete the downloaded file
        Host.waitFor(() -> !cache.isItemCached(other));
        assertFalse(new File(item.filePath).exists());

        // A stored value of 7000 must be reset to 0 by seek to start.
        cache.setItemValue(song, 7000);
        select(screen, 18, 0); // seek to start
        assertEquals(0, cache.getItem(song).value);

        select(screen, 12, 2);
        // The slow row's download intent is taken from the app's record and handed to the separate
        // downloader.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = holdDownload(download);
        select(screen, 13, 2); // cancel
        // The cancel that the screen started goes to the same downloader as startId 2.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        letGo(downloader);
        final File part = new File(cache.getItem(slow).filePath);
        // Waits for four broadcasts and for the partial file to be removed; CANCELLED comes twice,
        // as the order below asserts.
        Host.waitFor(() -> (heard.size() == 4) && !part.exists());
        assertEquals("[DOWNLOADING, PROGRESS, CANCELLED, CANCELLED]", heard.toString());
        assertEquals(CacheState.CANCELLED, cache.getItem(slow).state);

        // Back on screen, CacheSyncTask clears the flag of a downloaded file that is gone
        assertTrue(new File(songPath).delete());
        // Pausing, stopping and starting the activity runs its start path again.
        controller.pause().stop().start();
        Host.waitFor(() -> !cache.isItemCached(song));
    }

    @Test
    public void downloadAndPlayOnACachedRowPlaysIt() throws Exception {
        Audio587221 screen = Host.open().get();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        AudioService audio = Host.service(AudioService.class);
        String song = url("song.mp3");
        Playlist list = new Playlist.PlaylistExpander("remote", "Remote").expand(
            new String[] {song}, new String[] {"Song"}, new String[] {""}, new String[] {"remote"}).build();
        ReflectionHelpers.setField(screen, "playlist", list);
        audio.setPlaylist(list);
        String songPath = new File(cache.getCacheDirectory(), "song.mp3").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(songPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        select(screen, 12, 0); // download
        Host.run();
        // A plain download caches the song without starting playback.
        assertTrue(cache.isItemCached(song) && (audio.getCurrentItem() == null));

        select(screen, 11, 0); // download and play: already in the cache
        // With the row already cached, download and play starts the song from the cache.
        Host.run();
        assertEquals(song, audio.getCurrentItem().uri);
        assertFalse(audio.isStreaming());
    }

    @Test
    public void downloadAfterAnAlreadyCachedRequestIsSavedToTheIndex() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.selectFile(Audio587221.INDEX_FILENAME);
        String song = url("song.mp3"), other = url("other.mp3");
        cache.queueDownload(song);
        Host.run();
        // queueDownload answers true for a URI that is already cached.
        assertTrue(cache.queueDownload(song)); // already in the cache
        Host.run();
        // The index file is deleted, so the next download must write it again; reading it back
        // must show both songs, the earlier cached one too.
        app.getFileStreamPath(Audio587221.INDEX_FILENAME).delete();
        cache.queueDownload(other);
        Host.run();
        // A new map of capacity 8, filled from the file, shows what was saved.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        AudioCacheLoader.read(app, Audio587221.INDEX_FILENAME, saved);
        assertTrue(saved.isItemCached(song) && saved.isItemCached(other));
    }

    @Test
    public void serviceIntentsAndIndexAfterRestart() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        cache.selectFile(Audio587221.INDEX_FILENAME);
        String song = url("song.mp3");
        // Started through the DOWNLOAD action with the URI in FROM_URI, as another component would
        // start it.
        app.startService(cacheIntent("DOWNLOAD", "FROM_URI", song));
        Host.run();
        final String path = cache.getItemPath(song);
        assertTrue(cache.isItemCached(song) && new File(path).exists());
        app.getFileStreamPath(Audio587221.INDEX_FILENAME).delete(); // saved once the download ended
        // SAVE_CACHE with an empty file name must still write the selected index file.
        app.startService(cacheIntent("SAVE_CACHE", "FILENAME", ""));
        Host.run();
        assertTrue(app.getFileStreamPath(Audio587221.INDEX_FILENAME).exists());

        // A new process: the service comes up again with no map in memory
        cache.onDestroy();
        // The registered map is cleared as well, so the new instance has to read it from the file.
        AudioCacheService.registerCacheMap(Audio587221.INDEX_FILENAME, null);
        final AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        // LOAD_CACHE names the file; the file is selected only after Host.run has let the load
        // finish.
        again.onStartCommand(cacheIntent("LOAD_CACHE", "FILENAME", Audio587221.INDEX_FILENAME), 0, 1);
        Host.run();
        again.selectFile(Audio587221.INDEX_FILENAME);
        assertTrue(again.isItemCached(song));
        assertEquals(path, again.getItemPath(song));

        // DELETE removes the entry and its file in the background, hence waitFor.
        again.onStartCommand(cacheIntent("DELETE", "FROM_URI", song), 0, 2);
        Host.waitFor(() -> !again.isItemCached(song) && !new File(path).exists());
    }

    @Test
    public void fileDownloaderDownloadsAndRefusesHtml() throws Exception {
        // Both requests save into the app's cache directory.
        File dir = app.getCacheDir();
        for (String name : new String[] {"song.mp3", "page.html"}) {
            app.startService(new Intent(app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url(name))
                .putExtra(X + "extra.TO_PATH", dir.getPath())
                .putExtra(X + "extra.ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html"))));
            Host.run();
        }
        // A cancel that matches no download changes nothing.
        app.startService(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
            .putExtra(X + "extra.FROM_URI", url("other.mp3")));
        Host.run();
        // song.mp3 completes; page.html starts, then ends in ERROR for its text/html type; the
        // cancel that matches no download adds no broadcast.
        assertEquals("[DOWNLOADING, PROGRESS, DOWNLOADED, DOWNLOADING, ERROR]", heard.toString());
        // The Accept header given as an extra reached the server.
        assertEquals("audio/*", accept);
        assertEquals(SONG.length, new File(dir, "song.mp3").length());
        assertFalse(new File(dir, "page.html").exists());
    }

    @Test
    public void cancelHonoursOnlyARequestAsNewAsTheDownload() throws Exception {
        File file = new File(app.getCacheDir(), "slow.mp3");
        // The download is stamped 1000.
        FileDownloader downloader = holdDownload(new Intent(app, FileDownloader.class)
            .putExtra(X + "extra.FROM_URI", url("slow.mp3"))
            .putExtra(X + "extra.TO_PATH", file.getPath())
            .putExtra(X + "extra.TIMESTAMP", 1000L));
        Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
            .putExtra(X + "extra.FROM_URI", url("slow.mp3"));
        // A cancel stamped 999 is older than the download, so it is ignored and the downloader
        // keeps running.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "extra.TIMESTAMP", 999L), 0, 2);
        assertFalse(shadowOf(downloader).isStoppedBySelf());
        // Stamped 1000, as new as the download, this cancel is honoured.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "extra.TIMESTAMP", 1000L), 0, 3);
        letGo(downloader);
        Host.waitFor(() -> (heard.size() == 4) && !file.exists());
        assertEquals("[DOWNLOADING, PROGRESS, CANCELLED, CANCELLED]", heard.toString());
    }

    @Test
    public void mapKeepsItsCapacityAndAbsorbsTheNewerEntries() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each deleted entry's name and its gone flag.
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteListener() {
            @Override
            public void onDelete(String fileName, String path, boolean gone) {
                deleted.add(fileName + " " + gone);
            }
        });
        File file = new File(app.getCacheDir(), "a.mp3");
        assertTrue(file.createNewFile());
        map.setItemPath("a", file.getPath());
        map.setItemFlag("a", true);
        // Adding b and then c to a map of capacity 2 evicts a, the oldest; its file is deleted and
        // the listener hears of it once.
        map.setItemState("b", CacheState.QUEUED);
        map.setItemState("c", CacheState.QUEUED);
        assertEquals(Arrays.asList("a true"), deleted);
        assertFalse(map.isItemKnown("a") || file.exists());

        // The loaded map takes in the session's entries, but keeps its own downloaded files
        AudioCacheMap loaded = new AudioCacheMap(8, null), session = new AudioCacheMap(8, null);
        loaded.setItemFlag("kept", true);
        loaded.setItemState("replaced", CacheState.QUEUED);
        session.setItemState("kept", CacheState.NONE);
        session.setItemState("replaced", CacheState.ERROR);
        session.setItemState("new", CacheState.QUEUED);
        // Session states replace the loaded ones and new names are added, but kept stays cached
        // because the loaded map holds it as downloaded, even though the session says NONE.
        loaded.absorb(session);
        assertTrue(loaded.isItemCached("kept") && loaded.isItemKnown("new"));
        assertEquals(CacheState.ERROR, loaded.getItemState("replaced"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // Host.run lets the selection of a.dat settle before the download is queued.
        cache.selectFile("a.dat");
        Host.run();
        String song = url("song.mp3");
        cache.queueDownload(song);
        // Switching files while the download runs: b.dat's map must not learn the song.
        cache.selectFile("b.dat"); // before the download ends
        Host.run();
        assertFalse(cache.isItemKnown(song));
        AudioCacheMap a = new AudioCacheMap(8, null);
        AudioCacheLoader.read(app, "a.dat", a);
        // Read back from a.dat, the song is cached and its file holds the whole body.
        assertTrue(a.isItemCached(song));
        assertEquals(SONG.length, new File(a.getItemPath(song)).length());
    }
}
