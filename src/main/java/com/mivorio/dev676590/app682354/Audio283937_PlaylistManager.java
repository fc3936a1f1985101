/*
 * Runs playlist loading, expansion from resource arrays and saving on an IntentService worker
 * thread. Each outcome is reported as a broadcast, and the current PlaylistStatus is persisted in
 * shared preferences so other components can poll it through the static helpers. Work arrives as
 * LOAD, EXPAND, SAVE or CANCEL intents. CANCEL is acted on in onStartCommand on the main thread:
 * it sets volatile flags and cancels the in-flight loader or expander, which onHandleIntent checks
 * afterwards. A loaded or expanded playlist goes into a static field shared with getPlaylist and
 * setPlaylist, and EXPAND works on whatever that field holds, so LOAD or setPlaylist must come
 * first.
 */
package com.mivorio.dev676590.app682354;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio283937_PlaylistManager extends IntentService {
	
	/**
	 * Static so it outlives each service instance, which IntentService stops once its queue
	 * empties; EXPAND and SAVE read it, while LOAD and EXPAND replace it on success.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a CANCEL intent on the main thread and read by the worker thread, so volatile makes
	 * the write visible. It is never cleared, so LOAD or EXPAND work queued later in the same
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status this instance set; broadcastError and PLAYLIST_NOT_LOADED
	 * read it, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Hold the current loader and expander so CANCEL and onDestroy can reach work running on the
	 * worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Public constructor
	 */
	public Audio283937_PlaylistManager() {
		// Call the super IntentServices constructor.
        super("Audio283937_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		Audio283937_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Reads the persisted value rather than the instance field, so callers outside the service get
	 * the last status any instance wrote; with no stored key it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * These predicates all go through getStatus, so each call reads shared preferences once.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
        super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while status is SAVING, so destroying the service does not
		// cancel a save; expansion is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.CANCEL".equals(action)) { 
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
	    }
	    // Passing the intent to super still queues it, including CANCEL, which then reaches
	    // onHandleIntent and does nothing there.
	    return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// The default max age of 86400000 ms is 24 hours.
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loaded = loadPlaylistFile(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped and reported as CANCELLED_LOADING.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loaded;
							loadedIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					} else {
						// Reached when loadPlaylistFile returned null without a cancel; the STATUS
						// extra tells why, for example STALE, NOT_FOUND or ERROR_LOADING.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
						loadedIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					}
				} else {
					// A null or empty filename is rejected before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist toExpand = currentPlaylist;
				if (toExpand != null) {
					String playlistId = toExpand.id;
					Playlist expanded = null;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// Example: a null filename makes the test true, so the save flag is read and
					// savePlaylist later rejects null with ERROR_SAVING; an empty filename keeps
					// save false, so no save is tried.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);	 
					}
					// A CANCEL that arrived before this EXPAND is reported without building
					// anything.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// Kept in a field so CANCEL or onDestroy can cancel it while expand
							// runs.
							playlistExpander = new Playlist.PlaylistExpander(toExpand.id, toExpand.title);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.imageUrl = toExpand.imageUrl;
								expander.description = toExpand.description;
								expander.author = toExpand.author;
								expander.link = toExpand.link;
								expanded = expander
										.expand(files, titles, descs, trackTypes)
										.build();
							}
						}
					}
					// A cancel during expand wins over any result built.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before the expand began.
					} else if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							expandedIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						// The save runs after the broadcast, so listeners see PLAYLIST_EXPANDED
						// first and then PLAYLIST_SAVED or an ERROR broadcast.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before savePlaylist checks its input, so a null playlist or
				// filename moves the status straight from SAVING to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.CANCEL".equals(action)) {
				// Already handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Keeps the loader in playlistFile, where a CANCEL intent can set it to CANCELLED while the
	 * save runs. Success sets SAVED and broadcasts PLAYLIST_SAVED; an IOException sets
	 * ERROR_SAVING and broadcasts ERROR.
	 */
	private void savePlaylist(Playlist toSave, String filename) {
		if (toSave == null|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(toSave);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(savedIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Returns the playlist only when the file loads and is fresh; every other outcome returns null
	 * and records why in status.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge) {
		Playlist loaded = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// now is taken before load, so age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled file returns null and leaves status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// Example: with maxAge 86400000, a timestamp 3600000 ms before now gives age
					// 3600000 and FRESH, while 90000000 gives STALE. A maxAge of 0 or less accepts
					// any age, and a timestamp after now gives a negative age that counts as
					// STALE.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						loaded = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded; 
	}
	
	/**
	 * The field is updated first, then commit writes synchronously, so getStatus from any context
	 * sees the new value by the time this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so callers set the error status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i= new Intent();
		i.setAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(i);
	}
	
}
