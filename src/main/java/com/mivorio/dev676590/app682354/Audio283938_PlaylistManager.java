/*
 * Runs playlist load, expand, save and cancel requests on a background worker thread. Each outcome
 * is reported as a broadcast, and a PlaylistStatus is stored in private SharedPreferences so other
 * components can query it through the static helpers. onHandleIntent dispatches on the intent
 * action: LOAD reads a file through a PlaylistLoader and rejects it when it is too old, EXPAND
 * builds a larger playlist from string-array resources starting from the current playlist, and
 * SAVE writes the current playlist. CANCEL is acted on in onStartCommand, and the static
 * currentPlaylist is replaced after each successful load or expansion.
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

public class Audio283938_PlaylistManager extends IntentService {

	/**
	 * Set only by a CANCEL intent. The fields are volatile because onStartCommand and onDestroy
	 * run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status passed to setStatus, read by the error and NOT_LOADED
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the playlist outlives any single service instance and is shared between LOAD,
	 * EXPAND and SAVE requests.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load is neither cancelled nor failed and its timestamp is
	 * within maxAgeMs, setting the matching status on every path. A maxAgeMs of zero or less
	 * disables the age check. With the default 86,400,000 ms, a file stamped 25 hours earlier
	 * gives ageMs 90,000,000, which is STALE and returns null. A timestamp later than now gives a
	 * negative age and is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist ret = null;
		
		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() &&
					!loader.isFailed()) {
					final long ageMs = now - loader.timestamp;
					if ((maxAgeMs > 0) && ((ageMs < 0) || (ageMs > maxAgeMs))) {
						setStatus(PlaylistStatus.STALE); // Too old, not returned
					} else {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					// Only a failed load lands here; a cancelled load leaves the status at
					// LOADING, and onHandleIntent reports the cancellation itself.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// TODO Report error?
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return ret;
	}

	/**
	 * Reads the persisted value, so it reflects the last status written by any instance of this
	 * service, and it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences	prefs = c.getSharedPreferences("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * The only successful path returns early after the SAVED broadcast. A null playlist, a null or
	 * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Send a PLAYLIST_SAVED broadcast
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					// TODO Report error?
					e.printStackTrace();
				}
			}
		}
		// not handled by above
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored status is in place before the caller sends its
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences	prefs = getSharedPreferences("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString("STATUS", s.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Carries the current status so receivers can tell which failure occurred; the filename and
	 * playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Like the other status helpers, this depends on the persisted value, not on this instance's
	 * field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = getStatus(c);
		return ((stat == PlaylistStatus.LOADING) || 
				(stat == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus stat = getStatus(c);
		return ((stat == PlaylistStatus.SAVING) || 
				(stat == PlaylistStatus.EXPANDING));
	}

/**
 * The name given to IntentService is used for its worker thread.
 */
public Audio283938_PlaylistManager() {
	 super("Audio283938_PlaylistManager");
  }

  /* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
  @Override
  public void onCreate() {
	  super.onCreate();
  }
	 
  /* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
  @Override
  public void onDestroy() { // cancel any loader/expander
	  // A save in progress is left to finish. Only a pending or running loader outside SAVING status is
	  // marked cancelled.
	  if ((status != PlaylistStatus.SAVING) &&
		  	  (loader != null) && 
		  (loader.isPending() ||
			  loader.isRunning())) {
		  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	  }
	  // Cancelling the expander lets a running expansion end early, and the EXPAND branch then
	  // reports CANCELLED_EXPANDING.
	  if ((expander != null) && (expander.isRunning() || expander.isPending())) {
		  expander.cancel();
	  }
	  super.onDestroy();
  }

  
  /* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
  @Override
  protected void onHandleIntent(Intent intent) {
	  // Requests are handled one at a time, in arrival order, on the worker thread.
	  if (intent != null) {
		  final String action = intent.getAction();
		  if ("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.action.LOAD".equals(action)) {
			  setStatus(PlaylistStatus.LOADING);
			  final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
			  // The default maximum age is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
			  final long maxAgeMs = intent.getLongExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", (24L * 60L * 60L * 1000L));
			  if ((filename == null) || "".equals(filename)) {
				  setStatus(PlaylistStatus.ERROR_LOADING);
				  broadcastError(filename, null);
			  } else { // Try to load
				  Playlist p = loadPlaylist(filename, maxAgeMs);
				  // Cancellation is checked before the result, so a cancelled request is reported
				  // as CANCELLED_LOADING even if a playlist came back.
				  if (cancelled || (loader != null) && loader.isCancelled() || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
			  		} else if (p != null) {
					// Send a PLAYLIST_LOADED broadcast
					if (p != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.broadcast.PLAYLIST_LOADED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist changes only when a load succeeds; a failed load keeps
						// the previous one.
						currentPlaylist = p;
						responseIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(responseIntent);
					}
				} else {
					// Send a PLAYLIST_NOT_LOADED broadcast
					Intent responseIntent = new Intent();
					responseIntent.setAction("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Passes the status set by loadPlaylist, such as STALE or NOT_FOUND, so
					// receivers can tell why nothing was loaded.
					responseIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS", status.name());
					responseIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(responseIntent);
				}
			}
		  } else if ("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.action.EXPAND".equals(action)) {
			  setStatus(PlaylistStatus.EXPANDING);
				// Takes a local snapshot so that a setCurrentPlaylist call during the expansion
				// cannot change the source.
				final Playlist source = currentPlaylist;
				if (source != null) {
				Playlist expanded = null;
				final String playlistId = source.id;
				final int filesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (source != null) { // Try to expand
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(source.id, source.title);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = source.description;
							expander.imageUrl = source.imageUrl;
							expander.author = source.author;
							expander.link = source.link;
							expanded = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// This status can only have been set by the check before expanding, which has
				// already broadcast it, so nothing is sent twice.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported above, before expanding started.
				} else if ((expander != null) && expander.isCancelled()) {
					// The expander was cancelled while running, through a CANCEL intent or through
					// onDestroy.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Send a PLAYLIST_EXPANDED broadcast
					if (expanded != null) {
						Intent responseIntent = new Intent();
						responseIntent.setAction("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the source before the broadcast, so
						// receivers that read currentPlaylist see the new one.
						currentPlaylist = expanded;
						responseIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						sendBroadcast(responseIntent);
					}

					// Saving runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING, and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expanded, filename);
					}
				} else {
					// Reached when getResources returned null or the expander built nothing.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				} else {
					// There was no current playlist to expand, so the error carries no playlist
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
		  } else if ("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.action.SAVE".equals(action)) {
			  setStatus(PlaylistStatus.SAVING);
			  // A null currentPlaylist makes savePlaylist report ERROR_SAVING.
			  savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME"));
		  } else if ("com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.action.CANCEL".equals(action)) {
			  // Cancelling is handled in onStartCommand
		  }
	  }
  }


  /* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
  	// This runs on the main thread before the intent is queued, so a CANCEL reaches a running job
  	// at once instead of waiting behind it in the queue.
  	if ((intent != null)&& 
  			"com.mivorio.dev676590.app682354.Audio283938.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
  		cancelled = true;
  		if (loader != null) {
  			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
  		}
  		if (expander != null) {
  			expander.cancel();
  		}
  		stopSelf();
  	}
   // CANCEL intents are still passed on and queued; onHandleIntent does nothing with them.
   return super.onStartCommand(intent, flags, startId);
  }
}
