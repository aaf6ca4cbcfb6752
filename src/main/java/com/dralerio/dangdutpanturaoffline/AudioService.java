/*
 * Plays a Playlist's tracks through one MediaPlayer at a time, taking each from the APK's assets,
 * from a file recorded as downloaded in the cache index, or straight from its URL. Commands arrive
 * in onStartCommand on the main thread; a PLAY for a playlist the service doesn't hold is parked
 * in pendingPlaylistId and pendingIndex until a playlist manager's callback reaches handOver,
 * which posts to the main-thread handler to adopt that playlist and play. play() builds a new
 * player and calls prepareAsync, and onPrepared starts it. After construction, setState is the one
 * place that changes state; it mirrors the state into the playlist, broadcasts it, and runs the
 * one-second position ticker while Playing.
 */
package com.dralerio.dangdutpanturaoffline;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a Playlist with a MediaPlayer. Clients bind for the LocalBinder and send the
 * PLAY, PAUSE, STOP, PREV and NEXT actions with startService; the service reports through local
 * broadcasts (state, position, now-playing text, track change, error).
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    /**
     * The names of these values travel as EXTRA_STATE strings, so renaming one changes what
     * receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running instance, which the playlist managers' callbacks reach. */
    private static volatile AudioService running;

    /**
     * Reset to 0 by the screen each time it hands over or acts on the playlist; counts the tracks
     * the service moved on to by itself when a track ended.
     */
    public int trackIndex;

    /** True while the playlist is one a playlist manager handed in, not one a screen set. */
    private boolean fresh;

    /**
     * currentItem is kept beside the playlist so a PLAY can tell whether the paused player still
     * holds the requested track.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * prepared gates getDuration, getPosition and seekTo, since the player can only answer them
     * once prepared.
     */
    private MediaPlayer player;
    private boolean prepared, streaming;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept from the last PLAY that carried EXTRA_PLAYER_TYPE and echoed in every state broadcast.
     */
    private int playerType;

    /** A PLAY waiting for its playlist to be loaded: the playlist's id and the track index. */
    private String pendingPlaylistId;
    /**
     * -1 when no PLAY is waiting.
     */
    private int pendingIndex = -1;

    /**
     * The main looper, so work posted from the managers' worker threads touches the fields on the
     * same thread as onStartCommand and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while Playing; any other state ends the chain.
            if (state == PlaybackState.Playing) {
                broadcastPosition();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so the static hand-over callbacks can find this instance.
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance that set running is not wiped.
        if (running == this) running = null;
        // Drops queued hand-overs and position ticks along with the player.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Falls back to the current playerType when the intent lacks the extra.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A different or unheld playlist id defers the play; with no id, the request applies
            // to the playlist already held.
            if ((id != null) && ((playlist == null) || !id.equals(playlist.id))) {
                // Play once the playlist manager has loaded that playlist (onPlaylistLoaded).
                pendingPlaylistId = id;
                pendingIndex = index;
                // Without a load intent, the PLAY waits for a loaded or expanded callback with the
                // matching id; a cancelled intent is reported but leaves the request pending.
                PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        broadcastError(e.toString());
                    }
                }
            }
            else if ((state == PlaybackState.Paused) && (playlist != null) && (index == playlist.currentIndex())
                    && AudioItem.isSameTrack(playlist.itemAt(index), currentItem)) {
                // Resume happens only when paused on the same index and the same track. For
                // example, paused at index 2 and a PLAY for 2 continues from the paused position,
                // while a PLAY for 3 prepares a new player.
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                // play() ignores an index the playlist doesn't accept, such as -1 when the extra
                // is missing.
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE in any other state, Preparing included, is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action) && (playlist != null)) {
            playlist.previous();
            play(playlist.currentIndex());
        }
        else if (ACTION_NEXT.equals(action) && (playlist != null)) {
            // The index advance returns is not checked here; play() is handed whatever
            // currentIndex() now is.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.currentIndex());
        }
        // The system won't restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /** Called by the playlist managers (on their worker thread) with a playlist they loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by the playlist managers (on their worker thread) when they expanded a playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // Read once, so the posted task works on the instance seen now even if running changes.
        final AudioService service = running;
        if ((service == null) || (loaded == null)) return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a pending PLAY for the same playlist id takes a loaded playlist; other
                // deliveries are dropped.
                if ((service.pendingPlaylistId != null) && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingIndex;
                    // Cleared before play() so a second delivery of the same playlist can't replay
                    // it.
                    service.pendingPlaylistId = null;
                    service.pendingIndex = -1;
                    service.playlist = loaded;
                    service.fresh = true;
                    service.play(index);
                }
            }
        });
    }

    /** Starts preparing the playlist's track at index; it starts playing once prepared. */
    private void play(int index) {
        // On a rejected index the old player keeps running untouched.
        if ((playlist == null) || !playlist.isValidIndex(index)) return;
        // Set first so currentIndex() matches the prepared track, which the resume check in
        // onStartCommand relies on.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.itemAt(index);
        // Releasing first keeps a single MediaPlayer alive.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, item.title));
        try {
            String path;
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // A playlist folder prefixes asset paths, e.g. folder "music" and uri "a.mp3" open
                // "music/a.mp3".
                path = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The player no longer needs the descriptor once setDataSource has returned,
                    // so it is closed here.
                    fd.close();
                }
            }
            else if ((path = downloadedPath(item.uri)) != null) {
                // A remote track with a downloaded file plays from disk and does not count as
                // streaming.
                player.setDataSource(path);
            }
            else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            // Some exceptions have no message, so their toString is sent instead.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The file that AudioCacheService downloaded for uri, or null. */
    private static String downloadedPath(String uri) {
        // Uses the index map registered under Audio587221.INDEX_FILENAME; until it is registered,
        // every remote track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(Audio587221.INDEX_FILENAME);
        if ((cache == null) || !cache.isItemCached(uri)) return null;
        String path = cache.getItemPath(uri);
        // The entry must be marked downloaded and its file still on disk, otherwise the URL is
        // streamed.
        return ((path != null) && new File(path).isFile()) ? path : null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Starts only while still in Preparing.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Counts tracks reached by a track ending, before advancing.
        trackIndex++;
        // -1 from advance means no next track, so playback stops.
        if ((playlist != null) && (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) != -1)) {
            play(playlist.currentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        broadcastPosition();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Stops and reports the error after the Stopped state, so the screen keeps showing it. */
    private void fail(String message) {
        stop();
        broadcastError(message);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Ends the started service; bound clients still keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        // Stops the ticker so no position is read from a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Makes the position and duration getters return -1 until the next prepare.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist carries the state so holders of that playlist see it too.
        if (playlist != null) playlist.playbackState = newState;
        // Cancelling before rerunning keeps at most one chain of ticks.
        handler.removeCallbacks(positionUpdater);
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
        if (newState == PlaybackState.Playing) positionUpdater.run();
    }

    private void broadcastPosition() {
        // Sends -1 when no track is prepared.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Receivers must list CATEGORY_DEFAULT in their filters to match these intents.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //---------------------------------------------------------------------------
    // Bound API

    public Playlist getPlaylist() { return playlist; }

    /**
     * Replaces the playlist without touching the player, fresh or any pending PLAY.
     */
    public void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    public void setFresh(boolean fresh) { this.fresh = fresh; }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist these getters return defaults, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public PlaybackState getPlaybackState() { return state; }

    /** Up with no track playing or paused, so a new play interrupts nothing. */
    public boolean isStarted() { return state == PlaybackState.Stopped; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    /** Playing from a URL rather than from the APK or a downloaded file. */
    public boolean isStreaming() { return hasTrack() && streaming; }

    /**
     * True from play() until release, so it includes Preparing.
     */
    public boolean hasTrack() { return player != null; }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getTrackTitle() {
        // Falls back to the no_track string when nothing is loaded.
        return (hasTrack() && (currentItem != null)) ? currentItem.title : getString(R.string.no_track);
    }

    /** Milliseconds, or -1 with no prepared track. */
    public int getDuration() { return prepared ? player.getDuration() : -1; }

    /** Milliseconds, or -1 with no prepared track. */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    public void seekTo(int position) {
        // Seeks before preparation are dropped; a completed seek broadcasts the new position
        // through onSeekComplete.
        if (prepared) player.seekTo(position);
    }

    /**
     * The action strings are private, so clients get them here to build their startService
     * intents.
     */
    public String getPlayAction() { return ACTION_PLAY; }

    public String getPauseAction() { return ACTION_PAUSE; }

    public String getStopAction() { return ACTION_STOP; }

    public String getPrevAction() { return ACTION_PREV; }

    public String getNextAction() { return ACTION_NEXT; }

    //---------------------------------------------------------------------------
    // The actions and extras Audio587221 sends and listens for

    private static final String
        ACTION_PLAY  = "com.dralerio.dangdutpanturaoffline.audio.action.PLAY",
        ACTION_PAUSE = "com.dralerio.dangdutpanturaoffline.audio.action.PAUSE",
        ACTION_STOP  = "com.dralerio.dangdutpanturaoffline.audio.action.STOP",
        ACTION_PREV  = "com.dralerio.dangdutpanturaoffline.audio.action.PREV",
        ACTION_NEXT  = "com.dralerio.dangdutpanturaoffline.audio.action.NEXT",
        EXTRA_TRACK_INDEX          = "com.dralerio.dangdutpanturaoffline.extra.TRACK_INDEX",
        EXTRA_PLAYER_TYPE          = "com.dralerio.dangdutpanturaoffline.extra.PLAYER_TYPE",
        EXTRA_PLAYLIST_ID          = "com.dralerio.dangdutpanturaoffline.extra.PLAYLIST_ID",
        EXTRA_PLAYLIST_LOAD_INTENT = "com.dralerio.dangdutpanturaoffline.extra.PLAYLIST_LOAD_INTENT",
        EXTRA_STATE                = "com.dralerio.dangdutpanturaoffline.extra.STATE",
        EXTRA_SEEK_POSITION        = "com.dralerio.dangdutpanturaoffline.extra.SEEK_POSITION",
        EXTRA_NOW_PLAYING_TEXT     = "com.dralerio.dangdutpanturaoffline.extra.NOW_PLAYING_TEXT",
        EXTRA_ERROR_MESSAGE        = "com.dralerio.dangdutpanturaoffline.extra.ERROR_MESSAGE",
        BROADCAST_STATE_CHANGED            = "com.dralerio.dangdutpanturaoffline.broadcast.STATE_CHANGED",
        BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dralerio.dangdutpanturaoffline.broadcast.NOW_PLAYING_TEXT_CHANGED",
        BROADCAST_POSITION_CHANGED         = "com.dralerio.dangdutpanturaoffline.broadcast.POSITION_CHANGED",
        BROADCAST_TRACK_CHANGED            = "com.dralerio.dangdutpanturaoffline.broadcast.TRACK_CHANGED",
        BROADCAST_ERROR                    = "com.dralerio.dangdutpanturaoffline.broadcast.ERROR";
}
