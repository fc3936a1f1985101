/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the working playlist in a static field that all three requests share. LOAD reads a
 * stored playlist and accepts it only when its timestamp is within a maximum age. EXPAND builds a
 * new playlist from four string-array resources plus the current playlist's metadata, and can then
 * save it. SAVE writes the current playlist to a file. Every step records its status both in a
 * field and in private SharedPreferences, so static helpers can query it from any context, and
 * each outcome is announced by a broadcast. A CANCEL intent is acted on in onStartCommand, outside
 * the worker queue, through volatile fields.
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

public class Audio298239_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it and SAVE writes
	 * it out.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set only by a CANCEL intent and checked by LOAD and EXPAND. It is volatile because
	 * onStartCommand writes it on the main thread while onHandleIntent reads it on the worker
	 * thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the running load or save. It is replaced on each call, so a cancel from
	 * the main thread reaches the current one.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast read
	 * this field, so status must be set before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio298239_PlaylistManager() {
		super("Audio298239_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Don't interrupt storage if saving...
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isPending() || storage.isRunning())) {
			// Runs only when status is not SAVING, so a save in progress is not marked cancelled.
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is acted on here because onStartCommand runs on the main thread right away, while
		// onHandleIntent would see the intent only after the current request finished.
		if ((intent != null) && "com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Cancel pending operations...
			cancelled = true;
			// Cancel storage...
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			// Cancel expander...
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The intent, CANCEL included, is still handed to IntentService and queued; onHandleIntent
		// then does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// A value of 0 or less turns off the staleness check in loadPlaylist.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); // Default 24-hours...
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && !"".equals(filename)) {
					// Load playlist...
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Broadcast action...
					if (!(cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
						// A null result carries the status loadPlaylist left behind: STALE,
						// NOT_FOUND or ERROR_LOADING. It stays LOADING if the loader reported a
						// cancel on load.
						if (playlist != null) {
							// Set current playlist...
							setCurrentPlaylist(playlist);
							// Broadcast playlist loaded...
							if (playlist != null) {
								final Intent broadcastIntent = new Intent();
								// Carries only the filename; receivers get the playlist through
								// getCurrentPlaylist, which was set just before.
								broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Broadcast playlist not loaded with status code...
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}							
					} else {
						// Status = cancelled...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Broadcast error with status code...
						broadcastError(filename, null);
					}
				} else {
					// Status = error...
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast error with status code...
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.EXPAND".equals(action)) {
				// Works on the playlist left by an earlier LOAD or EXPAND; without one it reports
				// ERROR_EXPANDING with no filename or id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				String playlistId = null;
				boolean savePlaylist = false;
				String filename = null;
				Playlist expandedPlaylist = null;
				// Check playlist...
				if (playlist != null) {
					// Kept outside the expander so that error broadcasts can still name the
					// playlist when expansion fails.
					playlistId = playlist.id;
					// Get extras...
					int filesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
					// Save only when the extra asks for it and filename is not empty. A null
					// filename still reads the flag, and savePlaylist then reports ERROR_SAVING.
					savePlaylist = !"".equals(filename) ? intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					// Are we cancelled before we've started?
					if (cancelled) {
						// Status = cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error with status code...
						broadcastError(null, playlist.id);
						// Returns before any expander is created, so the expander cancel check
						// below is never reached.
						return;
					} else {
						// Expand the playlist...
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expander is kept in a field so that CANCEL or onDestroy can
								// stop it while expand runs.
								expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expander != null) {
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									// Metadata is copied from the current playlist; id and title
									// come in through the constructor.
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.link = playlist.link;
									// If the expander was cancelled, the cancel branch below wins
									// even when build returned a playlist, so nothing is published
									// or saved.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Broadcast action...
					if ((expander != null) && expander.isCancelled()) {
						// Status = cancelled...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Broadcast error with status code...
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Set status...
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast playlist expanded...
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set current playlist...
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// Save the expanded playlist?
						if (savePlaylist) {
							// Runs after the EXPANDED broadcast and moves status on to SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Status = error...
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// Broadcast error with status code...
						broadcastError(null, playlistId);
					}
				} else {
					// Status = error...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Broadcast error with status code...
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a null or empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand...
			}
		}		
	}
	
	/**
	 * Static, so other components can read the playlist without a service instance. It has no
	 * synchronization and is written from the worker thread.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes both the field and the preferences. commit writes synchronously, so readStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus psupported) {
		status = psupported;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", psupported.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * These helpers read the preferences rather than the field, so they work from any context even
	 * when no service instance exists.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// setStatus stores only enum names, so valueOf maps them back; when the key is absent
			// the result stays UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillsecs) {
		// Try to read from storage...
		Playlist p = null;
		// The loader is kept in a field so that cancellation can reach it during load or getPlaylist.
		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// The time is taken before load, so the time spent loading doesn't count toward
				// the age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (!storage.isCancelled() && !storage.isFailed()) {
					// Check if playlist is stale...
					final long age = now - storage.timestamp;
					if ((maxAgeMillsecs <= 0) || ((age >= 0) && (age <= maxAgeMillsecs))) {
						// Only the fresh path builds the playlist; a stale result returns null
						// with status STALE.
						p = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Save... and check for valid result...
			setStatus(PlaylistStatus.SAVING);
			// Replaces any loader from an earlier load, so onDestroy sees this save; because
			// status is SAVING, it leaves the save running.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					// Status = Saved...
					setStatus(PlaylistStatus.SAVED);
					// Broadcast saved...
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					// Status = error...
					setStatus(PlaylistStatus.ERROR_SAVING);
					// Broadcast error with status code...
					broadcastError(filename, null);
				}
			}
		} else {
			// Status = error...
			setStatus(PlaylistStatus.ERROR_SAVING);
			// Broadcast error with status code...
			broadcastError(filename, null);
		}		
	}
	
	/**
	 * Sends the status from the field, so callers call setStatus first. Filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Broadcast error with status code...
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}	
}
