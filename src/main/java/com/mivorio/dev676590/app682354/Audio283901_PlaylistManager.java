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
 * Handles loading of Playlists from disk or building Playlists from
 * resources. By handling this in an IntentService
 * the operation runs in the background.
 * 
 */
public class Audio283901_PlaylistManager extends IntentService {
	/** Holds the current playlist */
	private static Playlist cachedPlaylist;
	/** Holds the file reader/writer */
	private volatile Playlist.PlaylistLoader playlistFile; 
	/** Holds the expander */
	private volatile Playlist.PlaylistExpander expander;
	/** Indicates whether operation is cancelled */
	private volatile boolean cancelled;

	/** The current playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Default constructor.
	 */
	public Audio283901_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Audio283901_PlaylistManager");
	}

	/** Gets the currently cached Playlist */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance and is shared with any caller in
		// the same process. It is null until a load or expand succeeds.
		return cachedPlaylist;
	}

	/* JavaDoc from superclass:
	 * Called by the system when the service is first created.  Do not call this method directly.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/** Sets the Playlist status */
	private void setStatus(PlaylistStatus s) {
		// The field serves this instance's broadcasts. The SharedPreferences copy lets the static
		// getStatus() read the state from any Context.
		status = s;
		
		// Save in SharedPrefs so status is persisted
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				// commit() writes synchronously, so the stored status is current before any
				// broadcast that follows.
				e.commit();
			}
		}
	}

	/**
	 * Loads the Playlist.
	 * 
	 * @param	filename				the name of the playlist to load
	 * @param	maxAgeMillis			any loaded Playlist that is older than this value will be flagged as stale
	 * @return	the Playlist or {@code null} if unable to load Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(Audio283901_PlaylistManager.this, filename);
				// If load() was cancelled, nothing is read and the status is left unchanged; if it
				// failed, the status is ERROR_LOADING.
				if (!playlistFile.isFailed() && !playlistFile.isCancelled()) {
					// If expiry time provided then discard any saved Playlist that is too old
					long age = now - playlistFile.timestamp;
					// A maxAgeMillis of 0 or less disables expiry, and a negative age (modified
					// later than now) counts as stale. For example, a limit of 86400000 and a file
					// modified 90000000 ms ago gives STALE and a null result.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						pl = playlistFile.getPlaylist(Audio283901_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (playlistFile.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Playlist file does not exist yet
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when stale, missing, unreadable or cancelled. The status recorded here is what
		// PLAYLIST_NOT_LOADED reports.
		return pl;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param	pl			the Playlist (over-writes old Playlist)
	 */
	static void setCurrentPlaylist(Playlist pl) {
		cachedPlaylist = pl;
	}

	/**
	 * Saves the playlist.
	 * 
	 * @param	pl			the Playlist
	 * @param	filename	the filename for the Playlist
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// Null or empty input fails without touching the file, and the error broadcast omits a
		// null filename.
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(pl);
		if (playlistFile != null) {
			try {
				playlistFile.save(Audio283901_PlaylistManager.this, filename);
				// SAVED is stored before the broadcast, so receivers that query getStatus() see
				// it.
				setStatus(PlaylistStatus.SAVED);
				// Notify receivers
				Intent i = new Intent();
				i.setAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/** Broadcast a report that an error occurred with the Playlist */
	private void broadcastError(String filename, String plId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the status field, so callers must call setStatus() first to report the right
		// error.
		i.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) i.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
		if (plId != null) i.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", plId);
		sendBroadcast(i);
	}

	/** 
	 * Gets the Playlist manager's current status
	 * @return	the status */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read the status persisted in SharedPrefs
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf() throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant, so stored names must keep matching them.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** 
	 * Checks if the Playlist manager is busy expanding a Playlist.
	 * @return	{@code true} if is expanding */
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	/* JavaDoc from superclass:
	 * This is called when the process is (possibly temporarily) no longer needed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Only a loader that is active or pending is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) 
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) 
			expander.cancel();
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Specify filename for loading
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// And specify expiry time - playlists older than this will be flagged as stale
				long expiryTime = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist pl = loadPlaylist(filename, expiryTime);
					// Stop and report if this operation has been cancelled
					if (!cancelled &&
							(playlistFile == null || !playlistFile.isCancelled()) && 
							(expander == null || !expander.isCancelled())) {
						// Could have loaded a cached Playlist
						if (pl != null) { 
							if (pl != null) {
								Intent outIntent = new Intent();
								outIntent.setAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_LOADED");
								outIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is updated before sendBroadcast(), so receivers
								// calling getCurrentPlaylist() get the new playlist.
								cachedPlaylist = pl;
								outIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
								// Notify receivers that a cached Playlist was set
								sendBroadcast(outIntent);
							}
						}
						else {
							Intent outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS tells receivers why nothing loaded, such as STALE or
							// NOT_FOUND.
							outIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
							outIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
							// Notify receivers that a cached Playlist was not set
							sendBroadcast(outIntent);
						}
					}
					else {
						// Reached after a CANCEL, when the loader reports finished, or when an
						// expander from an earlier request was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever the last load or expand left in the cache. With
				// none, it fails with ERROR_EXPANDING.
				Playlist pl = cachedPlaylist;
				String plId = null;
				Playlist newList = null;
				if (pl != null) {
					plId = pl.id;
					// All four array ids are required, because getStringArray() throws
					// Resources.NotFoundException for 0 or any unknown id.
					int filesRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String saveFile = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
					// A null FILENAME still reads the flag, and savePlaylist() then fails with
					// ERROR_SAVING. An empty one disables saving.
					if (!"".equals(saveFile)) saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Stop and report if this operation has been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesRes);
								String[] titles = res.getStringArray(titlesRes);
								String[] descriptions = res.getStringArray(descriptionsRes);
								String[] trackTypes = res.getStringArray(trackTypesRes);
								Playlist.PlaylistExpander pe = expander;
								// The expanded playlist keeps the source's id, title, description,
								// image URL, author and link.
								pe.description = pl.description;
								pe.imageUrl = pl.imageUrl;
								pe.author = pl.author;
								pe.link = pl.link;
								newList = pe.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Stop and report if this operation has been cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);
					}
					else if (newList == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
					else {
						setStatus(PlaylistStatus.EXPANDED);
						// Could have expanded a Playlist
						if (newList != null) {
							// Update the cached Playlist and notify listeners
							Intent outIntent = new Intent();
							outIntent.setAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							outIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before the broadcast, as in LOAD.
							cachedPlaylist = newList;
							outIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", newList.id);
							// Notify receivers that a Playlist was expanded
							sendBroadcast(outIntent);
						}
						if (saveAfterExpanding) {
							// Status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(newList, saveFile);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// A null cached playlist yields ERROR_SAVING.
				savePlaylist(cachedPlaylist, filename);
			}
			else if ("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled through onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand() runs on the main thread while onHandleIntent() runs on the
				// worker, so cancellation reaches the running task through these volatile fields.
				// cancelled is only ever set to true, so it holds for the rest of this instance.
				cancelled = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent(), where CANCEL is a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
}
