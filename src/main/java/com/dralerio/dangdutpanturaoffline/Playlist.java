package com.dralerio.dangdutpanturaoffline;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A list of {@link AudioItem}s with a current track. Indexes are list positions (as shown); in
 * SHUFFLE mode {@link #advance} and {@link #previous} follow a shuffled play order instead.
 * Built by {@link PlaylistExpander}, stored and read back by {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: the tracks are made from the resource arrays. */
    public enum ExpandMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track; TRACK_ENDED: the current track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Every playlist made, so {@link #normalize()} can reach them (weak: they still get collected). */
    private static final Map<Playlist, Boolean> ALL = new WeakHashMap<Playlist, Boolean>();

    public final String id;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    public String author;
    public String language;
    /** Asset folder the asset tracks' URIs are relative to; null or "" for the assets' root. */
    public String folder;

    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int current;
    /** The play order in SHUFFLE mode (list indexes), made when first needed. */
    private int[] order;

    private Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        this.current = items.isEmpty() ? -1 : 0;
        synchronized (ALL) {
            ALL.put(this, Boolean.TRUE);
        }
    }

    /**
     * Brings every playlist into its normal form before playlists are compared: a current index
     * that no longer names a track becomes -1, and a play order that no longer fits is dropped.
     */
    public static void normalize() {
        List<Playlist> all;
        synchronized (ALL) {
            all = new ArrayList<Playlist>(ALL.keySet());
        }
        for (Playlist p : all) {
            synchronized (p) {
                if (!p.isValidIndex(p.current)) p.current = -1;
                if ((p.order != null) && (p.order.length != p.items.size())) p.order = null;
            }
        }
    }

    /** Whether the arrays hold a bundled track: an "asset" type entry with a file name. */
    public static boolean hasBundledTracks(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; (i < types.length) && (i < files.length); i++) {
            if ((AudioItem.Source.fromType(types[i]) == AudioItem.Source.ASSET) && (files[i].length() > 0)) {
                return true;
            }
        }
        return false;
    }

    // identity

    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same tracks in the same list order. */
    public boolean matchesTracks(Playlist other) {
        if ((other == null) || (other.size() != size())) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same playlist with the same tracks and the same current index. */
    public boolean matches(Playlist other) {
        return (other == this) ||
                (isSamePlaylist(other) && matchesTracks(other) && (currentIndex() == other.currentIndex()));
    }

    // the list

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at index, or null when there is none. */
    public AudioItem itemAt(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** The index of the first track that {@link AudioItem#matches} item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if ((uri != null) && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    // the current track

    /** The current track's index: 0 for a new non-empty list, -1 when there is none. */
    public synchronized int currentIndex() {
        return current;
    }

    public synchronized void setCurrentIndex(int index) {
        current = index;
    }

    public synchronized AudioItem currentItem() {
        return itemAt(current);
    }

    public synchronized boolean isCurrentTrack(int index) {
        return (index == current) && isValidIndex(index);
    }

    /**
     * Moves to the next track and returns its index, or returns -1 (the current index unchanged)
     * when play ends. The next track is the next one in the list, or in the play order while
     * {@link #shuffleMode} is SHUFFLE; with no current track it is the first.
     * MANUAL (the user's Next) always moves, from the last track to the first. TRACK_ENDED follows
     * {@link #repeatMode}: OFF ends after the last track (-1), ONE_TRACK stays on the current
     * track, ALL_TRACKS goes from the last to the first.
     */
    public synchronized int advance(AdvanceReason reason) {
        if (items.isEmpty()) return -1;
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(current)) {
            return current;
        }
        int[] o = playOrder();
        int pos = position(o, current) + 1;
        if (pos >= items.size()) {
            if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.OFF)) return -1;
            pos = 0;
        }
        current = (o == null) ? pos : o[pos];
        return current;
    }

    /**
     * Moves to the track before the current one (in the play order while shuffling), from the
     * first to the last, in every repeat mode (like MANUAL {@link #advance}); returns its index,
     * or -1 for an empty list.
     */
    public synchronized int previous() {
        if (items.isEmpty()) return -1;
        int[] o = playOrder();
        int pos = position(o, current) - 1;
        if (pos < 0) pos = items.size() - 1;
        current = (o == null) ? pos : o[pos];
        return current;
    }

    /** Makes a new random play order holding every track once, the current track first. */
    public synchronized void shuffle() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != current) list.add(i);
        }
        Collections.shuffle(list);
        if (isValidIndex(current)) list.add(0, current);
        order = new int[list.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = list.get(i);
        }
    }

    /** The shuffled play order, or null when the list order is played. */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) return null;
        if ((order == null) || (order.length != items.size())) shuffle();
        return order;
    }

    /** Where index stands in the play order, -1 for no track. */
    private int position(int[] o, int index) {
        if (!isValidIndex(index)) return -1;
        if (o == null) return index;
        for (int i = 0; i < o.length; i++) {
            if (o[i] == index) return i;
        }
        return -1;
    }

    /**
     * Makes a playlist: from the screen (new PlaylistExpander(activity), its fields,
     * {@link #withResources}) or from a manager (new PlaylistExpander(id, title), the copied
     * fields, {@link #expand}); {@link #build()} gives the Playlist.
     */
    public static class PlaylistExpander {
        /** The playlist's {@link Playlist#id}. */
        public String playlistId;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        public String author;
        public String language;
        public String cacheKey;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile boolean running;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /** Named after the context's class; an activity's title is the playlist's title. */
        public PlaylistExpander(Context context) {
            this(context.getClass().getName(),
                    (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Expands the four string arrays of these resource ids. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; the same entry of the other arrays gives its title, description
         * and type ("asset", "remote" or "live"). Stops early once cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Source.fromType(types[i])));
                }
            } finally {
                running = false;
                finished = true;
            }
            return this;
        }

        public Playlist build() {
            Playlist p = new Playlist(playlistId, new ArrayList<AudioItem>(items));
            p.title = title;
            p.description = description;
            p.subtitle = subtitle;
            p.artwork = artwork;
            p.author = author;
            p.language = language;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            return p;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Not yet started (nor cancelled). */
        public boolean isPending() {
            return !running && !finished && !cancelled;
        }
    }

    /**
     * Saves a playlist, with the time of saving, as JSON in the app's private files, and reads it
     * back: {@link #open} reads the file and its {@link #timestamp}, then {@link #read} gives the
     * Playlist. The managers cancel it by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {
        /** STOPPED: ended by an error before finishing. */
        public enum LoaderState { PENDING, RUNNING, FINISHED, STOPPED, CANCELLED }

        private static final String KEY_SAVED_AT = "savedAt";
        private static final String KEY_PLAYLIST = "playlist";

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the opened file was saved (System.currentTimeMillis()). */
        public long timestamp;

        private Playlist playlist;
        private JSONObject opened;

        public PlaylistLoader() {
        }

        /** A loader that saves playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isStopped() {
            return state == LoaderState.STOPPED;
        }

        /** Writes the playlist and the current time to filename in the app's private files. */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONObject file = new JSONObject();
                file.put(KEY_SAVED_AT, System.currentTimeMillis());
                file.put(KEY_PLAYLIST, toJson(playlist));
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(file.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.STOPPED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.STOPPED);
                throw e;
            }
        }

        /**
         * Reads filename and sets {@link #timestamp}; does nothing once cancelled.
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void open(Context context, String filename) throws IOException {
            if (isCancelled()) return;
            setState(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                opened = new JSONObject(bytes.toString("UTF-8"));
                timestamp = opened.getLong(KEY_SAVED_AT);
            } catch (JSONException e) {
                setState(LoaderState.STOPPED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.STOPPED);
                throw e;
            }
        }

        /** The playlist of the opened file; null once cancelled. */
        public Playlist read(Context context) throws IOException {
            if (isCancelled()) return null;
            if (opened == null) throw new IOException("no playlist file opened");
            try {
                playlist = fromJson(opened.getJSONObject(KEY_PLAYLIST));
                setState(LoaderState.FINISHED);
                return playlist;
            } catch (JSONException e) {
                setState(LoaderState.STOPPED);
                throw new IOException(e);
            }
        }

        /** A cancel set from another thread is kept. */
        private void setState(LoaderState s) {
            if (state != LoaderState.CANCELLED) state = s;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", p.id);
            o.put("title", p.title);
            o.put("description", p.description);
            o.put("subtitle", p.subtitle);
            o.put("artwork", p.artwork);
            o.put("author", p.author);
            o.put("language", p.language);
            o.put("folder", p.folder);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject t = new JSONObject();
                t.put("uri", item.uri);
                t.put("title", item.title);
                t.put("description", item.description);
                t.put("source", item.source.name());
                t.put("artist", item.artist);
                t.put("album", item.album);
                t.put("year", item.year);
                tracks.put(t);
            }
            o.put("tracks", tracks);
            return o;
        }

        private static Playlist fromJson(JSONObject o) throws JSONException {
            JSONArray tracks = o.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject t = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                        t.optString("description", null), AudioItem.Source.valueOf(t.getString("source")));
                item.artist = t.optString("artist", null);
                item.album = t.optString("album", null);
                item.year = t.optString("year", null);
                items.add(item);
            }
            Playlist p = new Playlist(o.optString("id", null), items);
            p.title = o.optString("title", null);
            p.description = o.optString("description", null);
            p.subtitle = o.optString("subtitle", null);
            p.artwork = o.optString("artwork", null);
            p.author = o.optString("author", null);
            p.language = o.optString("language", null);
            p.folder = o.optString("folder", null);
            return p;
        }
    }
}
