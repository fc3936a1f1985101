/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, binds
 * to AudioService for playback and to AudioCacheService for download state, and mirrors the
 * service's broadcasts in the player controls. An expandable playlist is loaded or expanded in the
 * background by Audio283915_PlaylistManager and delivered through PlaylistManagerReceiver; any
 * other playlist is built at once from resource arrays. Services are bound and receivers
 * registered in onStart and released in onStop, so audioService and cacheService can be null
 * whenever code runs outside that window. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the local and the service playlist. Context and options menus
 * add track info dialogs, sharing, caching actions and setting a track as ringtone, notification
 * or alarm through a chain of permission steps.
 */
package com.mivorio.dev676590.app682354;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivorio.dev676590.app682354.Playlist.AdvanceReason;
import com.mivorio.dev676590.app682354.Playlist.RepeatMode;
import com.mivorio.dev676590.app682354.Playlist.ShuffleMode;

import java.io.File;

/**
 * Implements three listener interfaces so that it receives clicks from the player buttons, and
 * item clicks and context-menu creation from AudioListAdapter; setupRecycler passes the activity
 * to the adapter constructor in all three roles.
 */
public class Audio283915 extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener
{
	/**
	 * Static, so every instance shares one resolver; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
	
	private static boolean sEnabledFlag = true;
	
	// Activity settings
	int themeColor = -1;

	// State
	private boolean serviceBound = false;
	/**
	 * Set when bindService is requested and cleared only in onStop, so onStart never issues a
	 * second bind while the first connection is still pending. onStop unbinds when either this
	 * flag or serviceBound is set, which releases a connection that was requested but has not yet
	 * arrived.
	 */
	private boolean bindingInProgress = false;
	/**
	 * When true and both playlist and audioService exist, setupRecycler or playbackConnection
	 * starts playback from track 0 and then clears the flag. onCreate resets it to false on every
	 * creation.
	 */
	private boolean pendingRefresh;
	/**
	 * Records that the refresh spinner was requested before the menu item existed. showRefreshItem
	 * sets it when refreshMenuItem is null, and onCreateOptionsMenu replays the request. It is
	 * kept across recreation under the "StartProgressWhenActionReady" key.
	 */
	private boolean refreshPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * -1 means no pending request. It holds one of the RINGTONE/NOTIFICATION/ALARM request codes,
	 * not a RingtoneManager type. It carries the request across the confirm dialog, the system
	 * settings screen and the runtime permission prompt.
	 */
	private int     pendingSoundType = -1;
	/**
	 * Playlist index that goes with pendingSoundType; -1 when no request is pending. Both fields
	 * are always set and cleared together.
	 */
	private int     pendingTrackIndex = -1;
	/**
	 * Rotation read from the default display in onCreate; stays -1 if no display was returned.
	 */
	private int     displayRotation = -1;

	// Private stuff	
	static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * onPrepareDialog for this id starts the metadata fetch. When the fetch finishes,
	 * showTrackInfoDialog removes this dialog and shows DIALOG_TRACK_INFO_ID instead.
	 */
	static final int DIALOG_PROGRESS_ID = 3;

	// Context menu groups
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_RING_TONE = 1;
	/**
	 * Each group id becomes a MenuItem group, and the item id carries the playlist index.
	 * onContextItemSelected therefore switches on the group and uses the item id as the track
	 * index. onCreateItemContextMenu adds the track info, ringtone, notification, alarm and share
	 * groups; the download, playback and delete groups are handled but not added here.
	 */
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_SHARE = 4;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD = 11;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD_NO_AUTOPLAY = 12;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD_CANCEL = 13;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_PLAY = 14;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_PLAY_FULL_SCREEN = 15;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_PAUSE = 16;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_STOP = 17;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_START_AT_BEGINNING = 18;
	private static final int ITEM_CONTEXT_MENU_GROUP_ID_DELETE = 19;

	// Permission request codes
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * The ringtone, notification and alarm codes serve three roles: the sound-type selector in
	 * setSoundWithPermission, the runtime permission request code, and the key that
	 * onRequestPermissionsResult maps back to a RingtoneManager type. WRITE_SETTINGS_REQUEST_CODE
	 * is kept apart from them for startActivityForResult.
	 */
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	// Preferences
	private static final String SHARED_PREFS = "com.mivorio.dev676590.app682354.AudioActivity";
	/**
	 * Modes are stored as enum constant names and read back with valueOf, so a stored string must
	 * match a constant name exactly. List position and player state go into the activity-private
	 * getPreferences file instead.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	
	/**
	 * Fixed per build: a false value keeps the entry out of the context menu and also makes its
	 * handler in onContextItemSelected do nothing.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	/**
	 * Inflated by onCreateDialog for the track info dialog. It is reused by onPrepareDialog to
	 * fill the fields and by onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;

	// Colours
	private int toolbarColor;
	/**
	 * applyColorTheme recomputes both colours from the toolbar theme or swatch. activeColor tints
	 * the controls and any enabled mode indicator; inactiveColor tints indicators whose mode is
	 * off.
	 */
	private int activeColor = 0xDFFFFFFF;		// White
	private int inactiveColor = 0xDFFFFFFF;		// White

	// Services
	private AudioService audioService;
	/**
	 * Set right after bindService is called, before the connection arrives, so onStop unbinds
	 * cacheConnection even if the service never connected.
	 */
	private boolean cacheBound;
	/**
	 * Null until cacheConnection connects. Callers that need it before then start
	 * AudioCacheService with an intent instead.
	 */
	private AudioCacheService cacheService;

	// Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * A non-null receiver is registered; onStop unregisters it and nulls it so the next onStart
	 * registers a fresh one.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Receives the playlist manager's load, expand, save and error results; see
	 * PlaylistManagerReceiver.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	
	// Playlist
	private Playlist playlist;
	/**
	 * True when Playlist.isExpandable reports that the resource arrays need expanding. Such a list
	 * goes through the manager service and is saved to file in onStop.
	 */
	private boolean playlistExpandable;
	
	// Tasks
	private CacheSyncTask cacheTask;
	/**
	 * The trackInfo fields hold the text shown in the track info dialog. They are written to the
	 * saved state bundle so onPrepareDialog can refill the dialog after recreation;
	 * trackInfoScrollY brings back the description's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while track info for this item is being fetched. It is saved as a Parcelable so
	 * that onCreate knows a fetch or dialog was in progress.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	boolean showingTrackInfo;
	/**
	 * A URL equal to this value makes hasNewHtml return false, so a live stream's track info then
	 * shows empty Shoutcast data with no fetch. Declared volatile so a write made on another
	 * thread is visible to the UI thread.
	 */
	volatile String lastBadHtml;

	// Cache
	private CacheStore cacheInfo;
	
