package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio300031_PlaylistManager extends IntentService {

    // Current playlist
    private static Playlist currentPlaylist = null;

    // Status of the playlist manager
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Used for loading, saving and expanding playlists
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;

    // Set when a cancel command is received
    private volatile boolean cancelled = false;

    // Get the currently loaded playlist
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Get the status of the playlist manager: may not reflect the current status
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // Stored values are enum constant names, so renaming a PlaylistStatus constant makes
            // valueOf throw for a value written under the old name.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Sets the current playlist
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    // Is the PlaylistManager expanding an existing playlist?
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    // Is the PlaylistManager loading or expanding a playlist?
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Is the PlaylistManager saving or expanding a playlist?
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio300031_PlaylistManager() {
        super("Audio300031_PlaylistManager");
    }

    // Load and return a playlist given a filename and maximum age in milliseconds
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Create a new PlaylistLoader object to load the playlist
        playlistFile = new Playlist.PlaylistLoader();
        if( playlistFile != null ) {
            try {
                // Get the current time
                long currentTime = System.currentTimeMillis();

                // Open the file and read all entries
                playlistFile.load(this, filename);
                // Check if the load was cancelled or stopped due to an error
                if( playlistFile.isCancelled() || playlistFile.isFailed() ) {
                    if( !playlistFile.isCancelled() ) setStatus(PlaylistStatus.ERROR_LOADING);
                    playlist = null;
                } else {
                    // Check the age of the playlist file on disk
                    long diffMilliSecs = currentTime - playlistFile.timestamp;
                    // A maxAgeMillisecs of zero or less turns off the age check. A timestamp in
                    // the future gives a negative difference and counts as stale. With the default
                    // of 86,400,000 ms, a file written 90,000,000 ms ago is STALE.
                    if (maxAgeMillisecs > 0 && (diffMilliSecs < 0 || diffMilliSecs > maxAgeMillisecs)) {
                        // Nope, it is too old: return null
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Yes, the file is okay
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch( FileNotFoundException fex ) {
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch( IOException ex ) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    // Save the specified playlist to the given file
    private void savePlaylist(Playlist playlist, String filename) {

        // Reports ERROR_SAVING with the given filename, which may be null or empty.
        if( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Create a new PlaylistLoader object to save the playlist
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if( playlistFile == null ) {
            return;
        }

        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Build a PLAYLIST_SAVED intent
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);

            sendBroadcast(intent);
            return;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Set the current status to the specified status
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // The status is persisted so the static getters can read it with only a ContextWrapper.
        // commit() writes synchronously, so a receiver of a broadcast sent after this call sees
        // the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    // Send an error broadcast
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    // Service lifecycle methods
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stop any existing loading or expanding
        if( status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if( playlistExpander != null && ( playlistExpander.isPending() || playlistExpander.isRunning() ) ) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Check if intent is valid
        if( intent == null ) {
            return;
        }
        final String action = intent.getAction();
        if("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.action.LOAD".equals(action)) {
            // Set before the filename is checked so that isLoadingOrExpanding reports true for the
            // whole command.
            setStatus(PlaylistStatus.LOADING);

            // Load a playlist file and broadcast status when done
            final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
            // 24*60*60*1000 = 86,400,000 ms, one day; this fits in an int before widening to long.
            final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);

            // Do the work only if a valid filename was supplied
            if (filename != null && !"".equals(filename)) {
                // Load a playlist file
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // Did we cancel while loading?
                if( cancelled || (playlistFile != null && playlistFile.isCancelled() ) || (playlistExpander != null && playlistExpander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if( playlist == null ) {
                        // Send a PLAYLIST_NOT_LOADED intent
                        intent = new Intent();
                        intent.setAction("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING when loadPlaylist set one;
                        // otherwise it carries the status as it stood.
                        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
                        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(intent);
                    } else {
                        if (playlist != null) {
                            // Send a PLAYLIST_LOADED intent
                            intent = new Intent();
                            intent.setAction("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist and put the filename in the intent
                            Audio300031_PlaylistManager.currentPlaylist = playlist;
                            intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(intent);
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            final Playlist currPl = getCurrentPlaylist();
            if (currPl != null) {
                // Get the references to the metadata arrays
                String expandingPlaylistId = currPl.id;
                // Each ID must name a string array resource. The default of 0 makes getStringArray
                // throw.
                final int filesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
                // A missing filename (null) still passes the empty-string test. savePlaylist then
                // rejects it with ERROR_SAVING and an error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Expand an existing playlist
                // Did we cancel before starting the expansion process?
                if( cancelled ) {
                    // Yes, cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currPl.id);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // Create a PlaylistExpander object
                        playlistExpander = new Playlist.PlaylistExpander(currPl.id, currPl.title);

                        if (playlistExpander != null) {
                            // Get string arrays for files, titles, descriptions and types
                            final String[] newBundledFilenames = res.getStringArray(filesResId);
                            final String[] newBundledTitles = res.getStringArray(titlesResId);
                            final String[] newBundledDescriptions = res.getStringArray(descriptionsResId);
                            final String[] newBundledTypes = res.getStringArray(trackTypesResId);

                            // Expand the current playlist
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // The expander starts with only the id and title, so the remaining
                            // metadata is copied from the current playlist before build().
                            expander.description = currPl.description;
                            expander.imageUrl = currPl.imageUrl;
                            expander.author = currPl.author;
                            expander.link = currPl.link;
                            playlist = expander.expand(newBundledFilenames, newBundledTitles, newBundledDescriptions, newBundledTypes).build();
                        }
                    }
                }

                // Did we cancel while expanding?
                if( playlistExpander != null && playlistExpander.isCancelled() ) {
                    // Yes, cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandingPlaylistId);
                } else if( !cancelled ) {
                    if( playlist == null ) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandingPlaylistId);
                    } else {
                        // The EXPANDED broadcast goes out before any save, so listeners get the
                        // new playlist even if saving fails. savePlaylist then overwrites the
                        // status with SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Send a PLAYLIST_EXPANDED intent
                            intent = new Intent();
                            intent.setAction("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist and put the playlist ID in the intent
                            Audio300031_PlaylistManager.currentPlaylist = playlist;
                            intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            sendBroadcast(intent);
                        }

                        // Save the playlist just expanded if so requested
                        if( saveAfterExpanding ) {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
        } else if("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.action.CANCEL".equals(action)) {
            // Nothing to do here: cancellation is done in onStartCommand
        }
    }

    // Every incoming command
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if( intent != null ) {
            String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent because IntentService runs
            // queued intents one at a time on its worker thread, while this method runs on the
            // main thread as soon as the command arrives, so the flag and cancel calls reach work
            // already in progress.
            if ("com.mivorio.dev676590.app682354.Audio300031.PlaylistManager.action.CANCEL".equals(action)) {
                // Set the cancelled flag
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();

                // Stop the service
                stopSelf();
            }
        }
        // The CANCEL intent is still queued and later reaches onHandleIntent, where its branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);

    }
}
