package com.dralerio.dangdutpanturaoffline;

import android.os.Environment;
import android.webkit.URLUtil;

import com.dralerio.dangdutpanturaoffline.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache index: a CacheItem per track URI, at most capacity of them. When a new entry
 * goes past the capacity, the least recently used one is dropped and its downloaded file deleted.
 * Methods are synchronized: the screen's CacheSyncTask and the loader threads use a map too.
 */
public class AudioCacheMap {

    /** Told of each file the map deletes; fileName is the entry's URI. */
    public interface DeleteListener {
        void onDelete(String fileName, String path, boolean deleted);
    }

    /** A map that keeps nothing (capacity 0). */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                if ((path.length() > 0) && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /** The app's cache folder on external storage (no permission needed for an app's own folder). */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.dralerio.dangdutpanturaoffline/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder for a download of fromUri, named after the URL; a suffix keeps it
     * clear of existing files and of other entries' paths.
     */
    public synchronized String allocatePath(String fromUri) {
        String name = URLUtil.guessFileName(fromUri, null, null);
        int dot = name.lastIndexOf('.');
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String ext = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isPathUsed(file.getPath(), fromUri); n++) {
            file = new File(getDirectory(), base + "-" + n + ext);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path, String exceptUri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(exceptUri) && entry.getValue().filePath.equals(path)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean isItemKnown(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** True when the entry's file is marked downloaded. */
    public synchronized boolean isItemCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) && item.downloaded;
    }

    /** A copy of the entry, or an empty item for an unknown URI. */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getItemState(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.state : CacheState.NONE;
    }

    public synchronized String getItemPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.filePath : "";
    }

    public synchronized String getItemExtra(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item.extra : "";
    }

    /** The setters create the entry when the URI is new. */
    public synchronized void setItemPath(String fromUri, String path) {
        item(fromUri).filePath = (path != null) ? path : "";
    }

    public synchronized void setItemFlag(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public synchronized void setItemValue(String fromUri, int value) {
        item(fromUri).value = value;
    }

    public void setItemValue(String fromUri, int value, CacheState state) {
        setItemValue(fromUri, value);
        setItemState(fromUri, state);
    }

    /** Sets the state and tells the status listener (outside the lock). */
    public void setItemState(String fromUri, CacheState state) {
        synchronized (this) {
            item(fromUri).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Takes in the other map's entries as the newer ones: each replaces this map's entry for the
     * same URI, unless only this map's entry has a downloaded file.
     */
    public void absorb(AudioCacheMap other) {
        if ((other == null) || (other == this)) {
            return;
        }
        List<Map.Entry<String, CacheItem>> theirs = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.add(new java.util.AbstractMap.SimpleEntry<String, CacheItem>(
                    entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs) {
                CacheItem mine = items.get(entry.getKey());
                if ((mine == null) || !mine.downloaded || entry.getValue().downloaded) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Writes the entries, least recently used first. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.filePath);
            out.writeInt(item.value);
            out.writeUTF(item.extra);
        }
    }

    /** Reads entries written by writeTo; entries this map already has are kept. */
    synchronized void readFrom(DataInputStream in) throws IOException {
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.filePath = in.readUTF();
            item.value = in.readInt();
            item.extra = in.readUTF();
            if (!items.containsKey(key)) {
                items.put(key, item);
            }
        }
    }
}
