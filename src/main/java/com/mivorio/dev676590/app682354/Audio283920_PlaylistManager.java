/*
 * Runs playlist work one request at a time on an IntentService worker thread: LOAD reads a file
 * into a playlist, EXPAND rebuilds the current playlist from four resource string arrays, and SAVE
 * writes it out. The static currentPlaylist is the playlist shared between these actions and with
 * other classes, so EXPAND and SAVE act on whatever the last LOAD, EXPAND or setCurrentPlaylist
 * left there. Each step records its status in a field and in shared preferences, where readStatus
 * and the is… helpers read it without a service instance. Results go out as broadcasts. CANCEL is
 * handled on the main thread in onStartCommand, which flags the running loader or expander.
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
 * 
 * Manages the loading, expanding, and saving of the current {@link Playlist} in a background thread.
 * <ul>
 * <li>To load a {@link Playlist} from a file, send the LOAD action.</li>
 * <li>To expand it, send the EXPAND action.</li>
 * <li>To expand it and then save it, set the SAVE_AFTER_EXPANDING extra of the EXPAND intent to true.</li>
 * <li>To save it without expanding it, send the SAVE action.</li>
 * </ul>
 *
 */
public class Audio283920_PlaylistManager extends IntentService {
	
	//---------------------------------------------------------------------------------------------
	// Fields
	//---------------------------------------------------------------------------------------------
	
	/** Used to load and save playlists. */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/** Used to expand playlists. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** The current playlist being managed. */
	static private Playlist currentPlaylist;
	
	/** The current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set to true when a CANCEL action is received. */
	private volatile boolean cancelRequested;
	
	//---------------------------------------------------------------------------------
	// Public Methods
	//---------------------------------------------------------------------------------
	
	static Playlist getCurrentPlaylist() {
		return Audio283920_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Reads the status from shared preferences.
	 * 
	 * @param context the Context whose shared preferences are to be read.
	 * @return the current PlaylistStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when the preferences hold no STATUS key yet, for example before the
		// service has handled any request.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name and the STATUS key must match the ones setStatus writes, or
		// readers only ever see UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored string is not the name of
				// a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * The playlist set here is the one a later EXPAND expands or a later SAVE writes.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio283920_PlaylistManager.currentPlaylist = playlist;
	}

	//---------------------------------------------------------------------------------
	// Private Methods
	//---------------------------------------------------------------------------------
	
	/**
	 * Loads a playlist file, returning null if it is missing, stale, cancelled or unreadable.
	 * A max age of zero or less accepts a file of any age.
	 */
	private Playlist loadPlaylistFile(String filename, long lastModifiedMaxAge) {
		
		Playlist playlist = null;
		// The loader is kept in a field so that onStartCommand and onDestroy can mark it cancelled
		// while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so time spent reading the file is not added to
				// its age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// With the default max age of 86,400,000 ms, a timestamp two hours old gives
					// 7,200,000, which is FRESH. A timestamp later than now gives a negative age,
					// which is STALE.
					long fileAge = now - playlistLoader.timestamp;
					if (lastModifiedMaxAge <= 0 || ((fileAge >= 0) && (fileAge <= lastModifiedMaxAge))) {
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean success = false;
		
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING branch
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					// If save throws, success stays false and the SAVING status is replaced by
					// ERROR_SAVING below.
					playlistLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent saveIntent = new Intent();
					saveIntent.setAction("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
					saveIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(saveIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set and the value is also persisted. commit writes synchronously, so readStatus
	 * in another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so each caller sets the error status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent saveIntent = new Intent();
		saveIntent.setAction("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.broadcast.ERROR");
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			saveIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			saveIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(saveIntent);
	}
	
	/**
	 * The three is… helpers read the persisted status rather than an instance field, so they
	 * answer without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (Audio283920_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio283920_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio283920_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	//---------------------------------------------------------------------------------------------
	// Service Lifecycle
	//---------------------------------------------------------------------------------------------
	
	public Audio283920_PlaylistManager() {
		super("Audio283920_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left to finish writing. Otherwise a running or
		// pending loader is marked CANCELLED so that it can stop.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// The default max age is 24 × 3600 × 1000 = 86,400,000 ms, one day. Passing zero
				// or less accepts a file of any age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylistFile(filename, maxAge);
					// Cancellation wins over a successful load: the loaded playlist is dropped and
					// currentPlaylist is left unchanged.
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent loadIntent = new Intent();
							loadIntent.setAction("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, so receivers
							// calling getCurrentPlaylist get the new playlist.
							Audio283920_PlaylistManager.currentPlaylist = playlist;
							loadIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadIntent);
						}
					}
					else {
						Intent notHeardIntent = new Intent();
						notHeardIntent.setAction("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notHeardIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is NOT_FOUND, STALE or ERROR_LOADING. A loader that
						// failed without throwing also sends ERROR_LOADING.
						notHeardIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
						notHeardIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notHeardIntent);
					}
				}
				else {
					// A missing or empty filename is reported as ERROR_LOADING. The FILENAME extra
					// is omitted when the filename is null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already in currentPlaylist. Without one it ends in
				// ERROR_EXPANDING with no id in the broadcast.
				final Playlist oldPlaylist = Audio283920_PlaylistManager.currentPlaylist;
				if (oldPlaylist != null) {
					final String playlistId = oldPlaylist.id;
					// A missing resource extra leaves 0, which getStringArray rejects by throwing
					// Resources.NotFoundException.
					final int requestedFilesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
					final int requestedTitlesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int requestedDescriptionsResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int requestedTrackTypesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String newFilename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
					// Saving needs the flag set and a filename that is not empty. A null filename
					// still passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(newFilename) && intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					playlist = null;
					// A CANCEL that arrived before expansion starts ends the request here, without
					// building anything.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so that a CANCEL arriving during
							// expand can call cancel on it.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								final String[] filenames = resources.getStringArray(requestedFilesResId);
								final String[] titles = resources.getStringArray(requestedTitlesResId);
								final String[] descriptions = resources.getStringArray(requestedDescriptionsResId);
								final String[] trackTypes = resources.getStringArray(requestedTrackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// The old playlist's description, image URL, author and link are copied
								// so the expanded playlist keeps them.
								expander.description = oldPlaylist.description;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.author = oldPlaylist.author;
								expander.link = oldPlaylist.link;
								playlist = expander
									.expand(filenames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
					
					// Cancellation is checked again after expand: a cancelled result is dropped
					// and currentPlaylist keeps the old playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent expandIntent = new Intent();
								expandIntent.setAction("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with LOAD, the shared playlist is swapped before receivers
								// are told about it.
								Audio283920_PlaylistManager.currentPlaylist = playlist;
								expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(expandIntent);
							}
							
							// Saving runs after the EXPANDED broadcast. The status then moves on
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, newFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist
				// broadcasts ERROR_SAVING with the filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist currPlaylist = Audio283920_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				savePlaylist(currPlaylist, filename);
			}
			else if ("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect at once
		// rather than waiting behind the request being handled.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio283920.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelRequested is never reset. Every later LOAD with a filename, or EXPAND with
				// a current playlist, handled by this instance therefore ends as cancelled.
				cancelRequested = true;
				if (playlistLoader != null) {
					// The loader has no cancel method in use here, so its state is set directly.
					// The load loop and isCancelled see it through this shared field.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent takes no action
		// for it.
		return super.onStartCommand(intent, flags, startId);
	}

}
