/*
 * An IntentService that loads, expands and saves a single playlist, kept in a static field, and
 * announces each outcome by broadcast. onHandleIntent runs queued LOAD, EXPAND and SAVE intents
 * one at a time on the service's worker thread and routes them through loadPlaylist and
 * savePlaylist. Every step is recorded by setStatus, both in memory and in SharedPreferences, so
 * the static status queries work from any component. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running loader or expander. onDestroy cancels them too.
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

public class Audio283912_PlaylistManager extends IntentService {
	/**
	 * Shared with the rest of the app through getPlaylist and setPlaylist. It is replaced only
	 * after a successful LOAD or EXPAND, before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because these are assigned on the worker thread but read and cancelled from
	 * onStartCommand and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcasts report this field, so setStatus must run
	 * before any broadcast that reads it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio283912_PlaylistManager() {
		super("Audio283912_PlaylistManager");
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader reports
	 * cancelled or an error; a cancel leaves the status as it was, an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxTimeDiff) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured at request time. With
				// maxTimeDiff 86400000 and a file saved 25 hours earlier, timeDiff is 90000000,
				// which exceeds the limit, so the result is STALE. A maxTimeDiff of zero or less
				// turns the check off.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
			
				// A cancelled loader matches neither branch, so the caller sees null and detects
				// the cancel through loader.isCancelled().
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timeDiff = currentTime - loader.timestamp;
				
					// A saved playlist older than the allowed age (or dated in the future) is not used.
					if (maxTimeDiff > 0 && (timeDiff < 0 || timeDiff > maxTimeDiff)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it works even when the service is not running; it returns
	 * UNKNOWN until a status has been stored. A stored name that is not a PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = ctx.getSharedPreferences("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING; only a successful save returns early with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Kept in the loader field; while the status is SAVING, onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
				
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					
					broadcast.setAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from the current field, and every caller sets an error or cancel
	 * status just before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		sendBroadcast(broadcast);
	}
	
	/**
	 * These predicates read the persisted status, so they reflect the last recorded step even
	 * after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Only a pending or running load is marked cancelled; a loader used for saving is not
		// interrupted.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
				long maxTimeDiff = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxTimeDiff);
					
					// A cancel is detected by any of three signals: the CANCEL flag, the loader's
					// state, or the expander's state. Any one of them turns the result into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								
								broadcast.setAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is assigned before sending, so receivers
								// that call getPlaylist get the new one.
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
					
							broadcast.setAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever playlist is current, so a LOAD or setPlaylist
				// must come first. Intents are handled in order, so a LOAD queued earlier has
				// finished by now.
				Playlist source = currentPlaylist;
				Playlist playlist = null;
				
				if (source != null) {
					String playlistId = source.id;
					
					// Each ID defaults to 0, and getStringArray throws Resources.NotFoundException
					// for an ID that does not exist, so callers must supply all four.
					int filesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
					
					// A null filename passes this test; if the save flag is set, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A CANCEL that arrived before this point skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						Resources res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The expanded playlist keeps the source's play modes, image URL and link.
								expander.shuffleMode = source.shuffleMode;
								expander.imageUrl = source.imageUrl;
								expander.repeatMode = source.repeatMode;
								expander.link = source.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancellation before the expand started was already reported above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							Intent broadcast = new Intent();
							
							broadcast.setAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}
						
						// Saving follows the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so the error carries
					// no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, unlike
				// onHandleIntent, which waits for the job ahead of it. That is why a CANCEL can
				// reach work already in progress.
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		
		// The base class queues every intent for onHandleIntent, CANCEL included, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
