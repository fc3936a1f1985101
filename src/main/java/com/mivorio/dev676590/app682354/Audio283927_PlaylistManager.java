/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, handling one
 * intent at a time and reporting each outcome as a broadcast. onHandleIntent dispatches the LOAD,
 * EXPAND and SAVE actions. LOAD reads a file through PlaylistLoader and checks its age. EXPAND
 * builds a new playlist from the current one plus resource string arrays through PlaylistExpander,
 * and can then save it. The static currentPlaylist carries results between actions and to other
 * classes, and every status change is also written to private shared preferences, where getStatus
 * reads it. CANCEL is acted on in onStartCommand on the main thread, which flags the running
 * loader or expander.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev676590.app682354.Playlist.PlaylistExpander;
import com.mivorio.dev676590.app682354.Playlist.PlaylistLoader;
import com.mivorio.dev676590.app682354.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283927_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file holding the persisted status; setStatus writes it and
	 * getStatus reads it from any context, so both must use this name.
	 */
	private static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev676590.app682354.Audio283927.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Default maximum age when LOAD omits the extra: 86,400,000 ms, which is 24 hours.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE read it, while LOAD, EXPAND
	 * and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in a field so onStartCommand and onDestroy can mark the loader CANCELLED from the main
	 * thread while it runs.
	 */
	private volatile PlaylistLoader playlistFile;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the latest status, used for broadcast extras; other components read the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the file was read and is fresh. Status becomes FRESH, STALE, NOT_FOUND
	 * or ERROR_LOADING; a cancelled read leaves the caller's status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {		
		Playlist playlist = null;
		playlistFile = new PlaylistLoader();		
		if (playlistFile != null) {			
			try {
				boolean fresh = false;
				long now = System.currentTimeMillis();	
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Example: a timestamp 1000 ms before now gives age 1000, fresh if maxAge is
					// at least 1000; maxAge 0 or negative means no limit; a timestamp in the
					// future gives a negative age and counts as stale.
					long age = now-playlistFile.timestamp;
					if (maxAge <= 0 || ((age >= 0) && (age <= maxAge))) fresh = true;
					
					if (fresh) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else{
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		
		return playlist;
	}
	
	static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			// A missing key falls back to UNKNOWN.
			String statusName = prefs.contains(PREF_STATUS) ? prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}
		return playlistStatus;
	}
	
	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {		
		// SAVE with no current playlist, or EXPAND with save requested but a null filename, ends
		// here with ERROR_SAVING.
		if ((playlist == null) || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				// Reached only when save returns without an exception; the return below skips the
				// error path.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch(IOException ioe) {
				ioe.printStackTrace();							
			}
			// Reached only after an IOException from save.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(PREF_STATUS, newStatus.name());
		// commit writes synchronously, so the status is stored before any broadcast that follows,
		// and a receiver calling getStatus sees it.
		editor.commit();		
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers run setStatus before broadcastError, as
		// every caller here does.
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	public Audio283927_PlaylistManager() {
		super("Audio283927_PlaylistManager");
	}
	
	static final boolean isExpanding(ContextWrapper context) {
			return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static final boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static final boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as saving too, because an expansion can end with a save.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {		
		super.onCreate();	
	}
	
	@Override
	public void onDestroy() {				
		// While SAVING, the loader is not marked cancelled, so a save under way is left to finish;
		// the expander is cancelled regardless of status.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) playlistFile.state = LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
		    final String action = intent.getAction(); 
		    if("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.LOAD".equals(action)) {			        	
			    // Persisted first, so isLoading is true for the whole read.
			    setStatus(PlaylistStatus.LOADING);
			    String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
			    long maxAge = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);		        
			    
			    if ((filename == null) || ("".equals(filename))) {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    	return;
			    }
			    
			    Playlist playlist = loadPlaylist(filename, maxAge);
			    	
			    // Checked after the load, so a CANCEL that arrived during the read overrides
			    // whatever status loadPlaylist set, and any loaded playlist is discarded.
			    if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
			    	setStatus(PlaylistStatus.CANCELLED_LOADING);
			    	broadcastError(filename, null);
			    	return;
			    }
			    
			    if (playlist == null) {
			    	// The STATUS extra tells receivers why loading failed: STALE, NOT_FOUND or
			    	// ERROR_LOADING.
			    	Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
			    }
			    
			    if (playlist != null) {	
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast, so receivers calling getCurrentPlaylist see the
					// new playlist; status stays FRESH from loadPlaylist.
					currentPlaylist = playlist;	
					broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
			    }		        	
		    } else if("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.EXPAND".equals(action)) {			        	
			    setStatus(PlaylistStatus.EXPANDING);
			    // A local copy, so a setCurrentPlaylist call from elsewhere cannot swap the source
			    // partway through expansion.
			    final Playlist sourcePlaylist = currentPlaylist;
			    if (sourcePlaylist == null) {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
			    	return;
			    }	    
			    final String playlistId = sourcePlaylist.id;
			    // Resource IDs of four string arrays; each defaults to 0 when the extra is absent.
			    int filesRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
			    int titlesRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
			    int descriptionsRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			    int trackTypesRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			    
			    // If the filename was passed and save after expanding was true, save the playlist.
			    final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
			    // A null filename passes the empty check, so with the flag true saveAfterExpanding
			    // is true and savePlaylist then reports ERROR_SAVING.
			    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 			    
					
				Playlist playlist = null;		    	
			    if(cancelled) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, sourcePlaylist.id);
			    	return;
			    } else if(sourcePlaylist != null) {			    				    	
					Resources res = getResources();				
					if(res != null) {
									    				
						playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);	
						if (playlistExpander != null) {
							String[] filenames = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypeNames = res.getStringArray(trackTypesRes);
							
							// The source's metadata is copied onto the expander before expand, so
							// the built playlist keeps its title, description, author and image.
							playlistExpander.title = sourcePlaylist.title;
							playlistExpander.description = sourcePlaylist.description;
							playlistExpander.author = sourcePlaylist.author;
							playlistExpander.imageUrl = sourcePlaylist.imageUrl;		        	        
							Playlist expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypeNames).build();
							
							playlist = expandedPlaylist;
						}
					}												
			    }			    	
			    	
			    // The cancel check comes before the null check, so a cancelled expansion reports
			    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
			    if((playlistExpander != null) && playlistExpander.isCancelled()) {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, playlistId);
			    	return;
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
	
				setStatus(PlaylistStatus.EXPANDED);
				
				if (playlist != null) {	
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;	
					broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					sendBroadcast(broadcast);
			    }
				
				// The save runs after the EXPANDED broadcast, so receivers get PLAYLIST_EXPANDED
				// before PLAYLIST_SAVED or ERROR.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);					
				}		        	
		    	
			} else if("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.SAVE".equals(action)) {			        	
		    	// savePlaylist also sets SAVING, or ERROR_SAVING when there is no current playlist
		    	// or filename.
		    	setStatus(PlaylistStatus.SAVING);
		    	String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
		    	savePlaylist(currentPlaylist, filename);		    	
			} else if("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.CANCEL".equals(action)) {			        	
		    	// Cancellation is handled in onStartCommand.
			} 
			
		}					
    }	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {			
		if (intent != null) {
			String action = intent.getAction();
			// IntentService queues intents for onHandleIntent until the current one finishes, so
			// CANCEL is handled here on arrival; the queued copy does nothing there.
			if ("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) playlistFile.state = LoaderState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();	
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);			
	}

}
