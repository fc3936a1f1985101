/*
 * Runs playlist work on a background handler thread: loading a stored playlist file, expanding the
 * in-memory playlist from string-array resources, and saving it, each chosen by the Intent action.
 * Results go out as broadcasts that carry a filename, a playlist id or a status name. Every status
 * change is also written to private SharedPreferences, so other components can query it through
 * the static read helpers. The loaded or expanded playlist is kept in a static field shared with
 * callers. A cancel request is handled in onStartCommand on the main thread: it sets flags that
 * the worker thread checks after a load and around an expansion, then stops the service.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio283910_PlaylistManager extends IntentService {
    /**
     * onHandleIntent matches these against Intent.getAction(). CANCEL is acted on in
     * onStartCommand before the intent is queued; its queued copy is ignored by onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.action.CANCEL";
    /**
     * Reply actions sent with CATEGORY_DEFAULT. ERROR always carries EXTRA_STATUS, and carries the
     * filename or playlist id only when those are non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager.broadcast.ERROR";
    /**
     * setStatus writes the "STATUS" key to this preferences file and readStatus reads it back, so
     * both must use this same name.
     */
    private static final String SHARED_PREFS_NAME =
            "com.mivorio.dev676590.app682354.Audio283910.PlaylistManager";
    /**
     * Holds a PlaylistStatus constant name, written with name().
     */
    public static final String EXTRA_STATUS =
            "com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource-id extras are read with getIntExtra and a default of 0, and are passed straight to
     * getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent, the maximum age defaults to 24 * 3600 * 1000 = 86,400,000 ms. A value of zero
     * or less turns off the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The currently loaded or expanded playlist
     */
    private static Playlist currentPlaylist;
    /**
     * Mirrors the value last passed to setStatus. It is volatile because onHandleIntent runs on
     * the worker thread, while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Reassigned by every loadPlaylist and savePlaylist call, so it holds the loader of the latest
     * load or save. The main thread sets its state to CANCELLED.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set during EXPAND so that a cancel arriving on the main thread can reach an expansion that
     * is still running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and never cleared. After that, any later LOAD or EXPAND handled
     * by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio283910_PlaylistManager() {
        super("Audio283910_PlaylistManager");
    }

    /**
     * Plain static access with no synchronization. The worker thread writes the field after a load
     * or an expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are null or the key is missing. Otherwise Enum.valueOf
     * converts the stored name, which throws IllegalArgumentException if the name matches no
     * constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences =
                contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus
                    .valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        // EXPANDING counts as loading here, and also as saving in isSaving, so during an expansion
        // both checks report busy.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so destroying the service does not
        // flag a save in progress. Pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
            && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent falls through with no status change and no broadcast.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                Playlist playlist = null;

                // A null or empty filename fails at once. When it is null, the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after the load returns, so CANCELLED_LOADING wins
                    // even when a playlist came back. The expander check also catches an expander
                    // cancelled earlier in this instance's life.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast that the playlist was loaded
                        if (playlist != null) {
                            final Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast is sent, so receivers calling
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;

                            reply.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(reply);
                        }
                    } else {
                        // Broadcast that the playlist wasn't loaded
                        final Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(reply);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist, so a successful LOAD or a setCurrentPlaylist
                // call must come first. Otherwise the result is ERROR_EXPANDING with no filename
                // or id extras.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Resources resources = getResources();
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename is rejected here. A null filename makes "".equals
                    // return false, so saveIt can still be true, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveIt =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expansion starts returns early, so no expander
                    // is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null && resources != null) {
                        // Stored in the field before expanding so onStartCommand and onDestroy can
                        // cancel it mid-run.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Metadata that the constructor does not take is copied over from the
                            // loaded playlist.
                            playlistExpander.description = playlist.description;
                            playlistExpander.imageUrl = playlist.imageUrl;
                            playlistExpander.author = playlist.author;
                            playlistExpander.link = playlist.link;
                            // build can finish even after a cancel. Whether its result is used is
                            // decided by the isCancelled check that follows.
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The expander is null only when resources was null. In that case expanded is
                    // also null, and the branch ends in ERROR_EXPANDING.
                    if (playlistExpander == null || !playlistExpander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // Broadcast that the playlist was expanded
                            if (expanded != null) {
                                final Intent reply = new Intent();
                                reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                reply.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces the loaded one before the
                                // optional save, so the save below writes this same instance.
                                currentPlaylist = expanded;

                                reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                sendBroadcast(reply);
                            }

                            // The save runs after the EXPANDED broadcast. The status then moves
                            // from EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
                            if (saveIt) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds. savePlaylist either sets SAVING again or
                // reports ERROR_SAVING for a null playlist or an empty filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Ignore
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches an earlier
        // intent that is still being handled on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // Stopping leads to onDestroy, which repeats the cancel checks on the loader and the
            // expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is
     * fresh; otherwise it returns null. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, and
     * leaves LOADING unchanged on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                // The time is taken before the load, so time spent loading does not count toward
                // the file's age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled file returns null and leaves the status as LOADING; an invalid one
                // sets ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - playlistFile.timestamp;

                    // A non-positive maximum age means the playlist never goes stale
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename is rejected with ERROR_SAVING.
     * Otherwise the playlist is wrapped in a loader and written out, and SAVED is broadcast with
     * the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left from a load. While the status is SAVING, onDestroy leaves
            // this loader alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast that the playlist was saved
                    final Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_SAVED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);

                    reply.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(reply);
                } catch (final IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The field is updated first and the value is then persisted. commit() writes synchronously,
     * so readStatus in other components sees the new status once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences =
                getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers call setStatus before this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);

        reply.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            reply.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(reply);
    }
}
