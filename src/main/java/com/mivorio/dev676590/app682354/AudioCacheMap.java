/*
 * Keeps one mutable record per uri (state, download flag, progress and file path), created on
 * first write, while reads of an unknown uri fall back without adding one. State changes go to a
 * single listener, called inside the lock. The parcel and the saved file share one binary layout:
 * write emits a count and then the records, and read consumes them in exactly that order, so the
 * two must change together. createPath picks a file name not yet on disk under the cache's audio
 * folder.
 */
package com.mivorio.dev676590.app682354;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache's entries by uri. It crosses to AudioCacheSaver and back from AudioCacheLoader as a
 * parcel, and is stored in their file in the same form (see write and read). The screens' cache
 * tasks call it from a worker thread, so every method holds the map's lock.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    /**
     * One shared instance that starts with no entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by uri; an entry exists only after a setter has written to that uri.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Holds at most one listener; a new one replaces the old, and null turns notification off.
     */
    private CacheListener listener;

    /**
     * Returns the uri's record, adding a new one first if absent; it is called only from
     * synchronized setters, so the lock is already held.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown uri is not added to the map, so contains stays false after a read.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getDirectory() {
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized void setProgress(String uri, int progress, CacheItem.CacheState state) {
        // Both steps run under the one lock, so the listener in setState already sees the new
        // progress.
        setProgress(uri, progress);
        setState(uri, state);
    }

    @Override
    public synchronized void setState(String uri, CacheItem.CacheState state) {
        entry(uri).state = state;
        // Fired while the lock is held, even when the state did not change.
        if (listener != null) {
            listener.onStateChanged(uri, state);
        }
    }

    @Override
    public synchronized void setFilePath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public synchronized void setAvailable(String uri, boolean isAvailable) {
        entry(uri).downloaded = isAvailable;
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    @Override
    public synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getTempPath(String uri) {
        String path = getPath(uri);
        // Example: a path of /c/a.mp3 gives /c/a.mp3.tmp, and an empty path gives an empty temp
        // path.
        return path.length() > 0 ? path + ".tmp" : "";
    }

    /** The file name of the uri after a tag of the uri; a number keeps it clear of older copies. */
    @Override
    public String createPath(String uri) {
        // The hex hash of the uri keeps two uris with the same guessed file name apart.
        String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        File file = new File(getDirectory(), name);
        // If the name is taken, it tries 1-name, 2-name and so on until one is free; only the disk
        // is checked, not the paths of other entries.
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), i + "-" + name);
        }
        return file.getPath();
    }

    synchronized void write(DataOutput out) throws IOException {
        // Layout: the entry count, then for each entry its uri, state name, downloaded flag,
        // progress and path; writeUTF cannot write null, so keys and paths must not be null.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.path);
        }
    }

    static AudioCacheMap read(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less yields an empty map.
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for a state name the enum does not have.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.path = in.readUTF();
            map.items.put(uri, item);
        }
        return map;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // The byte stream cannot fail, but writeUTF rejects strings over 65535 encoded bytes;
            // writeToParcel cannot throw IOException, so that case is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Written as one length-prefixed byte array, which createFromParcel reads back with
        // createByteArray.
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                // A truncated array ends in EOFException, rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
