/*
 * Runs a screen that lists audio tracks in a RecyclerView through AudioListAdapter and controls
 * playback through a bound AudioService, sending it play, pause, stop, previous and next intents.
 * onStart binds AudioService and AudioCacheService and registers three receivers, and onStop
 * unbinds and unregisters them. Service broadcasts update the seek bar, title and play/pause
 * buttons, then start a CacheStatusTask that rewrites the per-track cache states in the
 * background. An expandable playlist is loaded, expanded and saved through
 * Audio283901_PlaylistManager; its reply broadcasts swap in the manager's current playlist and
 * attach it to the service. Shuffle and repeat modes are stored in shared preferences. Row context
 * menus open track info dialogs, control cache downloads and set a track as ringtone, notification
 * or alarm sound after permission checks.
 */
package com.mivorio.dev676590.app682354;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for the transport and mode buttons. It is also the row click
 * and context-menu listener for AudioListAdapter, so the adapter calls back with a row position.
 */
public class Audio283901 extends MivorioActivity implements View.OnClickListener,
		AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener {
	private static boolean firstRun = true;

	// Reconciles the cache states of the playlist items with the current playback
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Must be set before execute(). Every step of doInBackground and onPostExecute reads the
		 * playlist, services and list view through this reference.
		 */
		Audio283901 activity;

		@Override
		protected Object doInBackground(Object[] args)
		{
			// Set whenever a cache entry is changed, so onPostExecute redraws the rows only when
			// something moved.
			boolean result = false;
			Playlist playlist = activity.playlist;
			if(playlist != null && activity.audioCacheService != null)
			{
				// Both preferences are read once per run, so every track in this pass is judged by
				// the same settings.
				boolean autoDelete = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if(activity.audioService != null)
				{
					// The service's current item only counts when the service plays this same
					// playlist. Otherwise each track is compared with AudioItem.empty().
					boolean isSamePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (isSamePlaylist)? activity.audioService.getCurrentItem(): AudioItem.empty();
					int tracks = playlist.size();
					// isCancelled is checked on every pass. A newer task, started by the next
					// state broadcast, can then stop this one between two tracks.
					for(int i = 0; i < tracks && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if(activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A downloaded track is marked unavailable unless caching is on
								// and its cache file still exists. For example, with caching on
								// and the file deleted, exists() is false, so the inner test fails
								// and setAvailable(uri, false) runs. With caching off, every
								// downloaded track is marked unavailable.
								if(cacheItem.downloaded && !(autoDelete && activity.audioCacheService != null &&
										uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists()))
								{
									activity.audioCacheService.setAvailable(uri, false);
									result = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto-download on, a QUEUED track starts downloading here if
								// it is cacheable and not a live stream. The flags passed are the
								// same as for the plain download in context group 12.
								if(autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if(item.isCacheable() && !item.source.isLiveStream())
									{
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
								{
									// A track left in PLAYING or STREAMING is reset to STOPPED
									// once the service has moved to another track or another
									// playlist.
									if(!isSamePlaylist || !isCurrentItem)
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The service's current track takes the state the player reports:
							// STREAMING or PLAYING while it plays, and PAUSED when it is paused. A
							// stopped player leaves the state set by the checks above.
							if(isSamePlaylist && isCurrentItem)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										result = true;
									}
									else
									{
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										result = true;
									}
								}
								else if(activity.audioService.isPaused())
								{
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the availability of downloaded files is
					// checked. Playing states are left untouched because there is no player to
					// compare against.
					int tracks = playlist.size();
					for(int i = 0; i < tracks && !isCancelled(); ++i)
					{
						AudioItem item = playlist.getItem(i);
						if(item != null)
						{
							String uri = item.uri;
							if(activity.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if(cacheItem.downloaded && !(autoDelete && activity.audioCacheService != null &&
										uri != null && uri.length() > 0 && new File(activity.audioCacheService.getPath(uri)).exists()))
								{
									activity.audioCacheService.setAvailable(uri, false);
									result = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			Boolean b = (Boolean)result;
			// The redraw is skipped when the task was cancelled, when nothing changed, or when the
			// list view is gone.
			if(!isCancelled() && b && activity.playlistView != null)
			{
				AudioListAdapter adapter = (AudioListAdapter)activity.playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Shared by all instances. isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It is saved as StatusText across recreation and compared
	 * with the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * Stays -1 when onCreate gets no default display.
	 */
	private int displayRotation = -1;
	private boolean showShareAction = true;
	/**
	 * Set when refresh progress is asked for before the refresh menu item exists.
	 * onCreateOptionsMenu starts the progress once the item is found. It is also saved across
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;
	/**
	 * Refresh item found in onCreateOptionsMenu, or null when that item was removed.
	 * showRefreshProgress and hideRefreshProgress expand and collapse it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * These four flags decide which optional entries onCreateItemContextMenu adds and which groups
	 * onContextItemSelected acts on. With these starting values, share is the only one of the four
	 * that is offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles Audio283901_PlaylistManager replies. A loaded or expanded playlist replaces the
	 * shown one. A playlist that could not be loaded is expanded from the resource arrays. An
	 * expansion error ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced. It is true when the service has
				// no playlist or plays the one shown now, and in that case the new instance is
				// pushed to the service below.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				// The stored modes overwrite whatever modes the loaded playlist carried, so the
				// preferences win over the file.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expanded = Audio283901_PlaylistManager.getCurrentPlaylist();
				if(expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The playlist is attached to the service before the view refresh. Any current
					// index and playback state copied from the service are then in place when the
					// adapter draws the rows.
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Only the loaded branch saves here. The expanded branch skips it because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// If the service is paused on this playlist, the elapsed time starts blinking
					// again around the new list.
					if(audioService != null && isPlayingThisPlaylist())
					{
						if(audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if(blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be used, so a fresh expansion from the resource arrays
				// starts and the refresh progress is shown.
				expandPlaylist();
			}
			else if("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as the loaded branch, except that nothing is saved and the seek
				// bar is not touched.
				boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist expanded = Audio283901_PlaylistManager.getCurrentPlaylist();
				if(expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if(isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the refresh progress ends
				// either way.
				hideRefreshProgress();
			}
			else if("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String name = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
				if(name != null)
				{
					// valueOf throws for a name that is not a PlaylistStatus constant. Only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus result = PlaylistStatus.valueOf(name);
					switch(result)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts onto the controls and then reconciles the cache states.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Every broadcast is dropped unless the service is playing this activity's playlist.
			// Playback of another playlist therefore does not move this screen's bar or title.
			boolean isPlaying = isPlayingThisPlaylist();

			if(!isPlaying)
			{
				return;
			}

			if("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
				intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
				// valueOf throws when the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch(state)
				{
				// A track is about to play. Show its now-playing text and the pause button, stop
				// blinking with the time left visible, and reset the progress to 0:00.
				case Preparing:
					{
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if(progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
				// The play button comes back and the BlinkTimer starts flashing the elapsed time.
				case Paused:
					{
						updatePlayPauseButtons(false);
						if(blinker != null)
						{
							blinker.start();
						}
					}
					break;
				case Stopped:
					{
						// onStop clears progressBar, so it is looked up again before being reset.
						if(progressBar == null)
						{
							progressBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(progressBar != null)
						{
							progressBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked, unless it already shows the no_track text,
						// which then stays.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					{
						// While playing, updateSeekBar also posts progressUpdater, which keeps the
						// bar moving once a second.
						updateSeekBar();
						updatePlayPauseButtons(true);
						if(blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
				default:
					break;
				}
				// Every handled broadcast redraws all rows, whatever state arrived.
				RecyclerView.Adapter rva = playlistView.getAdapter();
				if(rva != null)
				{
					rva.notifyDataSetChanged();
				}

				// Brings the cache states in line with the player, and downloads queued tracks.
				if(statusTask != null)
				{
					// The old task is cancelled first so at most one reconciliation runs at a
					// time. A new object is needed because an AsyncTask instance can only be
					// executed once.
					statusTask.cancel(true);
				}
				statusTask = new CacheStatusTask();
				statusTask.activity = Audio283901.this;
				statusTask.execute();
			}

			else if("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action))
			{
				if(progressBar != null)
				{
					// The bar and the caption are both driven by the same SEEK_POSITION value,
					// which is 0 when the extra is absent.
					int seekPosition = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}

			else if("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
				String trackText = nowPlayingText;
				// A missing or empty text becomes the no_track string. A real text is blanked
				// instead when the service is stopped and the title is not already no_track.
				if(trackText == null || trackText.length() == 0)
				{
					trackText = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							trackText = "";
						}
					}
				}
				setTrackTitle(trackText);
			}

			else if("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title only when the broadcast carries a message.
				String message = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
				if(message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * The one cache reconciliation in flight. It is replaced on each state broadcast and cancelled
	 * and cleared in onStop.
	 */
	private CacheStatusTask statusTask;
	/**
	 * Set true as soon as onStart calls bindService, not on connection. This stops a second bind
	 * and lets onStop unbind.
	 */
	private boolean cacheServiceBound;
	/**
	 * Null until cacheServiceConnection connects. Context menu actions that can run earlier fall
	 * back to starting AudioCacheService with an intent.
	 */
	private AudioCacheService audioCacheService;
	String trackInfoShoutcast;
	/**
	 * Track whose info dialog 3 is fetching. It is saved as GettingTrackInfo and cleared when
	 * showTrackInfo runs or the fetch is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info fetch. It is cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * True while dialog 2 shows track info. It is set in showTrackInfo, cleared by OK or cancel,
	 * and saved so onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState and reapplied in
	 * onPrepareDialog after the description is laid out.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoDescription;
	/**
	 * Address of the last page that failed to parse. isNewHtml compares against it, and a live
	 * stream with that address skips the fetch. It is volatile so a write from another thread is
	 * seen here.
	 */
	volatile String lastBadHtml;
	/**
	 * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;

	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and row of a sound request waiting on a
	 * permission answer. -1 in both means nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * The request codes equal the context menu groups, so requestSoundSave passes its type
	 * straight to requestPermissions and onRequestPermissionsResult can switch on it.
	 */
	private static final int PERMISSION_WRITE_RINGTONE = 1;
	private static final int PERMISSION_WRITE_NOTIFICATION = 2;
	private static final int PERMISSION_WRITE_ALARM = 3;

	/**
	 * Tint for controls that are on. applyThemeColors replaces it, and inactiveColor is derived
	 * from it for shuffle and repeat when they are off.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBindRequested is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds if either one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * -1 until onCreate fills it from AppLabels.getLabelId. It selects the app label used in share
	 * text.
	 */
	int themeColor = -1;
	private AudioService audioService;
	/**
	 * On connect, takes the AudioService from the binder, syncs the seek bar and pause blink,
	 * reconciles the playlists, runs any pending playback and refreshes the mode icons.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			audioService = (AudioService)b.serviceRef.get();

			serviceBound = true;

			updateSeekBar();

			if(audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if(blinker != null)
				{
					blinker.start();
				}
			}

			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks takes this playlist. A service already on the same
				// playlist keeps its own instance, and the activity and adapter adopt it so both
				// share index and order. A different playlist in the service is left alone.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A playback request made before the service connected is carried out here,
				// starting from the first track.
				if(startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			Playlist.ShuffleMode shuffleMode = loadShuffleMode();
			updateShuffleIcon(shuffleMode);
			Playlist.RepeatMode repeatMode = loadRepeatMode();
			updateRepeatIcon(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * Keeps the cache service and asks it to load this activity's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder b = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)b.serviceRef.get();

			cacheServiceBound = true;
			audioCacheService.requestCache("Audio283901_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheLoader = null;
		}
	};

	// fields
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The shown playlist. It may be replaced by a loaded, expanded or service-owned instance, so
	 * code should read the field each time rather than keep a copy.
	 */
	private Playlist playlist;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Found lazily and cleared in onStop, so every user checks it for null or looks it up again.
	 */
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Asks for track 0 to play once a service and a playlist exist. onCreate clears it, and the
	 * service connection or refreshPlaylistView consume it.
	 */
	private boolean startPlaybackPending;
	/**
	 * True when the track resources must be expanded by the playlist manager. It decides whether
	 * loading, saving and refreshing go through the manager, and it is saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * One Toast reused by showToast, so quick mode changes replace its text.
	 */
	private Toast toast = null;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run on the
	 * main thread.
	 */
	private final Handler handler = new Handler();

	private CacheStore cacheLoader;

	/**
	 * Self-rescheduling tick. It copies the service position into the bar and caption, then posts
	 * itself again one second later only while the service is playing, so the loop ends on pause
	 * or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(progressBar != null)
				{
					int position = audioService.getPosition();
					// -1 is treated as no position and is shown as 0:00.
					if(position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Created in onCreate. It is started on pause and stopped, with the time made visible, on
	 * prepare, play, stop and onStop.
	 */
	private BlinkTimer blinker;
	/**
	 * Which way the next blink tick turns the time view: visible when true, invisible when false.
	 */
	private boolean blinkOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio283901_activity_title);

		// Blinks the elapsed time while playback is paused
		blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run()
			{
				if(currentTimeView != null)
				{
					if(blinkOn)
					{
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkOn = !blinkOn;
				}
			}
		});

		// The controls are inflated from the stub before any button is looked up, so findViewById
		// can find play, pause, prev, next, shuffle and repeat.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if(musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(-1);
			View view = musicControlsStub.inflate();
			if(view == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		// Each button is wired only if its view exists in the inflated layout.
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(Audio283901.this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(Audio283901.this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(Audio283901.this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(Audio283901.this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(Audio283901.this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(Audio283901.this);
		}

		playlistView = (RecyclerView)findViewById(R.id.recycler);

		// The RecyclerView does not re-measure itself when adapter contents change.
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);

		playlistView.setLayoutManager(layoutManager);

		if(themeColor == -1)
		{
			themeColor = AppLabels.getLabelId(this);
		}

		// A local that shadows the field. It is true when a saved info dialog or a pending info
		// fetch must come back, and it shortens the playlist max age below.
		boolean showingTrackInfo = false;

		if(savedInstanceState != null)
		{
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

			showingTrackInfo = pendingTrackItem != null || this.showingTrackInfo;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				// The saved title is shown at once, before the service reconnects and updates it.
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		startPlaybackPending = false;

		// While the manager is already loading or expanding, no new request is made. The playlist
		// arrives by broadcast, and only the refresh flag and progress are set up here.
		if(!Audio283901_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio283901_track_types, R.array.Audio283901_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Usually a stored playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms (one day)
				// old is accepted. With an info dialog to restore, 0 is passed instead.
				long maxAge = (!this.showingTrackInfo && !showingTrackInfo)? 24L * 60L * 60L * 1000L: 0L;
				loadPlaylist(maxAge);
			}
			else
			{
				// A playlist that needs no expansion is built directly from the four resource
				// arrays, with the stored modes and this class name, and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio283901/playlist_682354_676590_283901";
				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio283901_track_files, R.array.Audio283901_track_titles, R.array.Audio283901_track_descriptions, R.array.Audio283901_track_types);
				resourceBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.className = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// On a fresh start the expandable and refresh flags are recomputed. After recreation
			// the saved values already hold.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio283901_track_types, R.array.Audio283901_track_files);
				needRefreshAction = playlistExpandable;
			}
			if(Audio283901_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the toolbar theme's text colour.
		applyThemeColors(-1);
	}

	/**
	 * Sets activeColor from baseColor, or from the toolbar theme's primary text colour when
	 * baseColor is -1, and derives inactiveColor as the theme's secondary colour for it. Without
	 * the theme attribute, the previous activeColor is kept and inactiveColor equals it. Shuffle
	 * and repeat get the inactive tint until their icons are redrawn.
	 */
	private void applyThemeColors(int baseColor)
	{
		if(baseColor == -1)
		{
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(themeRes != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, themeRes);
				activeColor = ThemeUtils.getPrimaryTextColor(themedContext);
			}
		}
		else
		{
			activeColor = baseColor;
		}
		inactiveColor = activeColor;
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(themeRes != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, themeRes);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if(playIcon != null)
		{
			playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if(pauseIcon != null)
		{
			pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackText = (TextView)findViewById(R.id.track_title);
		if(trackText != null)
		{
			trackText.setTextColor(activeColor);
		}
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if(currentText != null)
		{
			currentText.setTextColor(activeColor);
		}
		ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if(prevIcon != null)
		{
			prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if(nextIcon != null)
		{
			nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleHolder = (ImageView)findViewById(R.id.indicator_shuffle);
		if(shuffleHolder != null)
		{
			shuffleHolder.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatHolder = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatHolder != null)
		{
			repeatHolder.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if(totalText != null)
		{
			totalText.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Negative positions are ignored. Any other row starts playing from that row.
	 */
	@Override
	public void onItemClick(int pos)
	{
		if(pos >= 0)
		{
			playTrack(pos);
			String event = getEventName();
			String activity = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id is the action and its item id is the row, which onContextItemSelected
	 * decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. Track info needs a
	 * non-null item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null)
		{
			if(playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if(item != null)
				{
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// A ringtone also needs a phone radio, and hasTelephony is false for
				// PHONE_TYPE_NONE.
				if(ringtoneEnabled && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if(notificationEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if(alarmEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if(shareEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id, with the item id as the row. Every group it knows returns true.
	 * An unknown group, or an item id of -1, falls through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		int position = item.getItemId();

		if(position != -1)
		{
			int menuID = item.getGroupId();

			switch(menuID)
			{
			case 1:
				{
					if(ringtoneEnabled)
					{
						// With system settings writable, the save goes ahead and may still ask for
						// storage permission. Otherwise the user is first sent to grant
						// write-settings, and the request is kept for later.
						if(canWriteSettings())
						{
							requestSoundSave(1, position);
						}
						else
						{
							requestWriteSettingsPermission(1, position);
						}
					}
				}
				result = true;
				break;
			case 2:
				{
					if(notificationEnabled)
					{
						if(canWriteSettings())
						{
							requestSoundSave(2, position);
						}
						else
						{
							requestWriteSettingsPermission(2, position);
						}
					}
				}
				result = true;
				break;
			case 3:
				{
					if(alarmEnabled)
					{
						if(canWriteSettings())
						{
							requestSoundSave(3, position);
						}
						else
						{
							requestWriteSettingsPermission(3, position);
						}
					}
				}
				result = true;
				break;
			case 4:
				{
					if(shareEnabled)
					{
						Intent intent = null;
						if(playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								String trackText = buildTrackLabel(audioItem);
								// buildTrackLabel returns an empty string when the item has
								// neither title nor uri, and the app label is shared instead.
								if(trackText.length() == 0)
								{
									trackText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(intent != null)
						{
							startActivity(intent);
						}
					}
				}
				result = true;
				break;

			case 6:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							audioItem.source.isLiveStream();
							// The item is kept for onPrepareDialog, which starts the info fetch
							// when dialog 3 is prepared.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					result = true;
				}
				break;

			case 11:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isCacheable())
						{
							if(!audioItem.source.isLiveStream())
							{
								// With the cache service bound, the download is requested
								// directly. Otherwise a DOWNLOAD intent starts the service with
								// the uri and AUTOPLAY true, where group 12 sends false.
								if(audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								String event = getEventName();
								String activity = getActivityTitleForAnalytics();
							}
						}
					}
					result = true;
				}
				break;

			case 12:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null && audioItem.isCacheable())
						{
							if(!audioItem.source.isLiveStream())
							{
								if(audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					result = true;
				}
				break;

			case 13:
				{
					if(playlist != null)
					{
						if(audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if(audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					result = true;
				}
				break;

			case 14:
				{
					playTrack(position);
					String event = getEventName();
					String activity = getActivityTitleForAnalytics();
				}
				result = true;
				break;

			case 15:
				{
					playTrack(position);
					String event = getEventName();
					String activity = getActivityTitleForAnalytics();
				}
				result = true;
				break;

			case 16:
				{
					// Pause is sent only when the service is on this playlist and the row is its
					// current track. Group 17 applies the same chain of checks to stop.
					boolean ok = audioService != null;
					if(ok)
					{
						ok = playlist != null;
					}
					if(ok)
					{
						ok = playlist.isSameAs(audioService.getPlaylist());
					}
					if(ok)
					{
						ok = playlist.isCurrentIndex(position);
					}
					if(ok)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;

			case 17:
				{
					boolean ok = audioService != null;
					if(ok)
					{
						ok = playlist != null;
					}
					if(ok)
					{
						ok = playlist.isSameAs(audioService.getPlaylist());
					}
					if(ok)
					{
						ok = playlist.isCurrentIndex(position);
					}
					if(ok)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				result = true;
				break;

			case 18:
				{
					// Rewinds a row. If the row is the service's current track on this playlist,
					// the player seeks to 0. Either way, with the cache service bound, the stored
					// progress for the row's uri becomes 0. Rows redraw only when something was
					// reset.
					boolean refresh = false;
					if(audioService != null && playlist != null)
					{
						boolean ok = playlist.isSameAs(audioService.getPlaylist());
						if(ok)
						{
							ok = playlist.isCurrentIndex(position);
						}
						if(ok)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							refresh = true;
						}
						else if(audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(position), 0);
							refresh = true;
						}
						if(refresh)
						{
							RecyclerView.Adapter rva = playlistView.getAdapter();
							if(rva != null)
							{
								rva.notifyDataSetChanged();
							}
						}
					}
				}
				result = true;
				break;

			case 19:
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if(audioItem != null)
						{
							// Deletes the cached file through the bound service, or through a
							// DELETE intent when it is not bound yet.
							if(audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
				}
				result = true;
				break;
			}
		}

		if(result)
		{
			return result;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds title, artist, album and year, then appends the uri when the item shows it. For
	 * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title the
	 * uri is used, and without either an empty string. A non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as "".
	 */
	private String buildTrackLabel(AudioItem audioItem)
	{
		String trackLabel = "";
		if(audioItem != null)
		{
			trackLabel = audioItem.title;
			if(trackLabel != null && trackLabel.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Examples: album "B" with year "2001" gives "Song (B, 2001)". An album alone
				// gives "Song (B)". With no artist, album or year, no brackets are added.
				if(hasArtist || hasAlbum || hasYear)
				{
					trackLabel += " (";
					if(hasArtist)
					{
						trackLabel += artist;
						if(hasAlbum)
						{
							trackLabel += ", " + album;
						}
						if(hasYear)
						{
							trackLabel += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						trackLabel += album;
						if(hasYear)
						{
							trackLabel += ", " + year;
						}
					}
					else if(hasYear)
					{
						trackLabel += year;
					}
					trackLabel += ")";
				}
				// Only titled items can get a uri here: a shareable one adds a space and the uri
				// after the title part.
				if(audioItem.hasShareableUrl())
				{
					if(trackLabel.length() > 0)
					{
						trackLabel += " ";
					}
					trackLabel += audioItem.uri;
				}
			}
			else
			{
				String uri = audioItem.uri;
				if(uri != null && uri.length() > 0)
				{
					trackLabel = audioItem.uri;
				}
				else
				{
					trackLabel = "";
				}
			}
		}
		trackLabel = trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
		return trackLabel;
	}

	/**
	 * Remembers the request, then asks for storage permission, after a rationale dialog when
	 * Android advises one. With permission already held, it maps the type to a RingtoneManager
	 * type, calls setItemAsSound and clears the pending request. A declined or cancelled rationale
	 * also clears it.
	 */
	private void requestSoundSave(int type, int index)
	{
		pendingType = type;
		pendingIndex = index;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType becomes the request code, so onRequestPermissionsResult
							// can tell which sound type was asked for.
							ActivityCompat.requestPermissions(Audio283901.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingType = -1;
							pendingIndex = -1;
							break;
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else
		{
			switch(type)
			{
			case PERMISSION_WRITE_RINGTONE:
				setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case PERMISSION_WRITE_NOTIFICATION:
				setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case PERMISSION_WRITE_ALARM:
				setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings grant, so writing counts as allowed.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is returned.
		boolean result = true;
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(manager != null)
		{
			result = TelephonyManager.PHONE_TYPE_NONE != manager.getPhoneType();
		}
		return result;
	}

	/**
	 * Stores the request and offers to open the system write-settings screen for this package. The
	 * answer comes back in onActivityResult with request code 50, which retries requestSoundSave.
	 * Cancel clears the request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index)
	{
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingType = -1;
					pendingIndex = -1;
					break;
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Publishes a playlist from a fresh builder, holding only id, create mode, modes and class
	 * name, as the manager's current playlist. It then starts EXPAND with the four resource ids,
	 * the JSON file name and save-after-expanding, and shows refresh progress until the receiver
	 * hears back.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283901_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio283901/playlist_682354_676590_283901";
		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.className = this.getClass().getName();
		Audio283901_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283901_track_files);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283901_track_titles);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283901_track_descriptions);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283901_track_types);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the listIndex that savePlaybackState stored (0 if none) and acts on
	 * startPlaybackPending.
	 */
	private void refreshPlaylistView()
	{
		if(playlistView != null)
		{
			if(playlistView.getAdapter() == null)
			{
				AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283901);
				playlistView.setAdapter(adapter);
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
				if(adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				int listIndex = prefs.getInt("listIndex", 0);
				int pos = listIndex;
				if(layoutManager != null)
				{
					layoutManager.scrollToPosition(pos);
				}
			}
			if(startPlaybackPending)
			{
				if(playlist != null)
				{
					if(audioService != null)
					{
						boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
						// Track 0 starts only when the service is stopped, or paused on another
						// playlist. A playing service keeps going. The flag is cleared once a
						// service exists, even if nothing was started.
						if(audioService.isStopped() || (audioService.isPaused() && !isPlaying))
						{
							playTrack(0);
						}
						startPlaybackPending = false;
					}
				}
			}
		}
	}

	// Hands a newly loaded playlist to the service, keeping the track the service is on
	private void attachPlaylistToService(Playlist newPlaylist)
	{
		if(audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if(current != null)
			{
				Playlist.logState();
				// When the service's playlist equals the shown one, only the playback state is
				// copied below. Otherwise a different playlist returns without handing anything
				// over, and the same playlist passes its current index on to the new instance.
				if(!current.isEqualTo(playlist))
				{
					if(!current.isSameAs(newPlaylist))
					{
						return;
					}
					int index = current.getCurrentIndex();
					// If the stored index is -1 or no longer points at the service's current item,
					// that item is searched for in the new list, first as an item and then by its
					// uri. For example, a track moved from row 3 to row 5 is found at 5. An index
					// that is not found leaves the new list's index unchanged.
					if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player's state, so it reports the same state as the
				// service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Called when an info fetch finishes. It drops the fetch, then on the main thread closes
	 * progress dialog 3, fills the info fields and opens dialog 2. Live-stream details are added
	 * when stream info is given. Artist, album and year are always reset to empty here.
	 */
	void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String LS = System.getProperty("line.separator");
					// The empty value is compared by reference, so only the instance returned by
					// ShoutcastInfo.empty() counts as no info.
					if(shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
					{
						if(shoutcastInfo.getSongTitle().length() > 0)
						{
							// With a live song title, the item title and the song are separated by
							// a blank line, for example "Station", an empty line, then "Song".
							trackInfoTitle = audioItem.title + LS + LS + shoutcastInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						// Five lines: online or offline, current and unique listeners, peak
						// listeners, maximum listeners, and bitrate.
						trackInfoShoutcast
						= (shoutcastInfo.online != 0? getString(R.string.metadata_status_online): getString(R.string.metadata_status_offline)) + LS
						+ getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) + LS
						+ getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) + LS
						+ getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) + LS
						+ getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}}
			);
		}
	}

	// True when the address differs from the one whose page last failed to parse
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Stores the first fully visible row and, when there is a playlist, its playback state name
	 * and current index in the activity's private preferences. refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null)
		{
			// NO_POSITION, when no row is fully visible, is stored as 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Moves the playlist index to the row. If the adapter has an item there and the service is
	 * known, it hands the playlist to the service and starts PLAY with TRACK_INDEX. Without a
	 * service nothing plays.
	 */
	private void playTrack(int position)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem audioItem = null;
		if(adapter != null)
		{
			audioItem = adapter.getItem(position);
		}

		if(audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes updateSeekBar look the title up again and show the
			// service's now-playing text.
			trackTitleView = null;
			// When not bound yet, the play intent is also used to bind, and the connection
			// callback then updates the seek bar.
			if(!serviceBound)
			{
				serviceBindRequested = true;
				bindService(intent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable with the active tint. Any other mode resets to the
	 * shuffle drawable with the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIconHolder = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleIconHolder != null)
		{
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				shuffleIconHolder.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIconHolder.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIconHolder.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIconHolder.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIconHolder.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF: repeat drawable, inactive tint. ONE_TRACK: repeat-one drawable, active tint.
	 * ALL_TRACKS: repeat drawable, active tint. Any other value is drawn like OFF.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIconHolder = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatIconHolder != null)
		{
			switch(repeatMode)
			{
			case OFF:
				repeatIconHolder.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIconHolder.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIconHolder.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIconHolder.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIconHolder.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIconHolder.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatIconHolder.setColorFilter((activeColor), PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIconHolder.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIconHolder.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the shown playlist and on the service's playlist, shuffling where needed.
	 * It then redraws the icon, stores the mode name under PLAYLIST_MODE and shows the toast text
	 * if any.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toast)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if(audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			boolean shuffle = false;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				shuffle = true;
				if(playlist != null)
				{
					// The service's list is shuffled only when its order differs from the shown
					// list. Without a shown playlist it is shuffled regardless.
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				}
			}
			if(shuffle)
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// The same preferences file and keys are read by loadShuffleMode and loadRepeatMode.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Sets the mode on the service and the shown playlist, redraws the icon, stores the name under
	 * REPEAT_MODE and shows the toast text if any.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if(toast != null && toast.length() > 0)
		{
			showToast(toast);
		}
	}

	/**
	 * Reads REPEAT_MODE and defaults to OFF when the key is absent. valueOf throws for a stored
	 * name that is not a constant.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		// Only without a preferences object does the mode come from the playlist, then the
		// service, then OFF.
		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same lookup as loadRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		if(result == null)
		{
			if(playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Looks the bar up again on each call. When the service plays this playlist it enables the bar
	 * and, once prepared, sets max, position and both time captions and starts the one-second
	 * updater while playing. It then installs the seek listener and syncs play/pause. Otherwise
	 * the bar is disabled.
	 */
	private void updateSeekBar()
	{
		progressBar = (SeekBar)findViewById(R.id.seekbar);

		if(progressBar != null)
		{
			boolean isPlaying = audioService != null;
			if(isPlaying)
			{
				isPlaying = isPlayingThisPlaylist();
			}

			if(isPlaying)
			{
				progressBar.setEnabled(true);
				// Before the player is prepared only the progress is zeroed. Max and captions keep
				// their earlier values.
				if(audioService.isPrepared())
				{
					progressBar.setMax(audioService.getDuration());
					if(trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if(position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if(duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}

				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only when this playlist is playing. The
						// caption follows the drag either way.
						if(fromUser && audioService != null)
						{
							if(isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * True only when a service and a playlist exist and the service's playlist isSameAs the shown
	 * one. It gates broadcasts, seeking, the button state and prev/next routing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isPlaying = audioService != null;
		if(isPlaying)
		{
			isPlaying = playlist != null;
		}
		if(isPlaying)
		{
			isPlaying = playlist.isSameAs(audioService.getPlaylist());
		}
		return isPlaying;
	}

	/**
	 * Pause is shown instead of play only when the player is playing and the service is on this
	 * playlist. When both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes. Any shuffle mode other than
	 * SEQUENTIAL checks "on".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null)
		{
			SubMenu shuffleSubmenu = shuffleMode.getSubMenu();
			if(shuffleSubmenu != null)
			{
				Playlist.ShuffleMode mode = loadShuffleMode();
				// The stored shuffle mode picks which of the two submenu entries gets checked.
				MenuItem modeItem = shuffleSubmenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null)
		{
			SubMenu repeatSubmenu = repeatMode.getSubMenu();
			if(repeatSubmenu != null)
			{
				int selected = -1;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch(mode)
				{
				case OFF:
					selected = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					selected = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selected = R.id.repeat_mode_all;
					break;
				default:
					selected = R.id.repeat_mode_off;
					break;
				}
				MenuItem modeItem = repeatSubmenu.findItem(selected);
				if(modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps or removes share and refresh. The refresh item is remembered so showRefreshProgress
	 * can expand it, and a progress requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.audio_list_options_menu, menu);
		if(showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(mi, menu, false);
	}

	/**
	 * Shuffle entries act but return false, leaving the result to the superclass. Repeat entries
	 * act only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = false;
		switch(item.getItemId())
		{
		case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				ret = true;
			}
			break;
		case R.id.refresh:
			{
				// The scroll position is saved before a forced expansion so the list can return to
				// it afterwards.
				savePlaybackState();
				expandPlaylist();
				String event = getEventName();
				String activity = getActivityTitleForAnalytics();
			}
			ret = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				ret = true;
			}
			break;
		case R.id.repeat_mode_all:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				ret = true;
			}
			break;
		case R.id.repeat_mode_single:
			if(playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				ret = true;
			}
			break;
		case R.id.share:
			{
				String trackLabel = "";
				// Share text prefers the prepared service's now-playing text plus the shareable
				// uri. Without a prepared service, buildTrackLabel is used on the playlist's
				// current item. If both are empty, the app label is shared.
				if(audioService != null && audioService.isPrepared())
				{
					trackLabel = audioService.getNowPlayingText();
					if(trackLabel != null && trackLabel.length() > 0 && !trackLabel.equals(getString(R.string.no_track)))
					{
						trackLabel = getString(R.string.listening_to, trackLabel);
					}
					else
					{
						trackLabel = "";
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null)
					{
						if(audioItem.hasShareableUrl())
						{
							if(trackLabel.length() > 0)
							{
								trackLabel += " ";
							}
							trackLabel += audioItem.uri;
						}
					}
				}
				else
				{
					if(playlist != null)
					{
						int index = playlist.getCurrentIndex();
						if(index != -1)
						{
							AudioItem audioItem = playlist.getCurrentItem();
							trackLabel = buildTrackLabel(audioItem);
						}
					}
				}

				if(trackLabel.length() == 0)
				{
					trackLabel = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
				startActivity(intent);
			}
			ret = true;
			break;
		case R.id.stop:
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			ret = true;
			break;
		default:
			break;
		}
		return (ret || super.onOptionsItemSelected(item));
	}

	/**
	 * Expands the refresh item as an action view when the menu exists. Otherwise it records the
	 * request so onCreateOptionsMenu can start it.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the item and drops any pending start, so a later menu rebuild shows no progress.
	 */
	void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}
		startProgressWhenReady = false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio283901_activity_title);
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager to LOAD the JSON playlist file, accepting a stored copy up to maxAgeMillis
	 * old. The reply is handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.LOAD", null, this, Audio283901_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the shown playlist is first published as the
	 * manager's current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.action.SAVE", null, this, Audio283901_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio283901_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static final String PLAYLIST_FILENAME = "Audio283901_playlist.json";

	/**
	 * Binds both services and registers the three receivers, guarded by flags and null fields that
	 * onStop resets so each happens once per start. It then syncs the seek bar.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, BIND_AUTO_CREATE);
		}
		if(!cacheServiceBound)
		{
			bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheServiceConnection, BIND_AUTO_CREATE);
			// Marked before the connection arrives, so a second onStart does not bind twice and
			// onStop can still unbind.
			cacheServiceBound = true;
		}

		// Receivers are created and registered only when null. onStop unregisters them and sets
		// them back to null.
		if(audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

			intentFilter.addAction("com.mivorio.dev676590.app682354.Audio283901.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * Paints the controls background with the base swatch and retints the controls with the ripple
	 * colour. The mode icons are redrawn afterwards because applyThemeColors sets shuffle and
	 * repeat back to the inactive tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int rippleColor)
	{
		if(baseColor != -1)
		{
			toolbarColor = baseColor;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if(controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(rippleColor);
		updateShuffleIcon(loadShuffleMode());
		updateRepeatIcon(loadRepeatMode());
	}

	/**
	 * Saves the scroll position and playback index whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is kept through a configuration change. onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is read from its ScrollView only while track info is showing.
		// Otherwise the last stored value is not written.
		if(showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if(scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * For an expandable playlist, returning to the screen goes through the manager: status
	 * EXPANDED expands again, and status SAVED reloads a file up to a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus result = Audio283901_PlaylistManager.getStatus(this);
			if(result == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(result == PlaylistStatus.SAVED)
			{
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dialog 2 shows track info from audio_track_info and clears showingTrackInfo when closed.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch and removes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog d;
		final Context activity = this;

		switch(id)
		{
		case 2:
			{
				View view = null;
				// Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll.
				trackInfoView = view = LayoutInflater.from(activity).inflate(R.layout.audio_track_info, null);
				d = new android.app.AlertDialog.Builder(activity)
				.setCancelable(true)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
			}
			break;
		case 3:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				d = progressDialog;
				progressDialog.setMessage(activity.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
		default:
			d = super.onCreateDialog(id);
			break;
		}
		return d;
	}

	/**
	 * For dialog 2, fills each section, hiding its heading, rule and text when its field is empty.
	 * For dialog 3, starts the fetch for pendingTrackItem: a Fetcher for a live stream with a new
	 * address, an asset metadata task for assets, and a stream metadata task otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if(id == 2)
		{
			if(showingTrackInfo)
			{
				if(trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View label = trackInfoView.findViewById(R.id.artist_heading);
					View rule = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						}
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.GONE);
						}
						if(artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					label = trackInfoView.findViewById(R.id.album_heading);
					rule = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						}
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.GONE);
						}
						if(albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					label = trackInfoView.findViewById(R.id.year_heading);
					rule = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						}
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.GONE);
						}
						if(yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					label = trackInfoView.findViewById(R.id.shoutcast_heading);
					rule = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						}
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.GONE);
						}
						if(shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					label = trackInfoView.findViewById(R.id.description_heading);
					rule = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(label != null)
						{
							label.setVisibility(View.VISIBLE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.VISIBLE);
						}
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scroller != null)
							{
								// The scroll is posted so it runs after the description text is
								// laid out, when the saved offset can be reached.
								scroller.post(new Runnable()
								{
									@Override
									public void run()
									{
										scroller.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(label != null)
						{
							label.setVisibility(View.GONE);
						}
						if(rule != null)
						{
							rule.setVisibility(View.GONE);
						}
						if(descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(id == 3)
		{
			final AudioItem audioItem = pendingTrackItem;

			if(audioItem != null)
			{
				if(audioItem.source.isLiveStream())
				{
					String newHtml = audioItem.uri;
					// A live stream whose address last failed skips the fetch and shows the info
					// without stream details.
					boolean ok = isNewHtml(newHtml);
					if(ok)
					{
						pendingTrackItem = audioItem;
						Fetcher fetcher = new Fetcher(new TrackFetchListener(this, audioItem));
						trackInfoTask = fetcher;
						fetcher.execute(new String[] { audioItem.uri });
					}
					else
					{
						showTrackInfo(audioItem, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = audioItem;

					TrackInfoCallback metadataListener = new TrackInfoLoadedCallback(this, audioItem);
					if(audioItem.isAsset())
					{
						AssetMetadataTask metadataTask = new AssetMetadataTask(metadataListener);
						trackInfoTask = metadataTask;
						try
						{
							String path = audioItem.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist folder when one is set. For
							// example, folder "a" and uri "b.mp3" open "a/b.mp3".
							if(folder != null && !"".equals(folder))
							{
								path = folder + "/" + path;
							}
							metadataTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch(IOException e)
						{
							// When the asset cannot be opened, the dialog still appears through
							// ShowTrackInfoTask posted on the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new ShowTrackInfoTask(this, audioItem));
							}
						}
					}
					else
					{
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(metadataListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { audioItem.uri });
					}
				}
			}
			else
			{
				// With no pending item, an error task is posted instead of a fetch.
				if(handler != null)
				{
					handler.post(new TrackInfoErrorTask(this));
				}
			}
		}
	}

	/**
	 * Finds the view on first use and caches it. Without the view, nothing is shown.
	 */
	private void setCurrentTimeText(String caption)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(caption);
		}
	}

	private void setTotalTimeText(String caption)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(caption);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so the title is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the status task, unbinds both services and unregisters the receivers. It also clears cached
	 * views so onStart and updateSeekBar look them up again, and stops the blinking with the time
	 * left visible.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable && !Audio283901_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(statusTask != null)
		{
			statusTask.cancel(true);
			statusTask = null;
		}

		if(serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if(cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if(audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if(playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;
		if(blinker != null)
		{
			blinker.stop();
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		hideRefreshProgress();
	}

	/**
	 * Cancels any running info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentResolver.isReachable(this, "material");
	}

	/**
	 * Ignores empty text. The single Toast is created once and its text replaced, so quick changes
	 * do not stack up.
	 */
	private void showToast(String text)
	{
		if(text != null && text.length() > 0)
		{
			if(toast == null)
			{
				toast = Toast.makeText(Audio283901.this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which value. Back or a
	 * touch outside goes to onCancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
	{
		new android.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Play always hands the shown playlist to the service before starting. Prev and next go
	 * through the service only when it plays this playlist; otherwise they just move the shown
	 * playlist's index and redraw the rows.
	 */
	@Override
	public void onClick(View v)
	{
		if(v != null)
		{
			int srcId = v.getId();
			if(srcId == R.id.play)
			{
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, track index 0 is sent.
					intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
					startService(intent);
					String event = getEventName();
					String activity = getActivityTitleForAnalytics();
				}
			}
			else if(srcId == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(srcId == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(srcId == R.id.prev)
			{
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter rva = playlistView.getAdapter();
					if(rva != null)
					{
						rva.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(srcId == R.id.next)
			{
				if(isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter rva = playlistView.getAdapter();
					if(rva != null)
					{
						rva.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(srcId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(srcId == R.id.indicator_repeat)
			{
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch(repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] result = getResources().getStringArray(R.array.activity_000_classes);
		return result;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Request codes are the sound types. On a grant, the remembered row is set as that sound. The
	 * pending request is cleared whether or not permission was given.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,	int[] grantResults)
	{
		switch(requestCode)
		{
		case PERMISSION_WRITE_RINGTONE:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case PERMISSION_WRITE_NOTIFICATION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case PERMISSION_WRITE_ALARM:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setItemAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Code 50 is the write-settings screen. If writing is now allowed, the remembered request is
	 * retried through requestSoundSave; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 50:
			if(canWriteSettings())
			{
				if(pendingType != -1 && pendingIndex != -1)
				{
					requestSoundSave(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws for any other value.
	 */
	private String getSoundTypeName(int type)
	{
		String name = null;
		switch(type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Requires mounted external storage, a playlist and a valid row. Live streams, and ringtones
	 * on devices without telephony, are refused with a toast. Any other request starts
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setItemAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state))
		{
			if(playlist != null)
			{
				AudioItem audioItem = null;
				if(playlist.isValidIndex(index))
				{
					audioItem = playlist.getItem(index);
				}
				if(audioItem != null)
				{
					// Live streams cannot be set as a sound of any type, and the toast names the
					// requested type.
					if(audioItem.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
}
