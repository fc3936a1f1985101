package com.mivorio.dev676590.app682354;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track and its shuffle and repeat modes. Playlists are
 * made by a {@link PlaylistExpander} and kept in a file of the app's files folder by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceReason {
        MANUAL,
        AUTOMATIC
    }

    public enum PlaylistCreateMode {
        AUTOMATIC
    }

    /** The key "AudioNNNNNN/playlist_..."; the part before the slash is the asset folder. */
    public String id;
    public String title;
    /** The asset folder that bundled tracks are named in. */
    public String folder;
    /** The class name of the screen that made the playlist. */
    public String className;
    public PlaylistCreateMode createMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** The player's state when the screen last saw this playlist. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String imageUrl;
    public String author;
    public String link;

    private final List<AudioItem> items;
    /** The play order when shuffled: order[n] is the index of the n-th track to play. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the screen's arrays name a bundled track: such a playlist is expanded and saved by
     * the screen's PlaylistManager, others are built on the spot.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Source.valueOf(types[i]) == AudioItem.Source.ASSET && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** A debugging hook run before a playlist is handed to the audio service; it logs nothing in this build. */
    static void logState() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return items.get(index).uri;
    }

    /** The current track's index, or -1 when there is none. */
    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same key), whatever its tracks and order. */
    boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order and the same current track. */
    boolean isEqualTo(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        return isSameAs(playlist) && hasSameOrder(playlist) && currentIndex == playlist.currentIndex;
    }

    /** The same tracks, played in the same order. */
    boolean hasSameOrder(Playlist other) {
        if (other == null || other.items.size() != items.size() || !Arrays.equals(order, other.order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new shuffled play order that starts at the current track. */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            Collections.swap(shuffled, 0, shuffled.indexOf(currentIndex));
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track of the play order. A track that ended is repeated under ONE_TRACK;
     * past the last track the list starts over, except that a track ending under OFF leaves no
     * current track. The user's next always moves on.
     */
    void advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex == -1) {
            currentIndex = trackAt(0);
        } else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
            int position = positionOf(currentIndex) + 1;
            if (position < items.size()) {
                currentIndex = trackAt(position);
            } else if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
            } else {
                currentIndex = trackAt(0);
            }
        }
    }

    /** Moves to the previous track of the play order, from the first to the last. */
    void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (currentIndex == -1) {
            currentIndex = trackAt(0);
        } else {
            currentIndex = trackAt((positionOf(currentIndex) + items.size() - 1) % items.size());
        }
    }

    private int trackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    /**
     * Builds a playlist from the four parallel track arrays of a screen: file (an asset name or an
     * address), title, description and type (an {@link AudioItem.Source} name). Expanding runs on
     * the PlaylistManager's worker and stops at the next track once cancelled.
     */
    public static class PlaylistExpander {
        public String id;
        public String title;
        public String className;
        public PlaylistCreateMode createMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String description;
        public String imageUrl;
        public String author;
        public String link;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                              int trackTypesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(trackTypesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], null, null, null,
                        AudioItem.Source.valueOf(trackTypes[i])));
            }
            finished = true;
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            int slash = id == null ? -1 : id.indexOf('/');
            playlist.folder = slash == -1 ? "" : id.substring(0, slash);
            playlist.className = className;
            playlist.createMode = createMode;
            playlist.shuffleMode = shuffleMode == null ? ShuffleMode.SEQUENTIAL : shuffleMode;
            playlist.repeatMode = repeatMode == null ? RepeatMode.OFF : repeatMode;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file of the app's files folder. The file
     * starts with the time it was saved, which load() reads for the caller's age check before
     * getPlaylist() makes the playlist.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            LOADING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop the loader. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded file was saved, in milliseconds since 1970. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a saved
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1 && state != LoaderState.CANCELLED; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            LoaderState end = LoaderState.DONE;
            try {
                json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                end = LoaderState.FAILED;
            }
            finish(end);
        }

        /** The playlist of the loaded file. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray list = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), item.optString("artist", null),
                            item.optString("album", null), item.optString("year", null),
                            AudioItem.Source.valueOf(item.getString("source"))));
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.getString("id");
                loaded.title = json.optString("title", null);
                loaded.folder = json.getString("folder");
                loaded.className = json.optString("className", null);
                loaded.createMode = json.has("createMode")
                        ? PlaylistCreateMode.valueOf(json.getString("createMode")) : null;
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playbackState = AudioService.PlaybackState.valueOf(json.optString("playbackState", "Stopped"));
                loaded.description = json.optString("description", null);
                loaded.imageUrl = json.optString("imageUrl", null);
                loaded.author = json.optString("author", null);
                loaded.link = json.optString("link", null);
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                loaded.currentIndex = json.getInt("currentIndex");
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("not a playlist file", e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.SAVING;
            JSONObject out = new JSONObject();
            try {
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                out.put("className", playlist.className);
                out.put("createMode", playlist.createMode == null ? null : playlist.createMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playbackState", playlist.playbackState.name());
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("author", playlist.author);
                out.put("link", playlist.link);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                out.put("items", items);
                JSONArray order = new JSONArray();
                for (int track : playlist.order) {
                    order.put(track);
                }
                out.put("order", order);
                out.put("currentIndex", playlist.currentIndex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                file.write(out.toString().getBytes(StandardCharsets.UTF_8));
            }
            finish(LoaderState.DONE);
        }

        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.LOADING || state == LoaderState.SAVING;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }
}