	// Recycler view
	protected RecyclerView recyclerView;
	/**
	 * Used to restore the scroll position in setupRecycler and to read the first fully visible row
	 * in savePlaylistState.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Player UI
	private ImageButton playButton;
	/**
	 * Views are looked up lazily on first use and cached. onStop nulls titleView and seekBar so
	 * they are looked up again after a restart.
	 */
	private ImageButton pauseButton;
	private TextView    titleView;
	private SeekBar     seekBar;
	private TextView    currentTimeView;
	private TextView    totalTimeView;
	private String      statusText;         // The current status; used to keep message when service is not running
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType  playerType = PlayerType.STREAM;

	// Toast
	private android.widget.Toast toast = null;

	/**
	 * Set true when the framework retains a non-configuration instance and false again in onPause.
	 */
	private boolean retainingInstance;

	@Override
	protected String getActivityTitleForAnalytics() {
		// Display name reported to the analytics hooks of the base activity.
		return getString(R.string.Audio283915_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, taken from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is decided by the shared parentResolver for the "material"
		// key.
		return parentResolver.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void setContentView()	{
		// Inflates the layout that holds the recycler, the music_controls stub and the ad
		// container.
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Attaches an adapter on the first call and afterwards only points the existing adapter at the
	 * current playlist. It then scrolls to the "listIndex" saved by savePlaylistState (0 if none).
	 * If pendingRefresh is set, playback starts at track 0 when the service is stopped, or when it
	 * is paused on a different playlist. A service paused on this same list is left alone, and the
	 * flag is cleared in every case where the check ran.
	 */
	private void setupRecycler()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283915));
			}
			else
			{
				// Safe cast because this class only ever installs an AudioListAdapter on the
				// recycler.
				AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(this.playlist);
				}
			}
			
			android.content.SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			if (pendingRefresh && (playlist != null) && (audioService != null))
			{
				// isSameAs compares list identity, not object identity, so an equal list loaded
				// again still counts as the same playlist.
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist()); 
				if (audioService.isStopped() ||
					(audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		android.view.ViewStub viewStub;
		
		// Toolbar title is set before the controls are inflated so the base activity can show it
		// at once.
		setToolbarTitle(R.string.Audio283915_activity_title);
		
		viewStub = (android.view.ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout with its own root id, so later lookups by that id
			// reach the inflated controls.
			viewStub.setInflatedId(View.NO_ID);
			android.view.View inflated = viewStub.inflate();
			if (inflated == null)
			{
				// Hide the stub if it fails to inflate
				viewStub.setVisibility(View.GONE);
			}
		}		

		// The play and pause buttons are cached because updatePlayPauseVisibility toggles them on
		// every state broadcast.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn;
		
		// Previous, next, shuffle and repeat all route to onClick, which switches on the view id.
		btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);

		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		// Recycler view
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The list's size does not depend on its content changes, so the recycler can skip
		// relayouts of the whole view.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Left unchanged if already set. The value is passed to AppLabels.getLabel for the
		// fallback share text.
		if (themeColor == -1)
			themeColor = AppLabels.getLabelId(this);
		
		boolean showTrackInfo = false;
		// Restores every key written by onSaveInstanceState; the string keys must match on both
		// sides.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored fetch in progress or an open dialog both count as track info being shown,
			// which changes the maximum playlist age below.
			showTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status or error message back in the title, since the service may not
			// rebroadcast it.
			if (statusText != null)
				setTrackTitle(statusText);
			
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;

		// Chooses how the playlist is obtained only when the manager is not already loading.
		// During recreation the running load is left to finish and report through
		// PlaylistManagerReceiver.
		if (!Audio283915_PlaylistManager.isLoading(this))
		{
			playlistExpandable =
				Playlist.isExpandable(
					this,
					R.array.Audio283915_track_types, R.array.Audio283915_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// With no track info dialog involved, a saved playlist file up to 86,400,000 ms
				// (one day) old is accepted; otherwise a maximum age of 0 is passed. For example,
				// after a rotation with the info dialog open, showingTrackInfo is true, so 0 is
				// sent.
				boolean expandPending = ((!showingTrackInfo) && (!showTrackInfo));
				startPlaylistLoad(expandPending ? 86400000L : 0L);
			}
			else
			{
				// The playlist can be loaded immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio283915/playlist_682354_676590_283915";
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio283915_track_files, R.array.Audio283915_track_titles, R.array.Audio283915_track_descriptions, R.array.Audio283915_track_types);
				resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				// The playlist exists now, so the adapter can be attached at once instead of
				// waiting for a broadcast.
				setupRecycler();
			}
		}
		else
		{
			// Playlist is already being loaded or expanded
			if (savedInstanceState == null) {
				playlistExpandable =
					Playlist.isExpandable(
						this,
						R.array.Audio283915_track_types, R.array.Audio283915_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Shows the spinner again if the manager is still expanding, for example after a
			// rotation in mid-expansion.
			if (Audio283915_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// Makes the hardware volume keys adjust media volume while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// getDefaultDisplay is read once; the rotation is only recorded, never compared here.
		android.view.Display display = ((android.view.WindowManager)getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}		

		// -1 asks applyColorTheme to derive the colours from the toolbar theme, since no swatch is
		// known yet.
		applyColorTheme(-1);
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Re-read on every start so a preference change made elsewhere takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// Register with the audio service
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			android.content.Intent intent =
				new android.content.Intent(
					"com.mivorio.dev676590.app682354.audio.action.START", 
					null,
					this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound once per start; cacheConnection asks it to load this screen's
		// cache file.
		if (!cacheBound)
		{
			bindService(new android.content.Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
				cacheConnection, android.content.Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		
		// Register a receiver for state change intents from the audio service
		if (audioServiceReceiver == null)
		{
			android.content.IntentFilter filter = new android.content.IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				this.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Register a receiver for results from the SetRingtone service
		if (ringtoneReceiver == null)
		{
			android.content.IntentFilter ringtoneFilter = new android.content.IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				this.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		
		// The playlist receiver must be registered before any load or expand result can arrive; a
		// result broadcast while stopped is not seen.
		if (playlistReceiver == null)
		{
			android.content.IntentFilter playlistFilter = new android.content.IntentFilter("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				this.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Until the service connects, audioService is null and this only disables the seek bar;
		// onServiceConnected calls it again.
		updateSeekBar();
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Saves the scroll position and player state on every pause, since onStop and onDestroy
		// may not follow.
		savePlaylistState();
		
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that this stop is a configuration change with a retained instance; onPause clears
		// it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		
		super.onSaveInstanceState(outState);
		
		// Writes every key that onCreate reads. The scroll offset is read from the live view only
		// while the dialog shows; otherwise it is not written and onCreate falls back to 0.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}			
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(android.os.Bundle savedState) {
		
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		// Expandable lists are handed to the manager for saving unless a save is already running,
		// which avoids queueing two saves of the same file.
		if (playlistExpandable &&
			!Audio283915_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}

		// Cancels the cache sync so its background loop stops checking isCancelled and does not
		// touch the cache service after unbinding.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		stopBlinking();

		// Unbinding happens before the receivers go, and the flags are reset so the next onStart
		// binds again.
		if (serviceBound || bindingInProgress)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null)
		{
			this.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			this.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null)
		{
			this.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Forces the next updateSeekBar and setTrackTitle to look the views up again, and lets
		// updateSeekBar fill the title from the service.
		titleView = null;
		seekBar = null;
		
		// Collapses the spinner, because the manager's result broadcast cannot be received while
		// stopped.
		hideRefreshItem();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
	{
		// Called when the user returns from the system write-settings screen. If the permission is
		// now granted, the pending sound request continues; otherwise it is dropped.
		switch(requestCode)
		{
		case WRITE_SETTINGS_REQUEST_CODE:
			if (canWriteSettings())
			{
				if ((pendingSoundType != -1) && (pendingTrackIndex != -1))
				{
					setSoundWithPermission(pendingSoundType, pendingTrackIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingTrackIndex = -1;
			}
				
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() 
	{
		// Cancels any track info fetch so its listener does not show a dialog for a destroyed
		// activity.
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		// Stops the blink timer, which would otherwise keep running after the views are gone.
		if (blinkRunnable != null)
		{
			blinkRunnable.stop();
		}
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable lists only: the ad is refreshed and the manager's last status decides the
		// next step. EXPANDED leads to another expansion; SAVED reloads the file with a one-day
		// maximum age. Any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.refresh();
			
			PlaylistStatus playlistStatus = Audio283915_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int targetColor, int swatchColor) {
		
		// -1 means no toolbar colour; otherwise the controls bar takes the toolbar colour.
		if (targetColor != -1) {
			toolbarColor = targetColor;
			LinearLayout layout = (LinearLayout)Audio283915.this.findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		// applyColorTheme paints both mode indicators in inactiveColor, so updateModeIcons must
		// run afterwards to give enabled modes the active tint again.
		applyColorTheme(swatchColor);
		updateModeIcons();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) 
	{
		// Inflates the menu and adjusts it: share is forced into the toolbar, and refresh is kept
		// only for expandable playlists. The kept refresh item is stored so that showRefreshItem
		// can expand its action view, and a spinner requested earlier is replayed now.
		android.view.MenuInflater inflater = this.getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu)
	{
        // Runs before each display of the menu and checks the submenu item that matches the
        // current stored mode. An unknown repeat mode leaves "off" checked.
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
        	SubMenu subMenu = menuItem.getSubMenu();
        	if (subMenu != null)
        	{
        		MenuItem shuffleMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        		if (shuffleMenuItem != null)
        			shuffleMenuItem.setChecked(true);
        	}
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
        	SubMenu subMenu = menuItem.getSubMenu();
        	if (subMenu != null)
        	{
        		int id = R.id.repeat_mode_off;
        		switch(getRepeatMode())
        		{
        		case OFF:
        			id = R.id.repeat_mode_off;
        			break;
        		case ONE_TRACK:
        			id = R.id.repeat_mode_single;
            		break;
        		case ALL_TRACKS:
        			id = R.id.repeat_mode_all;
        			break;
        		}

        		MenuItem repeatMenuItem = subMenu.findItem(id);
        		if (repeatMenuItem != null)
        			repeatMenuItem.setChecked(true);
        	}
        }
	
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Asks the manager service to load the saved playlist file no older than maxAge milliseconds.
	 * The result returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
	 * expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		android.content.Intent intent =
			new android.content.Intent("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.LOAD", null, this, Audio283915_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283915_playlist.json");
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
			
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		// Items left with handled false, including the shuffle items and any unknown item, fall
		// through to the base class.
		boolean handled = true;
		android.content.Intent intent;

		switch (item.getItemId())
        {
		case R.id.refresh:
			// The scroll position is saved before expanding, so setupRecycler can scroll back once
			// the new list arrives.
			savePlaylistState();
			expandPlaylist();
			
			// Resolve analytics names; no event is sent
			getAudioEventName();
			getActivityTitleForAnalytics();
			break;

        case R.id.goto_current_track:
        	android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
        	break;
        	
        // Shuffle items apply the mode with no toast but still report unhandled, so the base class
        // also sees them.
        case R.id.shuffle_mode_on:
        	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        	handled = false;
        	break;
        	
        case R.id.shuffle_mode_off:
        	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        	handled = false;
        	break;
        	
        // Repeat items need a loaded playlist; without one they pass to the base class.
        case R.id.repeat_mode_off:
        	if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
        	else handled = false;
        	break;
        	
        case R.id.repeat_mode_all:
        	if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        	else handled = false;
        	break;
        	
        case R.id.repeat_mode_single:
        	if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        	else handled = false;
        	break;
            
        // The stop action goes to the service as an intent, not as a direct call.
        case R.id.stop:
        	if (audioService != null)
        	{
            	intent = new android.content.Intent(
            		audioService.getStopAction(),
            		null,
            		this,
            		audioService.getClass());
            	startService(intent);
        	}
        	break;

        // The share text comes from the service when it is prepared: the now-playing text wrapped
        // in listening_to, then a shareable URL. Otherwise it comes from the local current item.
        // For example, now playing "Song" with URI "u" gives listening_to("Song") + " u". An empty
        // result falls back to the app label.
        case R.id.share:
        	{
        		String trackName = "";
        		if ((audioService != null) && (audioService.isPrepared()))
        		{
        			String nowPlayingText = audioService.getNowPlayingText();
        			if ((nowPlayingText != null) &&
        				(nowPlayingText.length() > 0) &&
        				(!nowPlayingText.equals(getString(R.string.no_track))))
        			{
        				trackName = getString(R.string.listening_to, nowPlayingText);
        			}
        			AudioItem currentItem = audioService.getCurrentItem();
        			if ((currentItem != null) &&
        				(currentItem.hasShareableUrl()))
        			{
        				if (trackName.length() > 0) {
        					trackName = trackName + " ";
        				}
    					trackName = trackName + currentItem.uri;
        			}
        		} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        			trackName = buildTrackDescription(playlist.getCurrentItem());
        		}

        		if (trackName.length() == 0) {
        			trackName = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
        		}
        		android.content.Intent newAction = new android.content.Intent(android.content.Intent.ACTION_SEND);
        		newAction.setType("text/plain");
        		newAction.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
        		startActivity(newAction);
        	}
        	break;

        default:
            handled = false;
            break;
        }
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);

		return handled;
	}
	
	/**
	 * Applies the mode to the local list (shuffling it when SHUFFLE) and to the service's list,
	 * then updates the icon, stores the mode and shows any message. The service list is shuffled
	 * only if hasSameOrder says its order differs from the local list.
	 */
	private void setPlaylistMode(ShuffleMode newMode, String message) {

		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == ShuffleMode.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);

		android.content.SharedPreferences userPreferences = getSharedPreferences(SHARED_PREFS, android.content.Context.MODE_PRIVATE);
		if (userPreferences != null)
		{
			android.content.SharedPreferences.Editor editor = userPreferences.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, newMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * SHUFFLE keeps the current drawable and only retints it with activeColor. SEQUENTIAL and any
	 * other value reset the drawable and tint it inactive.
	 */
	private void updateShuffleIcon(ShuffleMode newMode) {
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch(newMode)
			{
			case SEQUENTIAL:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
    /**
     * Pushes the mode to the service and the local list, then updates the icon, stores the mode
     * and shows a toast if there is a message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
 
        if (audioService != null) {
	        audioService.setRepeatMode(repeatMode);
        }
        
        if (playlist != null)
        	playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        
        android.content.SharedPreferences userPreferences = getSharedPreferences(SHARED_PREFS, android.content.Context.MODE_PRIVATE);
		if (userPreferences != null)
		{
			android.content.SharedPreferences.Editor editor = userPreferences.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
    		showToast(message);
    	}
	}
	
    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share one drawable and differ
     * only in tint, active versus inactive.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch(repeatMode)
			{
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	            imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Recomputes both indicators from the stored modes, for example after the theme colours change
	 * or the service connects.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * The item id is the playlist index set in onCreateItemContextMenu. An id of -1, or an unknown
	 * group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) 
	{
		boolean handled = true;
		int index = item.getItemId();
		if (index != -1)
		{
			switch(item.getGroupId())
			{
			case ITEM_CONTEXT_MENU_GROUP_ID_TRACK_INFO:
				// Only records the item and opens the progress dialog; onPrepareDialog then starts
				// the fetch that matches the item's type.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioItem.source.isLiveStream();

						pendingTrackInfoItem = audioItem;
						showDialog(DIALOG_PROGRESS_ID);
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_RING_TONE:
				// Setting a ringtone needs two permissions: system write-settings first, checked
				// here, then storage, checked in setSoundWithPermission.
				if (ringtoneAllowed)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
					{
						setSoundWithPermission(RINGTONE_REQUEST_CODE, index);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, index);
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
				if (notificationAllowed)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
					{
						setSoundWithPermission(NOTIFICATION_REQUEST_CODE, index);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, index);
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
				if (alarmAllowed)
				{
					boolean hasPermission = canWriteSettings();
					if (hasPermission)
					{
						setSoundWithPermission(ALARM_REQUEST_CODE, index);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_REQUEST_CODE, index);
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_SHARE:
				// Shares the selected track's description instead of the one playing; an empty
				// description falls back to the app label.
				if (shareAllowed)
				{
					android.content.Intent newAction = null;
					
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String shareText = 
								buildTrackDescription(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppLabels.getLabel(this, themeColor));
							}
	
							newAction = new android.content.Intent(android.content.Intent.ACTION_SEND);
							newAction.setType("text/plain");
							newAction.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
					}
					
					if (newAction != null) {
						startActivity(newAction);
					}							
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD:
				// Only cacheable items that are not live streams are downloaded. When the cache
				// service is bound it is called directly; otherwise a DOWNLOAD intent starts it
				// with AUTOPLAY true, matching the true passed in the direct call.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) &&
						(audioItem.isCacheable()) &&
						(!audioItem.source.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, true);
						}
						else
						{
							android.content.Intent cacheServiceIntent =
								new android.content.Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
							startService(cacheServiceIntent);
						}
						
						// Resolve analytics names; no event is sent
						getAudioEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD_NO_AUTOPLAY:
				// Same checks as the download above, but AUTOPLAY is false on both paths.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if ((audioItem != null) &&
						(audioItem.isCacheable()) &&
						(!audioItem.source.isLiveStream()))
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri, false, false);
						}
						else
						{
							android.content.Intent cacheServiceIntent =
								new android.content.Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD_CANCEL:
				// Cancelling needs a bound cache service; with none the request is silently
				// dropped.
				if ((playlist != null) &&
					(cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_DELETE:
				// Deletes the cached file through the bound service, or through a DELETE intent
				// when not bound.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							android.content.Intent cacheServiceIntent =
								new android.content.Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
							startService(cacheServiceIntent);
						}
					}
				}
				break;
				
			// Plays the chosen track; the analytics names are resolved but not sent.
			case ITEM_CONTEXT_MENU_GROUP_ID_PLAY:
				playTrack(index);
				// Resolve analytics names; no event is sent
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_PLAY_FULL_SCREEN:
				// Handled exactly like the play group.
				playTrack(index);
				// Resolve analytics names; no event is sent
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_PAUSE:
				// Pauses only when the item is the current track of the service's playlist.
				// Auto-play is turned off and the retry count reset so the service does not resume
				// on its own.
				if (audioService != null)
				{
					boolean current =
						(playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index));
					if (current)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
				    	android.content.Intent pauseIntent = 
				    		new android.content.Intent(
				    			audioService.getPauseAction(), 
								null, 
								this, 
								audioService.getClass());
				    	startService(pauseIntent);
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_STOP:
				// Same conditions as pause, but sends the stop action.
				if (audioService != null)
				{
					boolean current =
						(playlist != null) &&
						(playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index));
					if (current)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
				    	android.content.Intent stopIntent = 
				    		new android.content.Intent(
				    			audioService.getStopAction(), 
				    			null, 
				    			this, 
				    			audioService.getClass());
				    	startService(stopIntent);
					}
				}
				break;
				
			case ITEM_CONTEXT_MENU_GROUP_ID_START_AT_BEGINNING:
				// On the current track the service seeks to 0 and the cached progress resets. On
				// any other track only the cached progress resets, which needs the cache service.
				// The list is redrawn only if something changed.
				if ((audioService != null) && (playlist != null))
				{
					boolean current =
						(playlist.isSameAs(audioService.getPlaylist())) &&
						(playlist.isCurrentIndex(index));
					boolean sync = false;

					if (current)
					{
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
						sync = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						sync = true;
					}
					
					if (sync)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
		}
	    else
	    {
	        handled = super.onContextItemSelected(item);
	    }
		return handled;
	}

	/**
	 * An invalid index adds nothing. The header falls back to a generic title when the item is
	 * null, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(android.view.ContextMenu menu, int index) 
	{
		if ((playlist != null) && (playlist.isValidIndex(index)))
		{
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(ITEM_CONTEXT_MENU_GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(ITEM_CONTEXT_MENU_GROUP_ID_RING_TONE, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed)
			{
				menu.add(ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed)
			{
				menu.add(ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed)
			{
				menu.add(ITEM_CONTEXT_MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * For the info dialog, fills the title (or a no-title text) and shows each optional section —
	 * artist, album, year, Shoutcast, description — with its heading and divider only when its
	 * text is non-empty. For the progress dialog, starts the fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == DIALOG_TRACK_INFO_ID)
		{
			if ((showingTrackInfo) &&
				(trackInfoView != null))
			{
				TextView textView;
				View view;
				
				textView = (TextView)trackInfoView.findViewById(R.id.title_text); 
				if (textView != null)
				{
					if ((trackInfoTitle != null) &&
						(trackInfoTitle.length() > 0))
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				view = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text); 
				if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text); 
				if ((trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text); 
				if ((trackInfoYear != null) &&
						(trackInfoYear.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
				if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}

				view = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text); 
				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0))
				{
					if (view != null) view.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = 
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out;
							// scrolling before layout would have nothing to scroll.
							scrollView.post(
								new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					}
				}
				else
				{
					if (view != null) view.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_PROGRESS_ID) 
		{
			AudioItem audioItem = pendingTrackInfoItem;
	        if (audioItem != null)
	        {
	        	// Live streams fetch Shoutcast data with Fetcher, unless the URL is the remembered
	        	// lastBadHtml; then the dialog opens with ShoutcastInfo.empty().
	        	if (audioItem.source.isLiveStream())
	        	{
					if (hasNewHtml(audioItem.uri)) {
						pendingTrackInfoItem = audioItem;
						Fetcher fetcher = new Fetcher(new Audio283915TrackResultListener(this, audioItem));
						trackInfoTask = fetcher;
				        fetcher.execute(new String[] { audioItem.uri });
					} else {
						showTrackInfoDialog(audioItem, ShoutcastInfo.empty());
					}
	        	}
	        	else
	        	{
					pendingTrackInfoItem = audioItem;
					Audio283915TrackInfoCallback listener = new Audio283915TrackInfoCallback(this, audioItem);
					// Assets are read through an AssetFileDescriptor, and other items through
					// StreamTrackInfoTask on the URI. Both report to the same callback.
					if (audioItem.isAsset()) {
						AssetMetadataTask fileTask = new AssetMetadataTask(listener);
						trackInfoTask = fileTask;
						try {
							String fileName = audioItem.uri;
							String audioFolder = (playlist != null) ? playlist.folder : null;
							// For example, folder "audio" and URI "a.mp3" give "audio/a.mp3"; a
							// null or empty folder gives just "a.mp3".
							String filePath = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + fileName : fileName;
							fileTask.execute(new android.content.res.AssetFileDescriptor[] { getAssets().openFd(filePath) });
						} catch (java.io.IOException e) {
							e.printStackTrace();
					        trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio283915NoTrackInfoRunnable(this, audioItem));
					        }
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTask;
				        streamTask.execute(new String[] { audioItem.uri });
					}
	        	}
	        }
	        else if (handler != null)
	        {
				// No pending item means nothing to fetch, and an error runnable is posted instead.
				handler.post(new Audio283915TrackInfoErrorRunnable(this));
			}
		}
	}

	// Hide the progress dialog and show the track info for the given item
	void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					Audio283915.this.removeDialog(DIALOG_PROGRESS_ID);
					setTrackInfo(audioItem, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio283915.this.showDialog(DIALOG_TRACK_INFO_ID);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Shoutcast data is used only when info is neither null nor the shared empty instance,
	 * compared by reference. A song title is put below the item title after a blank line: "Radio"
	 * and "Hit" give "Radio", two line breaks, "Hit". Five status lines follow. Artist, album and
	 * year are always cleared.
	 */
	private void setTrackInfo(AudioItem audioItem, ShoutcastInfo info)
	{
		if ((info != null) && (info != ShoutcastInfo.empty()))
		{
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = audioItem.title + newLine + newLine + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
				.append(info.online != 0
					? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline))
				.append(newLine)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
				.append(newLine)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
				.append(newLine)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
				.append(newLine)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
				.toString();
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
	}

	/**
	 * Managed dialogs are created once per id and refilled by onPrepareDialog on each show.
	 * removeDialog on the progress dialog forces it to be recreated, and so prepared again, next
	 * time. Closing the info dialog by OK or cancel clears showingTrackInfo.
	 */
	@Override
    @SuppressWarnings("deprecation")
	protected android.app.Dialog onCreateDialog(int id) 
	{
		android.app.Dialog dialog = null;
		
		switch(id)
		{
		case DIALOG_TRACK_INFO_ID:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			
			// Build a dialog to show track info for the selected track
			dialog = new android.app.AlertDialog.Builder(this)
					.setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
					.create();
			break;
			
		case DIALOG_PROGRESS_ID:
			final android.app.ProgressDialog progressDialog = new android.app.ProgressDialog(this);
			dialog = progressDialog;
        	progressDialog.setMessage(getString(R.string.getting_track_info));
        	progressDialog.setIndeterminate(true);
        	progressDialog
        		.setOnCancelListener(
        			new DialogInterface.OnCancelListener() {
    						@Override
    						public void onCancel(DialogInterface dialog) {
    							// Cancelling does something only while a fetch task exists; it
    							// then cancels the task and removes the dialog.
    							if (trackInfoTask != null) {
    								trackInfoTask.cancel(true);
    						        trackInfoTask = null;
    								pendingTrackInfoItem = null;
									Audio283915.this.removeDialog(DIALOG_PROGRESS_ID);
    							}
        						}}
        				);
			break;
		
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	/**
	 * The request code is the sound-type code passed to requestPermissions. When granted, the
	 * pending track is set as that sound. The pending request is cleared afterwards in every case,
	 * including denial and codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case NOTIFICATION_REQUEST_CODE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case ALARM_REQUEST_CODE:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingSoundType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
    public void onClick(android.view.View v) 
    {
    	if (v != null)
    	{
	    	android.content.Intent intent;
	    	switch(v.getId())
	    	{
	    	// Hands the local playlist to the service and plays its current index, or 0 without a
	    	// playlist. PLAYER_TYPE 0 matches the value used when binding.
	    	case R.id.play:
	    		if (audioService != null)
	    		{
	    			audioService.setPlaylist(playlist);
	    			audioService.retryCount = 0;
	            	intent = new android.content.Intent(
	            		audioService.getPlayAction(),
	            		null,
	            		this,
	            		audioService.getClass());
	            	intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            	intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
	            	startService(intent);
	            	
	            	// Resolve analytics names; no event is sent
	            	getAudioEventName();
	            	getActivityTitleForAnalytics();
	        	}
	    		break;
	    		
	    	case R.id.pause:
	        	if (audioService != null)
	        	{
	            	intent = new android.content.Intent(
	                		audioService.getPauseAction(),
	                		null,
	                		this,
	                		audioService.getClass());
		    		startService(intent);
		    	}
	    		break;
	    		
	    	case R.id.stop:
	        	if (audioService != null)
	        	{
	            	intent = new android.content.Intent(
	            		audioService.getStopAction(),
	            		null,
	            		this,
	            		audioService.getClass());
		    		startService(intent);
		    	}
	    		break;
	    		
	    	case R.id.prev:
	    		// If the service plays this playlist, the previous action goes to it. Otherwise
	    		// only the local current index moves back and the list is redrawn, with no
	    		// playback.
	    		if (isPlayingPlaylist())
	    		{
	            	intent = new android.content.Intent(
	                		audioService.getPreviousAction(),
	                		null,
	                		this,
	                		audioService.getClass());
	    			startService(intent);
	    		}
	    		else if (playlist != null)
	    		{
	    			playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	    		}
	    		else
	    		{
	    			android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
	    		}
	    		break;
	    		
	    	case R.id.next:
	    		// Mirrors previous: the service advances when it plays this list; otherwise the
	    		// local list advances with reason MANUAL.
	    		if (isPlayingPlaylist())
	    		{
	            	intent = new android.content.Intent(
	                		audioService.getNextAction(),
	                		null,
	                		this,
	                		audioService.getClass());
	    			startService(intent);
	    		}
	    		else if (playlist != null)
	    		{
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
	    		}
	    		else
	    		{
	    			android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
	    		}
	    		break;
	    		
	    	case R.id.indicator_shuffle:
            	// Toggles between SEQUENTIAL and SHUFFLE, and a toast confirms the new state.
            	if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            	{
            		setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
            	else
            	{
            		setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
	    		break;
	    		
	    	case R.id.indicator_repeat:
				RepeatMode mode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				switch(mode)
				{
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
		        break;
	    		
	    	}
	    }
    }

	@Override
	public void onItemClick(int index) 
	{
		// Negative indexes, such as a click on a row that has no position, are ignored.
		if (index >= 0)
		{
			playTrack(index);

			// Resolve analytics names; no event is sent
			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	/**
	 * Gives the manager a playlist built with this screen's id and stored modes, then asks it to
	 * expand the four resource arrays. It also asks for a save to the playlist file afterwards.
	 * The result arrives as PLAYLIST_EXPANDED, and the spinner shows until hideRefreshItem.
	 */
	private void expandPlaylist() {
		
		android.content.Intent intent =
			new android.content.Intent(
				"com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(), Audio283915_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio283915/playlist_682354_676590_283915";
		expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.className = getClass().getName();
		Audio283915_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283915_track_files);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283915_track_titles);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283915_track_descriptions);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283915_track_types);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283915_playlist.json");

		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}
		
	/**
	 * The playlist travels to the manager through the static setCurrentPlaylist, not the intent,
	 * so it must be set before the service starts.
	 */
	private void savePlaylistFile()
	{
		android.content.Intent intent =
			new android.content.Intent(
				"com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.action.SAVE",
				null,
				this,
				Audio283915_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283915_playlist.json");
		Audio283915_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}
	
	/**
	 * Reads the stored name and defaults to OFF. valueOf never returns null and throws on an
	 * unknown name, so the fallback to the playlist, then the service, then OFF runs only if
	 * getSharedPreferences returned null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		
		RepeatMode result = null;
				
		android.content.SharedPreferences userPreferences = getSharedPreferences(SHARED_PREFS, android.content.Context.MODE_PRIVATE);
		if (userPreferences != null)
		{
			result = RepeatMode.valueOf(userPreferences.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		
		return result;
	}
	
	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		
		ShuffleMode result = null;
		
		android.content.SharedPreferences userPreferences = getSharedPreferences(SHARED_PREFS, android.content.Context.MODE_PRIVATE);
		if (userPreferences != null)
		{
			result = ShuffleMode.valueOf(userPreferences.getString(PLAYLIST_MODE_PREF, ShuffleMode.SEQUENTIAL.name()));
		}

		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = ShuffleMode.SEQUENTIAL;
		}
		
		return result;
	}
	
	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0). With a playlist it also stores
	 * the playback state name and the current index. Nothing is saved before layoutManager exists.
	 */
	private void savePlaylistState()
	{
		// Save playlist index and state
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
		
			android.content.SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				android.content.SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True when the service holds this same playlist, whatever its playback state; false while
	 * either side is missing.
	 */
	private boolean isPlayingPlaylist() {
		
		boolean result = false;
		
		if ((audioService != null) &&
				(playlist != null))
		{
			result = playlist.isSameAs(audioService.getPlaylist());
		}
		
		return result;
	}
	
	/**
	 * Before API 23 there is no runtime check for this permission, so true is returned.
	 */
	@SuppressLint("NewApi")
	private boolean canWriteSettings()
	{
		boolean result = true;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			result = android.provider.Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Without a TelephonyManager the device is assumed to have telephony; otherwise
	 * PHONE_TYPE_NONE means no phone radio.
	 */
	private boolean hasTelephony()
	{
		boolean hasTelephony = true;
		
		TelephonyManager telephony =
			(TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * The positive and negative buttons share one listener, which tells them apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * One Toast is created and reused, so a new message replaces the text of one still showing
	 * instead of stacking.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, and the answer returns through onActivityResult. Any other button
	 * or a cancel drops the request.
	 */
	private void requestWriteSettingsPermission(final int soundType, final int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            	
	        		switch(which)
	        		{
	        		case DialogInterface.BUTTON_POSITIVE:
        				Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        				android.net.Uri uri =
        					android.net.Uri.parse("package:com.mivorio.dev676590.app682354");
        				intent.setData(uri);
        				startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
		            	break;
		            	
	        		case DialogInterface.BUTTON_NEGATIVE:
	        		default:
	        			pendingSoundType = -1;
	        			pendingTrackIndex = -1;
		            	break;
	        		}
	            }
	        },
	        new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
        			pendingSoundType = -1;
        			pendingTrackIndex = -1;
				}
			});
	}
	
	/**
	 * Example: title "T", artist "A", no album, year "Y" gives "T (A, Y)". Without a title the URL
	 * alone is used. A non-empty result is wrapped in listening_to; an empty one is returned as "".
	 */
	@SuppressWarnings("deprecation")
	private String buildTrackDescription(AudioItem audioItem) 
	{
		String result = "";
		
		if (audioItem != null)
		{
			String title = audioItem.title;
			
			if ((title != null) && (title.length() > 0))
			{
				result = title;
				
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				
				// Builds the bracket from whichever of artist, album and year are present, in that
				// order and comma separated. Artist "A" and year "Y" give " (A, Y)".
				if ((hasArtist) || (hasAlbum) || (hasYear))
				{
					result += " (";
					if (hasArtist)
					{
						result += artist;
						if (hasAlbum) result += ", " + album;
						if (hasYear) result += ", " + year;
					}
					else if (hasAlbum)
					{
						result += album;
						if (hasYear) result += ", " + year;
					}
					else if (hasYear)
					{
						result += year;
					}
					result += ")";
				}
	            
	            // A shareable URI is appended after the title part with one space, for example "T
	            // (A) u".
	            if (audioItem.hasShareableUrl()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += audioItem.uri;
	            }
			}
			else
			{
				// Without a title the URI is used whether or not it is shareable; an empty URI
				// leaves the result empty.
				String url = audioItem.uri;
				if ((url != null) &&
					(url.length() > 0))
				{
	                result = audioItem.uri;
				}
			}
		}
		
		result = result.length() > 0 ? getString(R.string.listening_to, result) : "";

		return result;
	}
	
	/**
	 * Second permission step: storage write access. If missing, a rationale dialog or a direct
	 * request follows, using the sound-type code as the request code. If already granted, the code
	 * maps to its RingtoneManager type and the pending request is cleared.
	 */
	private void setSoundWithPermission(int soundType, int trackIndex)
	{
		pendingSoundType = soundType;
		pendingTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick(DialogInterface dialog, int which) {
			            	
			        		switch(which)
			        		{
			        		case DialogInterface.BUTTON_POSITIVE:
			                	// Uses the field instead of the parameter; both hold the same
			                	// value, since it was assigned on entry.
			                	ActivityCompat.requestPermissions(Audio283915.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
			                	break;
			                	
			        		case DialogInterface.BUTTON_NEGATIVE:
			        		default:
			        			pendingSoundType = -1;
			        			pendingTrackIndex = -1;
			                	break;
			        		}
			            }
			        },
			        new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
		        			pendingSoundType = -1;
		        			pendingTrackIndex = -1;
						}
					});
			}
			else
			{
            	ActivityCompat.requestPermissions(Audio283915.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
		}
		else
		{
			// Permission has already been granted
			switch(soundType)
			{
			case RINGTONE_REQUEST_CODE:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQUEST_CODE:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQUEST_CODE:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingSoundType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Accepts RingtoneManager types, not the request codes, and throws IllegalArgumentException
	 * for anything else.
	 */
	private String getSoundTypeName(int soundType)
	{
		String result = null;
		
		switch(soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);		
		}
		
		return result;
	}
	
	/**
	 * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
	 * so is a ringtone on a device without telephony. Otherwise SetRingtoneService is started with
	 * the item, the playlist folder and the type, and its result is broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsSound(int index, int soundType) 
	{
		String state = android.os.Environment.getExternalStorageState();
		if (android.os.Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				
				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						android.widget.Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							android.widget.Toast.LENGTH_LONG).show();
					}
					else if ((!hasTelephony()) && (soundType == RingtoneManager.TYPE_RINGTONE))
					{
						android.widget.Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							android.widget.Toast.LENGTH_LONG).show();
					}
					else
					{
						android.content.Intent intent =
							new android.content.Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else
				{
					android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			android.widget.Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
				android.widget.Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState keeps the message
	 * across recreation.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String current)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(current);
		}
	}
	
	private void setTotalTimeText(String total)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(total);
		}
	}

	/**
	 * Shows pause only when the state is playing and the service plays this list; a service
	 * playing another list leaves play visible.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) 
	{
		boolean playing = (isPlaying) && isPlayingPlaylist();
		int playVisibility = playing ? View.GONE : View.VISIBLE;
		int pauseVisibility = playing ? View.VISIBLE : View.GONE;
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(playVisibility);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(pauseVisibility);
	}

	/**
	 * Each tick flips the current-time view between visible and invisible, which makes the time
	 * blink while paused. blinkOn starts false, so the first tick hides it.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null)
				{
					if (blinkOn)
					{
						currentTimeView.setVisibility(android.view.View.VISIBLE);
					}
					else
					{
						currentTimeView.setVisibility(android.view.View.INVISIBLE);
					}
					
					blinkOn = !blinkOn;
				}
			}
		});
	private boolean blinkOn = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on that thread.
	 */
	private final android.os.Handler handler = new android.os.Handler();

	private void startBlinking()
	{
		if (blinkRunnable != null)
		{
			blinkRunnable.start();
		}
	}

	/**
	 * Needs a known currentTimeView, and leaves it visible so a blink never ends with the time
	 * hidden.
	 */
	private void stopBlinking()
	{
		if ((blinkRunnable != null) && (currentTimeView != null))
		{
			blinkRunnable.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Sets progress to 0 and shows "0:00"; used when the service reports Stopped.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Repeats every 1000 ms only while the service reports playing; any other state ends the
	 * chain. A position of -1 sets the bar to -1 and shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The service comes from the binder's serviceRef. If the service has no list, or an empty one,
	 * it is given the local playlist. If it holds the same list, the activity adopts the service's
	 * instance so both share one current index and state. A pending refresh then starts track 0,
	 * and the mode icons are redrawn.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) 
		{
			// Link to the audio service
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			
			updateSeekBar();
			
			// A service already paused at connect time blinks at once, since no Paused broadcast
			// will come.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist == null) ||
					(servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}
			
			updateModeIcons();
		}
		
		@Override
		public void onServiceDisconnected(android.content.ComponentName className) 
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(android.content.ComponentName className, android.os.IBinder service) 
		{
			// cacheBound is set again here in case the connection is re-established, and the cache
			// for this screen's file is requested.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.requestCache("Audio283915_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(android.content.ComponentName className) 
		{
			cacheInfo = null;
		}
	};

	// Begin playing the track at the given index
	private void playTrack(int index) 
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) &&
			(audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			android.content.Intent playIntent = 
				new android.content.Intent(
					audioService.getPlayAction(), 
					null, 
					this, 
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			titleView = null;
			
			if (!serviceBound)
			{
				bindingInProgress = true;
				this.bindService(playIntent, playbackConnection, android.content.Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * False for a null URL or for the remembered lastBadHtml; true for any other URL.
	 */
	private boolean hasNewHtml(String url) {

		boolean result = false;
		
		if (url != null)
		{
			if (url.equals(lastBadHtml))
			{
				result = false;
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * True only with a bound cache service, a non-empty URL and an existing file at the cache
	 * path.
	 */
	private boolean isCachedFileAvailable(String url) {
		return (cacheService != null) &&
			(url != null) &&
			(url.length() > 0) &&
			new File(cacheService.getPath(url)).exists();
	}

	// Hand the new playlist to the audio service, keeping the current track when the lists match
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) 
			{
				Playlist.logState();
				if (!currentPlaylist.isEqualTo(playlist))
				{
					if (!currentPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					// Preserve the track position when the lists match
					int currentIndex = currentPlaylist.getCurrentIndex();
					if ((currentIndex == -1) ||
						(!AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())))
					{
						AudioItem savedItem = audioService.getCurrentItem();
						if (savedItem != null)
						{
							currentIndex = newPlaylist.indexOf(savedItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOf(savedItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's state so that savePlaylistState later stores the real
				// player state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Looks the seek bar up again on each call. It is enabled only when the service plays this
	 * list. When prepared, max becomes the duration, -1 positions and durations show "0:00", the
	 * progress runnable is scheduled while playing, and the user's drags seek the service.
	 */
	private void updateSeekBar() 
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if ((audioService != null) && (isPlayingPlaylist()))
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
						setTrackTitle(audioService.getNowPlayingText());

					int cur = audioService.getPosition();
					if (cur != -1)
					{
						seekBar.setProgress(cur);
						setCurrentTimeText(TimeFormatter.format(cur));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int total = audioService.getDuration();
					if (total != -1)
					{
						setTotalTimeText(TimeFormatter.format(total));
					}
					else
					{
						setTotalTimeText("0:00");
					}
	
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {

						// Only user drags seek; programmatic setProgress calls from the runnable
						// or broadcasts must not echo back to the service.
						if (fromUser && audioService != null)
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));

						}
					}

					@Override
					public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(android.widget.SeekBar seekBar) {}
				});
					
				updatePlayPauseVisibility(audioService.isPlaying());

			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private MenuItem refreshMenuItem;
	
	/**
	 * Expands the action view at once if the menu exists; otherwise it sets refreshPending so
	 * onCreateOptionsMenu does it later.
	 */
	private void showRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}
	
	void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}
		refreshPending = false;
	}
	
	/**
	 * Registered for both SetRingtoneService results; onReceive matches the actions but takes no
	 * action on either.
	 */
	public class SetRingtoneReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			
			if ("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	/**
	 * Handles the manager's results. LOADED and EXPANDED replace the playlist, apply the stored
	 * modes, sync the service and refresh the list. LOADED also saves the file and refreshes the
	 * player UI. NOT_LOADED starts an expansion. An ERROR_EXPANDING status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service's list with
				// the list shown until now.
				boolean serviceOwnsThisList =
					(audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio283915_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);
					
					// setupRecycler also restores the scroll position and handles any
					// pendingRefresh for the new list.
					setupRecycler();
					updateModeIcons();
					savePlaylistFile();
					
					if (serviceOwnsThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updateSeekBar();
					
					if ((audioService != null) && isPlayingPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							startBlinking();
						}
					}
				}
			}
			else if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceOwnsThisList =
					(audioService != null) &&
					((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio283915_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// No savePlaylistFile here; the expand request already asked the manager to
					// save after expanding.
					syncServicePlaylist(playlist);

					setupRecycler();
					updateModeIcons();

					if (serviceOwnsThisList)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				hideRefreshItem();
			}
			else if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev676590.app682354.Audio283915.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// The status extra must be a PlaylistStatus name; valueOf throws on any other
					// string.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		}
	}

	/**
	 * Every broadcast is ignored unless the service plays this playlist. A state change updates
	 * the controls and blinking, redraws the list and restarts CacheSyncTask, cancelling the
	 * previous one. Position, title and error broadcasts update the seek bar or the title.
	 */
	public class AudioServiceReceiver extends android.content.BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
					intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);

					// The STATE extra must be present and a PlaybackState name; valueOf throws on
					// null or an unknown name.
					switch(AudioService.PlaybackState.valueOf(stateName))
					{
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							resetProgress();
							updatePlayPauseVisibility(false);
							stopBlinking();

							// Clear the title unless it shows the no-track text
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							updateSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;
							
						case Paused:
							updatePlayPauseVisibility(false);
							startBlinking();
							break;

						default:
							break;
					}
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

					// Brings the cache states in line with the player, and downloads queued tracks.
					if (cacheTask != null)
					{
						cacheTask.cancel(true);
					}
					// A fresh task each time, because an AsyncTask runs only once; the previous
					// one was cancelled above.
					cacheTask = new CacheSyncTask();
					cacheTask.activity = Audio283915.this;
					cacheTask.execute();
				}
				else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int position = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String title = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. A real title that arrives after a
					// stop is blanked, unless the no-track text is already shown.
					if ((title == null) || (title.length() == 0))
					{
						title = getString(R.string.no_track);
					}
					else if ((audioService != null) &&
							 (audioService.getState() == AudioService.PlaybackState.Stopped) &&
							 ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))))
					{
						title = "";
					}
					setTrackTitle(title);
				}
				else if ("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	// Brings the cache state of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask
	{
		Audio283915 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed;
			Playlist playlist = activity.playlist;
			if ((playlist != null) && (activity.cacheService != null))
			{
				boolean storageReady = CachePreferences.isCachingEnabled();
				boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty();
					// isCurrentItem is also paired with isCurrentPlaylist below.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							boolean isCurrentItem = audioItem.isSameAs(currentItem);
							if (activity.cacheService.contains(url))
							{
								CacheItem cacheItem = activity.cacheService.getItem(url);
								// For example, an entry with downloaded true while caching is
								// disabled gives storageReady false, so it is marked unavailable
								// even if the file exists.
								if (cacheItem.downloaded && !(storageReady && activity.isCachedFileAvailable(url)))
								{
									activity.cacheService.setAvailable(url, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.source.isLiveStream())
									{
										activity.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem))
								{
									activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the availability check runs; playback states are left
					// as they are.
					int count = playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							String url = audioItem.uri;
							if (activity.cacheService.contains(url) &&
								activity.cacheService.getItem(url).downloaded &&
								!(storageReady && activity.isCachedFileAvailable(url)))
							{
								activity.cacheService.setAvailable(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else
			{
				if (playlist != null)
				{
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Redraws only when the task wasn't cancelled and reported a change, and only if the
			// recycler still exists.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * With -1, activeColor becomes the toolbar theme's primary text colour (or keeps its old value
	 * if there is no theme). Otherwise the given colour is used. inactiveColor is the secondary
	 * text colour derived from it. Controls and times are tinted active, and both mode indicators
	 * inactive.
	 */
	private void applyColorTheme(int themeColor)
	{
		if (themeColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			activeColor = themeColor;
		}
		inactiveColor = activeColor; 
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView tvw = (TextView)findViewById(R.id.track_title);
		if (tvw != null)
			tvw.setTextColor(activeColor);

		tvw = (TextView)findViewById(R.id.time_current);
		if (tvw != null)
			tvw.setTextColor(activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		tvw = (TextView)findViewById(R.id.time_total);
		if (tvw != null)
			tvw.setTextColor(activeColor);
	}	

	/**
	 * Always returns "audio_event"; callers resolve it without sending an event.
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

}
