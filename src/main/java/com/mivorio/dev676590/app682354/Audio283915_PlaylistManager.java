/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file through Playlist.PlaylistLoader and keeps it only if it is fresh enough. EXPAND
 * rebuilds the static current playlist from string-array resources through
 * Playlist.PlaylistExpander, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static getStatus,
 * isLoading, isExpanding and isSaving helpers can read progress from any context, and results go
 * out as broadcast intents. A CANCEL intent is handled in onStartCommand on the main thread: it
 * flags the active loader and expander, and the worker checks those flags when its current step
 * returns.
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

public class Audio283915_PlaylistManager extends IntentService {

	
	/**
	 * Shared by every service instance; LOAD and EXPAND replace it on success, SAVE writes it out,
	 * and other code reads or replaces it through the static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by a CANCEL intent on the main thread and read on the worker thread, hence volatile;
	 * it starts false in each new service instance and nothing here resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save so that onStartCommand and onDestroy can mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last value passed to setStatus; broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status;
    
    
    public Audio283915_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio283915_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    
    /**
     * Returns the playlist only when the load finished, did not fail and is within maxAgeMillis;
     * every other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null) {
	        try {
	            // Taken before loading, so the age is measured from when the load began, not from
	            // when it ended.
	            long now = System.currentTimeMillis();
	            this.playlistLoader.load(this, filename);
	            // A cancelled loader returns null and leaves the status as LOADING; a failed one
	            // sets ERROR_LOADING. The caller checks the cancellation flags afterwards.
	            if (!playlistLoader.isCancelled()) {
	                if (!playlistLoader.isFailed()) {
	                    long diff = now - playlistLoader.timestamp;
	                    // A maxAgeMillis of zero or less accepts any age. With the default
	                    // 86400000, a file stamped 3600000 ms before now gives diff 3600000 and is
	                    // FRESH; one stamped 90000000 ms ago, or stamped in the future so that
	                    // diff is negative, is STALE.
	                    if ((maxAgeMillis <= 0) || ((diff >= 0) && (diff <= maxAgeMillis))) {
	                        playlist = this.playlistLoader.getPlaylist(this);
	                        setStatus(PlaylistStatus.FRESH);
	                    } else {
	                        // stale playlist, not read
	                        setStatus(PlaylistStatus.STALE);
	                    }
	                } else {
	                    setStatus(PlaylistStatus.ERROR_LOADING);
	                }
	            }
	        } catch (FileNotFoundException e) {
	            // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING.
	            setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException ee) {
	            ee.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        return playlist;
    }

    
    /**
     * Reads the status last persisted by any instance, so it works while the service is stopped,
     * and returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        if (prefs.contains("STATUS")) {
	        	status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
        }
        return status;
    }
    
    
    /**
     * Replaces the playlist that later EXPAND and SAVE intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	    
	    
    /**
     * Saves only a non-null playlist to a non-empty filename; success sets SAVED and broadcasts
     * PLAYLIST_SAVED, while every other path, an IOException included, sets ERROR_SAVING and
     * broadcasts ERROR with the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		this.playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
    		if (this.playlistLoader == null) {
    			return;
    		}
    		try {
                this.playlistLoader.save(this, filename);
                // broadcast success
        		setStatus(PlaylistStatus.SAVED);
                // The status is already SAVED here, so a receiver that calls getStatus sees the
                // final value.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                // we're done here
                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
		// Reached for invalid arguments or after an IOException, because the success path returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    
    /**
     * Updates the field, then stores the name under the STATUS key; commit writes synchronously,
     * so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
	        // persist status
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
		        editor.putString("STATUS", status.name());
		        editor.commit();
	        }
        }
    }
	    
    
    /**
     * The STATUS extra comes from the status field, so callers set the status first; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String errorFilename, String errorPlaylistId) {
        // broadcast the current error status
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", this.status.name());
        if (errorFilename != null) {
            broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", errorFilename);
        }
        if (errorPlaylistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", errorPlaylistId);
        }
        sendBroadcast(broadcastIntent);
    }


    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context).equals(PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * LOADING and EXPANDING both count as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * SAVING and EXPANDING both count as saving.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
    }
    
    
    @Override
	public void onCreate() {
		super.onCreate();
	}
	

    @Override
	public void onDestroy() {
    	// A save in progress is never cancelled on destroy. Only a running or pending loader is
    	// marked cancelled.
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// The expander is cancelled whatever the status, unlike the loader above.
    	if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}
	

    /**
     * Runs on the worker thread with intents queued in order, so within one instance LOAD, EXPAND
     * and SAVE never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.LOAD".equals(action)) {
                // load playlist in current thread
        		setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
                // Falls back to 86400000 ms when the extra is absent; zero or less accepts a
                // playlist of any age.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist playlistToLoad = null;
                if ((filename != null) && !"".equals(filename)) {
                	playlistToLoad = loadPlaylist(filename, maxAgeMillisecs);
                	// Checked after loadPlaylist returns, so a CANCEL that arrived during the load
                	// overrides whatever status the load set.
                	if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
                	} else {
	                    // STATUS is whatever loadPlaylist left: NOT_FOUND, ERROR_LOADING, STALE,
	                    // or FRESH.
	                    if (playlistToLoad == null) {
	                        // broadcast failed attempt to load the playlist (file not found, error, etc)
	                        Intent broadcastIntent = new Intent();
	                        broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", this.status.name());
	                        broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast(broadcastIntent);
	                    } else {
	                    	// broadcast success
	                    	if (playlistToLoad != null) {
	    	                    Intent broadcastIntent = new Intent();
	    	                    broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	                    // Replaced before the broadcast, so receivers can fetch the
	    	                    // playlist through getCurrentPlaylist; the status stays FRESH.
	    	                    currentPlaylist = playlistToLoad;
	                            broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
	    	                    sendBroadcast(broadcastIntent);
	                    	}
	                    }
                	}
                } else {
                	// A null or empty filename is reported as ERROR_LOADING without creating a
                	// loader.
                	setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.EXPAND".equals(action)) {
        		// Expands the static current playlist, so a LOAD or setCurrentPlaylist must come
        		// first; without one the result is ERROR_EXPANDING with no playlist id.
        		setStatus(PlaylistStatus.EXPANDING);
        		Playlist playlistToExpand = currentPlaylist;
        		if (playlistToExpand != null) {
            		String errorPlaylistId = playlistToExpand.id;
	                // Each id must name a string-array resource; the arrays go to expand in the
	                // order files, titles, descriptions, track types.
	                int filesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
	                int titlesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
	                int descriptionsResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	                int trackTypesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	                String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
	                // Needs the flag set and a filename other than the empty string; a null
	                // filename passes this check, and savePlaylist then reports ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	                // expand
	        		String[] files, titles, descriptions, trackTypes;
	        		Playlist expanded = null;
	        		boolean expandStarted = false;
	        		// A CANCEL that reached onStartCommand before this intent was handled stops
	        		// the expansion before it starts.
	        		if (cancelled) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistToExpand.id);
	        		} else {
		        		expandStarted = true;
		        		Resources resources = getResources();
		        		if ((playlistToExpand != null) && (resources != null)) {
		        			playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
		        			if (playlistExpander != null) {
			        			files = resources.getStringArray(filesResId);
			        			titles = resources.getStringArray(titlesResId);
			        			descriptions = resources.getStringArray(descriptionsResId);
			        			trackTypes = resources.getStringArray(trackTypesResId);
			        			// The description, image URL, author and link are copied so the expanded
			        			// playlist keeps the original's.
			        			playlistExpander.description = playlistToExpand.description;
			        			playlistExpander.imageUrl = playlistToExpand.imageUrl;
			        			playlistExpander.author = playlistToExpand.author;
			        			playlistExpander.link = playlistToExpand.link;
			        			// expand runs synchronously on this thread; a CANCEL that arrives
			        			// meanwhile is detected through isCancelled below.
			        			expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		        			}
		        		}
	        		}
	        		if (!expandStarted) {
	        			// the cancellation was already reported above
	        		} else if ((playlistExpander != null) && playlistExpander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, errorPlaylistId);
	        		} else if (expanded != null) {
	        			// EXPANDED is set before the broadcast and before any save, and a
	        			// requested save then moves the status on to SAVED or ERROR_SAVING.
	        			setStatus(PlaylistStatus.EXPANDED);
                    	if (expanded != null) {
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    currentPlaylist = expanded;
		                    broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
		                    sendBroadcast(broadcastIntent);
                    	}
                    	// persist the expanded result as a file, if requested
	               		if (saveAfterExpanding) { 
	               			savePlaylist(expanded, filename);
	                	}
	        		} else {
	        			// Reached when resources or the expander were unavailable or the build
	        			// produced no playlist.
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, errorPlaylistId);
	        		}
        		} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
        	} else if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.SAVE".equals(action)) {
        		// SAVING is set here and again inside savePlaylist; a missing current playlist or
        		// filename ends in ERROR_SAVING.
        		setStatus(PlaylistStatus.SAVING);
        		String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
        		savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.CANCEL".equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }
	

    /**
     * Called on the main thread as each intent arrives, before it is queued, so CANCEL takes
     * effect while an earlier LOAD or EXPAND is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.CANCEL".equals(action)) {
            	// Later intents handled by this instance also see the flag: LOAD ends in
            	// CANCELLED_LOADING and EXPAND in CANCELLED_EXPANDING, while SAVE ignores it.
            	cancelled = true;
            	if (playlistLoader != null) {
            		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
            	stopSelf();
            }
        }
        // The CANCEL intent is still queued for the worker, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
