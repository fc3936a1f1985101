/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. The resulting Playlist is kept in a static field that
 * other components read and write through the static accessors. Progress is kept both in the
 * status field and in SharedPreferences, so the static is* helpers can query it from any Context.
 * A Playlist.PlaylistLoader reads or writes files, and a Playlist.PlaylistExpander builds a fuller
 * playlist from string-array resources. A CANCEL intent is caught in onStartCommand before it is
 * queued, so it can flag work that is already running.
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

public class Audio283929_PlaylistManager extends IntentService {
	
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy and read on the
	 * worker thread by onHandleIntent, hence volatile. The same storage field holds the loader for
	 * both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never reset in this class, so every later request handled by this
	 * service instance sees it.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Static, so it outlives the service instance; expand takes it as input and a SAVE request
	 * writes it out.
	 */
	private static Playlist currentPlaylist;

	public Audio283929_PlaylistManager() {
		super("Audio283929_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * These read the persisted status rather than the instance field, so they work from any
	 * Context even when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING; 
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING; 
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING; 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches a load or
		// expansion already in progress on the worker thread.
		if ( intent != null ) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if ( storage != null ) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by this call, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While saving, storage holds the saving loader, so it is left alone; a pending or running
		// load and a pending or running expansion are marked cancelled.
		if ( status != PlaylistStatus.SAVING && storage != null ) {
			if ( storage.isPending() || storage.isRunning() ) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
				if ( filename == null || "".equals(filename) ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any of the three cancel signals overrides the load result, and a playlist
					// that did load is discarded in that case.
					if ( cancelRequested || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if ( loadedPlaylist == null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					} else {
						if ( loadedPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is set before the broadcast goes out, so
							// receivers can read it through getCurrentPlaylist; status stays FRESH
							// as loadPlaylist left it.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if ( playlistToExpand != null ) {
					playlistId = playlistToExpand.id;
					// Each of these four ids must name a string-array resource, and the default 0
					// names none.
					int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
					// Saving requires the flag and a filename other than empty. A missing filename
					// passes this test and is then turned down by savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding = ( !"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if ( cancelRequested ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if ( playlistToExpand != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// The new expander goes into the field so that CANCEL or onDestroy can
							// reach it while expand runs. Description, author, image URL and link
							// are copied over from the current playlist.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if ( expander != null ) {
								String[] tracks = resources.getStringArray(tracksResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.link = playlistToExpand.link;
								expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The outcomes are checked in this order: early cancel, then cancel during
					// expansion, then a null result, and success only if none of these applies.
					if ( status == PlaylistStatus.CANCELLED_EXPANDING ) {
						// Already reported before expanding began
					} else if ( expander != null && expander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if ( expandedPlaylist == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if ( expandedPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the static one before the broadcast,
							// so receivers read the expanded version.
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if ( saveAfterExpanding ) {
							// The save runs after the EXPANDED broadcast, so status moves on to
							// SAVING and then to SAVED or ERROR_SAVING, with its own saved or
							// error broadcast.
							savePlaylist(expandedPlaylist, filenameToSave);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself. A null current playlist or a missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the stored copy loaded, was not cancelled and is no older than
	 * maxAgeMillis. Every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if ( storage != null ) {
			try {
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// Cancelled loads return null and leave the status at LOADING; failed loads
				// return null with ERROR_LOADING.
				if ( storage.isCancelled() ) {
					// Loading was cancelled
				} else if ( storage.isFailed() ) {
					// Nothing usable was loaded
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAgeMillis 86,400,000, a file stamped 1,000 ms before now
					// has age 1,000 and is FRESH. A timestamp later than now gives a negative age
					// and counts as STALE. A maxAgeMillis of 0 or less turns the check off.
					long age = now - storage.timestamp;
					// Check age of stored values
					if ( maxAgeMillis > 0 
							&& (age < 0 || age > maxAgeMillis) ) {
						setStatus(PlaylistStatus.STALE);
						// Stored values have gone stale
					} else {
						playlist = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one because FileNotFoundException is
				// its subclass; a missing file is reported as NOT_FOUND rather than as a load
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		// A null or empty argument, or an IOException from save, falls through to ERROR_SAVING and
		// an error broadcast carrying the filename.
		if ( playlistToSave != null && filenameToSave != null && !"".equals(filenameToSave) ) {
			setStatus(PlaylistStatus.SAVING);
			
			// Putting the saving loader in storage is what makes onDestroy skip it while status is
			// SAVING.
			storage = new Playlist.PlaylistLoader(playlistToSave);
			if ( storage == null ) {
				return;
			}
			try {
				storage.save(this, filenameToSave);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filenameToSave);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSave,null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// commit writes synchronously, so the status is persisted before any broadcast that
		// follows. Callers must set status before calling broadcastError, because it reads the
		// field.
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if ( sp != null ) {
			SharedPreferences.Editor ed = sp.edit();
			if ( ed != null ) {
				ed.putString(PREFERENCE_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Filename and playlist id are attached only when non-null, so receivers must allow either
		// one to be absent.
		if ( filename != null ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if ( playlistId != null ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if ( sp != null && sp.contains(PREFERENCE_STATUS) ) {
			// valueOf expects a PlaylistStatus constant name, which setStatus always writes; when
			// the key is absent the result stays UNKNOWN.
			status = PlaylistStatus.valueOf(sp.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static final String SHARED_PREFERENCES = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager";
	static final String PREFERENCE_STATUS = "STATUS";

	static final String ACTION_LOAD = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.action.LOAD";
	static final String ACTION_SAVE = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.action.SAVE";
	static final String ACTION_EXPAND = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.action.EXPAND";
	static final String ACTION_CANCEL = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.action.CANCEL";
	static final String ACTION_PLAYLIST_SAVED = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_LOADED = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_ERROR = 
			"com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
