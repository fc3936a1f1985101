/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the action string of each intent. Each step records its progress as a PlaylistStatus
 * in a field and in private SharedPreferences under "STATUS", so the static getStatus, isLoading,
 * isExpanding and isSaving helpers can read it from any Context. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which EXPAND and SAVE read, so EXPAND needs an earlier LOAD
 * or setCurrentPlaylist. Results go out as default-category broadcasts, and failures go through
 * broadcastError. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging
 * the loader and expander in use.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio283936_PlaylistManager extends IntentService {
	/**
	 * Last value passed to setStatus. Fields are volatile because onStartCommand and onDestroy run
	 * on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus	status;
	/**
	 * Set only by a CANCEL intent. LOAD and EXPAND check it after their work is done.
	 */
	private volatile boolean		cancelled;
	/**
	 * Loader in use by the latest load or save, kept so that cancel and destroy can reach it.
	 */
	private volatile Playlist.PlaylistLoader	playlistFile;
	private volatile Playlist.PlaylistExpander	playlistExpander;

	/**
	 * Static, so it outlives each service instance and is shared with the rest of the app through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist		currentPlaylist;

	public Audio283936_PlaylistManager() {
		super("Audio283936_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only if the load succeeded and the file is young enough, and null
	 * otherwise. Every non-cancelled outcome sets a status, but a cancelled load leaves the status
	 * at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist	pl = null;

		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the playlist's age.
				final long currentTimeMS = System
						.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()) {
					if (!playlistFile.isFailed()) {
						final long playlistAgeMS = currentTimeMS
								- playlistFile.timestamp;
						// A max age of 0 or less turns the age check off. For example, with the
						// default 86,400,000 ms limit and a timestamp 7,200,000 ms old, the
						// playlist is FRESH. A timestamp in the future gives a negative age and
						// counts as STALE.
						if ((maxPlaylistAge <= 0)
								|| ((playlistAgeMS >= 0) && (playlistAgeMS <= maxPlaylistAge))) {
							pl = playlistFile.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, kept apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus	playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager", Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			final String	status = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}

		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING. On success the
	 * early return skips the error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistFile. Because the status is SAVING here, onDestroy leaves this
			// loader running.
			playlistFile = new Playlist.PlaylistLoader(pl);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				final Intent intent = new Intent();
				intent.setAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// if we get here, then there was a problem saving
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS",
						newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the error status first. The filename and ID
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent errIntent = new Intent();
		errIntent.setAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.ERROR");
		errIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			errIntent.putExtra(
					"com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistID != null) {
			errIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		sendBroadcast(errIntent);

	}

	/**
	 * These helpers read the stored status, so they work from outside the service. isLoading and
	 * isSaving also return true while EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus	status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus	status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus	status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is cancelled by setting its state directly, except during a
		// save, so that a save in progress is not cut off.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)
				&& ((playlistFile.isPending()) || (playlistFile.isRunning()))) {
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& ((playlistExpander.isPending()) || (playlistExpander.isRunning()))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any checks, so outside callers see the load as started.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// The default max age is 60*60*24*1000 = 86,400,000 ms, which is one day.
				final long maxPlaylistAge = intent
						.getLongExtra(
								"com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS",
								(60 * 60 * 24 * 1000L));
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist	pl = loadPlaylist(filename, maxPlaylistAge);

					// Cancellation is checked only after loadPlaylist returns. A set cancelled
					// flag, a cancelled loader or an expander left cancelled from an earlier
					// EXPAND all give CANCELLED_LOADING instead of a result broadcast.
					if (cancelled
							|| ((playlistFile != null) && (playlistFile
									.isCancelled()))
							|| ((playlistExpander != null) && (playlistExpander
									.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (pl != null) {
							if (pl != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);

								// currentPlaylist is set before the broadcast, so receivers can
								// read it through getCurrentPlaylist.
								currentPlaylist = pl;
								broadcastIntent
										.putExtra(
												"com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
												filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// A null playlist without cancellation sends NOT_LOADED with the
							// status left by loadPlaylist, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent
									.putExtra(
											"com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent.putExtra(
									"com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
									filename);

							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist	pl = Audio283936_PlaylistManager.currentPlaylist;
				// Expanding needs a current playlist. Without one, the error carries neither a
				// filename nor an ID.
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The ID is kept before pl is replaced, so error broadcasts name the playlist
					// that was being expanded.
					final String playlistID = pl.id;

					// All four array IDs must be supplied, because a missing extra yields 0, which
					// is not a valid resource ID.
					final int filesResID = intent
							.getIntExtra(
									"com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID",
									0);
					final int titlesResID = intent
							.getIntExtra(
									"com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descResID = intent
							.getIntExtra(
									"com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int typesResID = intent
							.getIntExtra(
									"com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
					// The save needs the flag and a filename that is not "". A null filename still
					// passes this test, and savePlaylist then ends it with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)
							&& (intent
									.getBooleanExtra(
											"com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false)));

					// A cancel that arrived before this point skips building. pl becomes null, so
					// no other branch below broadcasts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						pl = null;
					} else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The new expander takes the old ID and title. The four resource
							// arrays are passed in the order files, titles, descriptions, types.
							playlistExpander = new Playlist.PlaylistExpander(
									pl.id, pl.title);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(filesResID);
								String[] titles = res
										.getStringArray(titlesResID);
								String[] descriptions = res
										.getStringArray(descResID);
								String[] types = res
										.getStringArray(typesResID);

								// The expander starts from the current playlist's description, image URL,
								// author and link.
								playlistExpander.imageUrl = pl.imageUrl;
								playlistExpander.author = pl.author;
								playlistExpander.description = pl.description;
								playlistExpander.link = pl.link;
								
								pl = playlistExpander.expand(files,
										titles, descriptions, types).build();
							} else {
								pl = null;
							}
						} else {
							pl = null;
						}
					} else {
						pl = null;
					}

					// An expander cancelled during expand wins over any result, and the error uses
					// the saved ID.
					if ((playlistExpander != null && (playlistExpander
							.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (pl != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the current one before the broadcast,
							// which carries its ID.
							Audio283936_PlaylistManager.currentPlaylist = pl;
							broadcastIntent.putExtra(
									"com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID",
									pl.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving comes after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
			} else if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves whatever playlist is current. A null one ends as ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if this is a cancel intent then set the proper state
		if ((intent != null)
				&& ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.CANCEL".equals(intent
						.getAction()))) {
			// This runs on the main thread when the intent arrives, so it can flag work already
			// running in onHandleIntent. stopSelf then leads to onDestroy.
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}

		// CANCEL intents are queued as well, and they do nothing once they reach onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
