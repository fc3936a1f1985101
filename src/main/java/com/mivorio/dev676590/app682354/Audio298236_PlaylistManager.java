/*
 * Runs playlist load, expand and save jobs as an IntentService, all working on one static current
 * playlist. Intents are handled one at a time on the worker thread in onHandleIntent. Each step
 * writes its status to a private SharedPreferences file through setStatus, so other components can
 * read it with the static getStatus and isXxx helpers without a service instance, and each outcome
 * is broadcast. CANCEL is acted on in onStartCommand on the main thread, which flags the volatile
 * fields the worker thread checks. EXPAND reads currentPlaylist, so a successful LOAD or a
 * setCurrentPlaylist call has to come first.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio298236_PlaylistManager extends IntentService {

	/**
	 * Private preferences file that holds the status under KEY_STATUS as an enum name, so a status
	 * written here can be read back from any context in the app.
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	/**
	 * Default maximum age for LOAD when the intent has no max-age extra: 86,400,000 ms is 24
	 * hours.
	 */
	private static final long ONE_DAY_MILLISECS = 86400000L;

	/**
	 * LOAD, EXPAND and SAVE do their work in onHandleIntent; CANCEL does its work in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT, so receivers filtering on these actions must
	 * accept that category.
	 */
	private static final String PM_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PM_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PM_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PM_BROADCAST_ERROR = "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.ERROR";

	private static final String PM_EXTRA_FILENAME = "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME";
	private static final String PM_EXTRA_STATUS = "com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS";
	private static final String PM_EXTRA_PLAYLIST_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PM_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PM_EXTRA_FILES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID";
	private static final String PM_EXTRA_TITLES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PM_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Playlist to be loaded or saved
	private static Playlist currentPlaylist;
	
	/**
	 * Last status set, kept in memory; broadcastError reports this value, so setStatus has to run
	 * before broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The loader and expander for the current job are kept in fields so that onStartCommand and
	 * onDestroy, which run on the main thread, can cancel them.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by CANCEL; LOAD checks it after loading, and EXPAND checks it before starting.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Returns a playlist only when the file loaded and is fresh. Status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING; on cancel it stays as the caller left it.
	 */
	private Playlist loadPlaylistFile(String filename, long freshnessMarginMillis) {
		Playlist p = null;
		
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try {
				// The time is read before loading starts, so the time the load takes does not
				// count toward the file's age.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled load sets no status here, so the caller's LOADING status is left in
				// place.
				if (playlistFile.isCancelled() || playlistFile.isFailed())
				{
					// Playlist loading was cancelled or encountered an error
					if (!playlistFile.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Check if the playlist file is still fresh
					long playlistAge = timeNow - playlistFile.timestamp;
					// Example: with a margin of 86,400,000 ms, a timestamp 90,000,000 ms old is
					// STALE. A timestamp in the future gives a negative age and is also STALE. A
					// margin of 0 or less turns the check off.
					if (freshnessMarginMillis > 0 &&	// May be disabled
						(playlistAge < 0 || playlistAge > freshnessMarginMillis)) {
						// The playlist file is out of date
						setStatus(PlaylistStatus.STALE);
					} else {
						// Playlist file loaded and fresh
						p = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}	
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// or its catch block would be unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Problem loading playlist
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return p;
	}
	
	public Audio298236_PlaylistManager() {
		super("Audio298236_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. setStatus always stores st.name(), so
	 * valueOf can map the stored string back to the enum.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistManagerPrefs =
			context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains(KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(playlistManagerPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}
	
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
	
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, skips straight to the error path below and
		// ends with ERROR_SAVING.
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(p);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				// SAVED is stored before the broadcast, so a receiver that calls getStatus already
				// sees it.
				setStatus(PlaylistStatus.SAVED);					
				// Let the world know we have a new saved playlist
				Intent intent = new Intent();
				intent.setAction(PM_BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(PM_EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				// Returning here skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Something went wrong
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is already updated when a broadcast that
	 * follows is sent.
	 */
	private void setStatus(PlaylistStatus st) {
		status = st;
		final SharedPreferences playlistManagerPrefs =
			getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS,  st.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is always present; the filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PM_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PM_EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PM_EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any component.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Cancel whatever we were working on
		
		if (status != PlaylistStatus.SAVING) { // Don't cancel saving a playlist
			// The loader is left running while the status is SAVING, so a save in progress can
			// finish writing; the expander is cancelled whatever the status.
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()) ) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored first, so if the load is cancelled the status stays LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				Playlist playlist = null;
				
				// Get parameters for loading the selected playlist file
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylistFile(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, because a cancelled load also
					// returns null and would otherwise be reported as NOT_LOADED.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// Notify other parts of the world
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(PM_BROADCAST_PLAYLIST_LOADED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist get the new playlist. The status stays FRESH
							// as loadPlaylistFile set it.
							currentPlaylist = playlist;
							intent1.putExtra(PM_EXTRA_FILENAME, filename);
							sendBroadcast(intent1);
						}
					} else {
						// Notify other parts of the world
						Intent intent1 = new Intent();
						intent1.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
						// the file was cancelled internally.
						intent1.putExtra(PM_EXTRA_STATUS, status.name());
						intent1.putExtra(PM_EXTRA_FILENAME, filename);
						sendBroadcast(intent1);
					}
				} else {
					// A missing or empty filename is reported as a loading error with no attempt
					// to load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
					
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expand the current playlist
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// Hold on to this in case we need to broadcast errors
					String playlistId = playlistToExpand.id;
					
					Playlist playlist = null;
					// The intent is expected to carry all four string-array resource ids; 0 is
					// only the fallback used when an extra is missing.
					int fileNameArrayResId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
					int titleArrayResId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
					int descriptionArrayResId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayResId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						// Get the resources
						Resources playlistResources = getResources();
						if (playlistResources != null) {
							// Expand the playlist
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] fileNames = playlistResources.getStringArray(fileNameArrayResId);
								String[] titles = playlistResources.getStringArray(titleArrayResId);
								String[] descriptions = playlistResources.getStringArray(descriptionArrayResId);
								String[] trackTypes = playlistResources.getStringArray(trackTypeArrayResId);
    				
								// Initialize the expander
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.link = playlistToExpand.link;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.imageUrl = playlistToExpand.imageUrl;
    				
								// Do the expansion
								playlist = playlistExpander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if it built a
					// playlist.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify listeners we have a new expanded playlist
						if (playlist != null) {
							Intent intent1 = new Intent();
							intent1.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							intent1.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(intent1);
						}
						// The save runs after the EXPANDED broadcast, so listeners get EXPANDED
						// first and then SAVED or ERROR.
						if (saveAfterExpanding) {
							// Save it if requested
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// has neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Save the playlist to a file
				String filename = intent.getStringExtra(PM_EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent is handled.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	// Called when startService is called
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent takes intents one at a time, so a CANCEL waiting
			// in the queue would only be seen after the running job had finished.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel any operation that may be in progress
				cancelled = true;
				if (playlistFile != null)
				{
					// The loader is cancelled by setting its state directly; the expander has a
					// cancel method.
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// stopSelf ends the service, which leads to onDestroy.
				stopSelf();
			}	
		}
		// super still queues the intent, so CANCEL also reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
