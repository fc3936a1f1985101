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
 * An {@link IntentService} subclass for handling asynchronous manipulation of playlists in a
 * service on a separate handler thread.
 */
public class Audio283914_PlaylistManager extends IntentService {
	/**
	 * Status lives in its own preferences file so any component can read it through getStatus
	 * without talking to the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager";
	private static final String Audio283914_STATUS = "STATUS";
	/**
	 * One day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Used when a load intent carries no max-age
	 * extra.
	 */
	private static final long Audio283914_DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	private static final String PLAYLIST_LOAD = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_EXPAND = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.action.EXPAND";
	private static final String PLAYLIST_SAVE = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_CANCEL = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev676590.app682354.Audio283914.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives each service instance. IntentService stops itself when its
	 * queue drains, and getPlaylist still returns the last loaded or expanded playlist.
	 */
	private static Playlist playlist = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio283914_PlaylistManager() {
		super("Audio283914_PlaylistManager");
	}

	/**
	 * Get the currently loaded playlist.
	 *
	 */
	static Playlist getPlaylist() { return playlist; }

	/**
	 * Restore a previously saved version of the playlist.
	 *
	 * @param filename Standard playlist file
	 * @param max_age_millisecs Maximum age in milliseconds; 0 = never too old
	 * @return Playlist loaded from file, or null if it doesn't exist or has aged past the specified age
	 */
	private Playlist loadPlaylist(String filename, long max_age_millisecs) {
		Playlist ret = null;
		storage = new Playlist.PlaylistLoader();

		if (storage != null) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			try {
				// The time is sampled before the header is read, so the read itself does not add
				// to the file's age.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				// If the header read failed, ERROR_LOADING is set here. If it was cancelled, no
				// status is set here and the caller reports the cancellation.
				if (!storage.isCancelled() && !storage.isFailed()) {
					// Figure out how old it is
					long age = now - storage.timestamp;
					// A max age of 0 or less turns the check off. A negative age means the
					// timestamp is in the future, and that counts as stale. Example: with the
					// maximum at 86,400,000, a timestamp 90,000,000 ms before now is STALE.
					if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Load it
						ret = storage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (storage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Doesn't exist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	/**
	 * Returns current playlist status.
	 *
	 * @param context The application context
	 * @return Current playlist status (this will be {@link PlaylistStatus#UNKNOWN UNKNOWN} if the state has not been determined)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains(Audio283914_STATUS)) {
				// valueOf throws if the stored text names no constant. The default is never used,
				// because contains has already confirmed the key.
				ret = PlaylistStatus.valueOf(sharedPrefs.getString(Audio283914_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}

	/**
	 * Sets a new playlist as the current one.
	 *
	 * @param newPlaylist New playlist object to use
	 */
	static void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}


	/**
	 * Save the specified playlist to a file.
	 *
	 * @param playlist The playlist to be saved
	 * @param filename Standard playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
		// broadcast instead of throwing.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					// SAVED and its broadcast happen only after write returns. An IOException
					// leaves ERROR_SAVING instead.
					storage.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Set the playlist status. This saves the status in a shared preference so that
	 * it can be read by anything that needs to know the current status of the playlist.
	 *
	 * @param newStatus The new status to be set
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory copy is what broadcastError and onDestroy read.
		status = newStatus;

		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(Audio283914_STATUS, newStatus.name());
				// commit blocks until the value is written. This runs on the worker thread, since
				// setStatus is only reached from onHandleIntent.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast one of the various error messages
	 *
	 * @param filename The playlist filename, if known when this is called
	 * @param playlist_id The playlist ID, if it was known when this is called
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries the current status, so callers set the specific error status
		// before calling this.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Returns true if the playlist is being expanded.
	 *
	 * @param context The application context
	 * @return True if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is being loaded or expanded.
	 *
	 * @param context The application context
	 * @return True if the playlist is being loaded or expanded
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is being saved or expanded.
	 *
	 * @param context The application context
	 * @return True if the playlist is being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader is left to finish. A pending or running load is marked
		// cancelled, and an active expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isPending() || storage.isRunning())) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD.equals(action)) {
				// LOADING is stored before the filename check so isLoading reports true as soon as
				// the request is taken.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Pass 0 to accept a file of any age.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, Audio283914_DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					// A cancel can arrive through onStartCommand at any time. It is checked after
					// the load, so even a finished read is discarded and reported as
					// CANCELLED_LOADING.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced only on a successful,
								// uncancelled load. A stale, missing or failed file leaves the
								// previous one in place.
								playlist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Receivers get the status set by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING, so they can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the current shared playlist. If none is loaded, it fails with
				// ERROR_EXPANDING and no id.
				Playlist p = getPlaylist();
				String playlistId = null;
				if (p != null) {
					playlistId = p.id;
					// All four array resource ids must be supplied. The default 0 is not a valid
					// id, and getStringArray throws Resources.NotFoundException for it.
					int playlist_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int playlist_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int playlist_descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int playlist_track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the flag and a filename that is not empty. A
					// null filename passes this test and is rejected later in savePlaylist.
					final boolean saveAfterExpanding = !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist loadedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, p.id);
					} else if (p != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] playlist_filenames = resources.getStringArray(playlist_files);
								String[] playlist_titlestrings = resources.getStringArray(playlist_titles);
								String[] playlist_descriptionstrings = resources.getStringArray(playlist_descriptions);
								String[] playlist_tracktypestrings = resources.getStringArray(playlist_track_types);
								// Header fields are copied from the current playlist; only the
								// tracks come from the resource arrays.
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;
								expander.author = p.author;
								expander.link = p.link;

								loadedPlaylist = expander.expand(playlist_filenames, playlist_titlestrings, playlist_descriptionstrings, playlist_tracktypestrings).build();
							}
						}
					}
					// A cancel during expand wins over any result, and the shared playlist
					// stays unchanged.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported before expansion started.
					} else if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, playlistId);
					} else {
						if (loadedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
						}

						if (loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							sendBroadcast(broadcastIntent);
						} else {
							broadcastError((String) null, playlistId);
						}
						// The save runs after the EXPANDED broadcast, so receivers may see
						// EXPANDED followed by SAVING and SAVED.
						if ((loadedPlaylist != null) && saveAfterExpanding) {
							savePlaylist(loadedPlaylist, saveToFilename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			} else if (PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// This saves whichever shared playlist is current; if there is none, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (PLAYLIST_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}

		}
	}

	/**
	 * Handles cancel requests right away on arrival, before the queued work
	 * reaches the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			if (PLAYLIST_CANCEL.equals(intent.getAction())) {
				// The flag is set on the main thread and read by the worker between steps of the
				// current request.
				cancelled = true;
				if (storage != null) {
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which ends the worker's queue, so requests
				// still waiting are not handled.
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
