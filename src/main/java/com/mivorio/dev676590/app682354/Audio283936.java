/*
 * Drives a screen that lists audio tracks built from resource arrays and controls their playback
 * through a bound AudioService and their caching through a bound AudioCacheService. onStart binds
 * both services and registers three broadcast receivers, and onStop saves, unbinds and unregisters
 * them, so the service fields are only usable once a connection callback has fired. When the track
 * arrays need expanding, Audio283936_PlaylistManager loads, expands and saves the playlist, hands
 * it back through its static current playlist and announces it by broadcast;
 * PlaylistManagerReceiver then adopts it and syncs it into the service. Shuffle and repeat modes
 * live in shared preferences and are read back whenever indicators, menus or new playlists need
 * them. Track info, ringtone setting with its permission steps, downloads and sharing are started
 * from a per-track context menu.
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
 * Listens for clicks on the playback control buttons, and receives row clicks and context menu
 * requests from AudioListAdapter, which refreshList creates with this activity passed as both
 * listeners.
 */
public class Audio283936 extends MivorioActivity
		implements
		View.OnClickListener,
		AudioListAdapter.AdapterClickListener,
		AudioListAdapter.AdapterContextListener
{
	private static MivorioActivity.ParentResolver appChecker = new MivorioActivity.ParentResolver();
	private static boolean initialized = true;
	/**
	 * Holds the swatch colour from onToolbarSwatchReady and paints the music controls background;
	 * it keeps its default of 0 until a swatch other than 0xffffffff arrives.
	 */
	private int toolbarColor;
	/**
	 * Starts at -1 and is replaced in onCreate by AppLabels.getLabelId; share actions pass it to
	 * AppLabels.getLabel to build fallback text when a track gives no description.
	 */
	int appColor = -1;

	// Keys for saved state and preferences
	private static final String PLAYLIST_STATE = "playerState";
	/**
	 * CURRENT_TRACK, TRACK_LIST_INDEX and PLAYLIST_STATE are written by savePlaylistState into the
	 * activity's own getPreferences(0) store, not the PREFERENCES_NAME file; refreshList reads
	 * TRACK_LIST_INDEX back to restore the list scroll.
	 */
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String TRACK_LIST_INDEX = "listIndex";
	/**
	 * This key and the ones after it are Bundle keys written in onSaveInstanceState and read back
	 * in onCreate; TRACK_INFO_SCROLLY_TAG is only written while the info dialog is showing, so
	 * onCreate reads it with a default of 0.
	 */
	private static final String LAST_BAD_HTML_TAG = "LastBad7Html";
	private static final String TRACK_INFO_COOKIE_STATE_TAG = "ShowingTrackInfo";
	private static final String TRACK_INFO_COOKIE_DATA_TAG = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLLY_TAG = "TrackInfoScrollY";
	private static final String STATUS_ACTION_TEXT_TAG = "StatusText";
	private static final String START_PROGRESS_TAG = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE_TAG = "PlaylistIsExpandable";

	/**
	 * Names the shared preferences file that holds the shuffle and repeat modes as enum names;
	 * getShuffleMode and getRepeatMode read it and setShuffleMode and setRepeatMode write it, so
	 * it is the source of truth for both modes.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev676590.app682354.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Passed to AudioCacheService.requestCache as soon as the cache connection is established.
	 */
	private static final String CACHE_FILENAME = "Audio283936_cache.dat";

	// Info screen state
	int trackInfoScrollY;
	/**
	 * The trackInfo fields feed dialog 2 through onPrepareDialog and are saved across recreation;
	 * showTrackInfo fills them, and a null or empty value hides that field's heading, line and
	 * text in the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * Set to the track whose info was asked for just before showDialog(3), then read by
	 * onPrepareDialog to choose a fetch; it is cleared when the result is shown, on cancel and on
	 * an asset read failure, and its presence in saved state makes onCreate load the playlist with
	 * a maximum age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The fetch that is running, if any; the progress dialog's cancel listener and onDestroy
	 * cancel it, and showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose address gave no status page. Preparing dialog
	 * 3 skips the network lookup for this URI. It is saved in the instance state so the skip
	 * survives recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True from showTrackInfo until dialog 2 is confirmed or cancelled; onPrepareDialog only fills
	 * the dialog and onSaveInstanceState only captures its scroll position while it is set.
	 */
	boolean showingTrackInfo;

	// Playlist state
	private Playlist playlist;
	/**
	 * Assigned in onCreate; playTrackAt, onClick, the receivers and the service connection call
	 * getAdapter on it directly, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding; the playlist
	 * then comes from Audio283936_PlaylistManager, and onRestart and onStop reload or save it
	 * through that service.
	 */
	private boolean playlistIsExpandable;
	/**
	 * onCreate sets this false; when it is true, refreshList or the service connection starts
	 * track 0 and then clears it, so the start happens at most once per set.
	 */
	private boolean refreshPending;

	// Cache state
	private CacheStore playlistAdapterHolder;

	// Playback controls current value and views
	private String statusText;
	/**
	 * Views are looked up lazily and cached; onStop drops seekBar and trackTitleView so the next
	 * lookup gets fresh views, and updateSeekBar looks the seek bar up again on every call.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// Ringtone, notification sound, alarm sound support
	private static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
	/**
	 * These codes double as pendingRequestCode values and route onRequestPermissionsResult to the
	 * matching RingtoneManager type.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 2;
	private static final int ALARM_PERMISSION_REQUEST_CODE = 3;

	/**
	 * Kept apart from codes 1 to 3 so onActivityResult can tell the system write-settings screen's
	 * return from permission request results.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Carry the chosen action and track across the confirm dialog, the write-settings screen and
	 * the permission prompt; -1 means nothing is pending, and each ending path, whether granted,
	 * refused or cancelled, resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	// Player type
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is kept and its text replaced, so a quick run of messages shows only the latest
	 * instead of queueing them.
	 */
	private Toast toast = null;
	/**
	 * Recomputed by applyThemeColor from the toolbar theme; iconColor tints active controls and
	 * enabled indicators, inactiveColor tints indicators that are off.
	 */
	private int iconColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Flipped on each blinkTask tick to alternate the current time between visible and invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Each flag gates both the context menu entry for its action in onCreateItemContextMenu and
	 * the handler in onContextItemSelected, so an entry can only act while its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Null until playlistConnection connects and reset by onDestroy; most methods check it before
	 * touching playback.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as a bind is started, before the connection arrives, so onStart and playTrackAt
	 * do not bind twice; onStop unbinds when either this or serviceBound is set and clears both.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	/**
	 * Set true right after bindService in onStart rather than on connection, so a second onStart
	 * before the callback does not bind the cache service again.
	 */
	private boolean cacheBound = false;
	/**
	 * At most one sync pass runs; each STATE_CHANGED broadcast cancels the previous one before
	 * starting a new one, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Created with the activity on the main thread, so posted runnables run there and may touch
	 * dialogs and views.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Remembers a spinner request made before the refresh menu item exists; onCreateOptionsMenu
	 * shows the spinner once the item is created, and the flag survives recreation through saved
	 * state.
	 */
	private boolean startProgressOnReady;
	private boolean needRefreshAction;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Holds the refresh menu item only while needRefreshAction is true; otherwise
	 * onCreateOptionsMenu sets it to null and the spinner methods only update
	 * startProgressOnReady.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Builds share text such as "Song (Artist, Album, 2001)". Missing parts are skipped, so title
	 * "Song" with only year "2001" gives "Song (2001)". A web URI is appended after a space. An
	 * item without a title falls back to its URI alone. A non-empty result goes through the
	 * listening_to format. An empty result is returned as an empty string.
	 */
	private String describeItem(AudioItem item)
	{
		String result = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				result = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parentheses are only added when at least one of artist, album or year is
				// non-empty, so a bare title "Song" stays "Song".
				if (hasArtist || hasAlbum || hasYear)
				{
					result += " (";

					// Parts are joined by ", " in the fixed order artist, album, year; artist "A"
					// and year "1999" with no album give "Song (A, 1999)".
					if (hasArtist)
					{
						result += artist;

						if (hasAlbum)
						{
							result += ", " + album;
						}

						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						result += album;

						if (hasYear)
						{
							result += ", " + year;
						}
					}
					else if (hasYear)
					{
						result += year;
					}

					result += ")";
				}

				// Only titled items get the web address appended; an untitled item already uses
				// its URI as the whole text.
				if (item.hasShareableUrl())
				{
					if (result.length() > 0)
					{
						result += " ";
					}

					result += item.uri;
				}
			}
			else
			{
				// Untitled items ignore artist, album and year and use the URI alone, without the
				// shareable check.
				String uri = item.uri;

				if (uri != null && uri.length() > 0)
				{
					result = item.uri;
				}
			}
		}

		// Returning "" instead of wrapped empty text lets callers detect an empty result and
		// substitute the app label.
		return result.length() > 0 ? getString(R.string.listening_to, result) : "";
	}

	/**
	 * Records the action and track, then either asks for WRITE_EXTERNAL_STORAGE or, when it is
	 * already granted, sets the sound at once; a granted request comes back through
	 * onRequestPermissionsResult with the same request code.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// With no rationale to show, the system prompt is raised directly; otherwise a confirm
			// dialog explains why first, and only its OK button requests the permission.
			if (!shouldShow)
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
			else
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses pendingRequestCode rather than the outer requestCode so the
							// code matches whatever is still pending when the user confirms.
							ActivityCompat.requestPermissions(Audio283936.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			}
		}
		else
		{
			// pendingRequestCode was set from requestCode just above; a code other than the three
			// sound types does nothing here but is still cleared.
			switch (pendingRequestCode)
			{
			case RINGTONE_PERMISSION_REQUEST_CODE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST_CODE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST_CODE:
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the static ParentResolver with the fixed key "material"; the resolver is
		// shared by every instance of this class.
		return appChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Clears the fetch bookkeeping at once, then posts to the main-thread handler so dialog work
	 * never runs on the thread that delivered the result. Artist, album and year are always reset
	 * to empty here, so an info dialog opened this way shows at most the title, the stream status
	 * and the description.
	 */
	void showTrackInfo(final AudioItem source, final ShoutcastInfo result)
	{
		trackInfoTask = null;
		gettingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Drops the progress dialog for good, so the next showDialog(3) creates a
					// fresh one and onPrepareDialog starts a new fetch.
					removeDialog(3);

					// The platform line separator splits the title from the song and ends each
					// status line.
					String CRLF = System.getProperty("line.separator");

					// Comparison with ShoutcastInfo.empty() is by identity, so a different
					// empty-looking result object takes the else branch.
					if (result == null || result == ShoutcastInfo.empty())
					{
						trackInfoTitle = source.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String name = result.getSongTitle();
						if (name.length() > 0)
						{
							// A source titled "Station" whose status reports song "Tune" gives
							// "Station", a blank line, then "Tune"; an empty song title leaves
							// just "Station".
							trackInfoTitle = source.title + CRLF + CRLF + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = source.title;
						}

						StringBuilder description = new StringBuilder();

						// Builds five lines in a fixed order: online or offline, current and
						// unique listeners, peak, maximum and bitrate; only the last has no
						// trailing separator.
						description.append((result.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline)) + CRLF);
						description.append(getString(R.string.metadata_current_listeners, result.currentListeners,
								result.uniqueListeners) + CRLF);
						description.append(getString(R.string.metadata_peak_listeners, result.peakListeners) + CRLF);
						description.append(getString(R.string.metadata_max_listeners, result.maxListeners) + CRLF);
						description.append(getString(R.string.metadata_bitrate, result.bitrate));

						trackInfoShoutcast = description.toString();
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = source.description;
					// Resetting the scroll means a new info dialog opens at the top;
					// onPrepareDialog posts a scrollTo with this value once the dialog is laid
					// out.
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);

					isNewHtml(source.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml; a null URI is never new, and with
	 * lastBadHtml null every non-null URI is.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Applies the mode to the local playlist, then the service's playlist, then the indicator and
	 * the preferences file, and finally shows the toast when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// Shuffling happens only on the switch to SHUFFLE; switching back to SEQUENTIAL
				// changes the mode field and leaves reordering to Playlist.
				playlist.shuffle();
			}
		}

		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);

		if (serviceList != null)
		{
			serviceList.shuffleMode = mode;

			// If we're changing to shuffled and the playlists aren't the same, reshuffle the
			// service playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
			{
				serviceList.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				// commit writes synchronously, so an immediate getShuffleMode, as in the next
				// shuffle button press, reads the new value.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sets the mode on the service through its setter and on the local playlist directly, then on
	 * the indicator and the preferences file; the toast is skipped for null or empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(REPEAT_MODE, mode.name());
				// Written synchronously so onClick's next getRepeatMode sees the mode just chosen
				// and the OFF, ONE_TRACK, ALL_TRACKS cycle advances correctly.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * SHUFFLE only re-tints the current drawable with iconColor; SEQUENTIAL and any other value
	 * reset the drawable and apply the dimmer inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (mode)
			{
			case SHUFFLE:
				button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			// OFF and unknown modes show the plain repeat icon dimmed, ALL_TRACKS shows it in
			// iconColor, and ONE_TRACK switches to the repeat-one icon in iconColor.
			switch (mode)
			{
			case OFF:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The same click listener serves OK and Cancel, so listeners switch on which and treat
	 * anything but BUTTON_POSITIVE as a refusal; back or an outside tap goes to cancelListener
	 * instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		android.app.AlertDialog create;
		android.app.AlertDialog.Builder alert;

		alert = new android.app.AlertDialog.Builder(this);
		alert.setMessage(message);
		alert.setPositiveButton(android.R.string.ok, listener);
		alert.setNegativeButton(android.R.string.cancel, listener);
		alert.setOnCancelListener(cancelListener);

		create = alert.create();
		create.show();
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Process our play and pause button
		boolean isActuallyPlaying = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isActuallyPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isActuallyPlaying)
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
	 * Opens the system screen that grants this package permission to modify settings; the return
	 * arrives in onActivityResult under WRITE_SETTINGS_REQUEST_CODE, which continues with the
	 * storage permission using the pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
					startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Null or empty text is ignored, and the single Toast is reused so each new message replaces
	 * the previous one.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * The value 0xffffffff, which is also the int -1 passed by onCreate, means take the primary
	 * text colour of the toolbar theme; if that theme attribute resolves to 0, iconColor keeps its
	 * previous value.
	 */
	private void applyThemeColor(int color)
	{
		if (color == 0xffffffff)
		{
			int iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (iconTheme != 0)
			{
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, iconTheme));
			}
		}
		else
		{
			iconColor = color;
		}

		// inactiveColor falls back to iconColor and is replaced by the theme's secondary text
		// colour when the toolbar theme resolves.
		inactiveColor = iconColor;
		int iconTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (iconTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, iconTheme), iconColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(iconColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			// Both indicators are set to the inactive tint here; onToolbarSwatchReady calls the
			// indicator updaters right after, which restore the active tint for modes that are on.
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(iconColor);
		}
	}

	/**
	 * The toolbarColor parameter shadows the field, so applyThemeColor gets the parameter, not the
	 * stored swatch. A swatch of 0xffffffff leaves the controls background unchanged. The
	 * indicator updates must follow applyThemeColor, which resets both indicators to the inactive
	 * tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
	{
		if (swatchColor != 0xffffffff)
		{
			this.toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColor(toolbarColor);
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the track is not a live stream and, for ringtones only, that the device has
	 * telephony; each failure shows a long toast. On success the item, folder and type go to
	 * SetRingtoneService, which reports back by broadcast.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				// An out-of-range index yields null and reaches the could-not-get-item toast
				// instead of calling getItem.
				AudioItem audioItem = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);

				if (audioItem != null)
				{
					if (audioItem.source.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Background pass that brings the cache service's per-URI state in line with this playlist and
	 * with what the service is playing; it returns whether anything changed so onPostExecute can
	 * redraw the list. The audio field must be set before execute, as the STATE_CHANGED handler
	 * does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio283936 audio;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist list = audio.playlist;

			if (list != null && audio.audioCacheService != null)
			{
				boolean downloadOnChange = CachePreferences.isCachingEnabled();
				boolean downloadOnView = CachePreferences.isAutoDownloadEnabled();

				if (audio.audioService != null)
				{
					// isPlaying means the service holds this same playlist; when it does not, the
					// current item is AudioItem.empty().
					boolean isPlaying = list.isSameAs(audio.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
					int playlistLength = list.size();

					// isCancelled is checked on every step, so the cancel(true) from a newer
					// broadcast or from onStop ends the pass early.
					for (int i = 0; i < playlistLength && !isCancelled(); i++)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isSameItem = item.isSameAs(currentItem);

							if (audio.audioCacheService.contains(uri))
							{
								// Drop cached files that are no longer kept or no longer exist
								CacheItem cacheItem = audio.audioCacheService.getItem(uri);
								if (cacheItem.downloaded)
								{
									// A downloaded entry stays available only while caching is
									// enabled and its file exists at the service's path; with
									// caching disabled every downloaded entry is marked
									// unavailable.
									boolean keepFile = downloadOnChange
											&& (audio.audioCacheService != null && uri != null && uri.length() > 0
													&& new File(audio.audioCacheService.getPath(uri)).exists());

									if (!keepFile)
									{
										audio.audioCacheService.setAvailable(uri, false);
										changed = true;
									}
								}

								// Requeue queued downloads, stop items that are no longer playing
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, queued cacheable non-live tracks are
								// handed back to the downloader; otherwise an entry still marked
								// PLAYING or STREAMING that is not the service's current track is
								// set to STOPPED.
								if (downloadOnView && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLiveStream())
									{
										audio.audioCacheService.download(item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) && (!isPlaying || !isSameItem))
								{
									audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service, and each counts as a change, so while it is playing or
							// paused every pass asks for a redraw.
							if (isPlaying && isSameItem)
							{
								if (audio.audioService.isPlaying())
								{
									if (audio.audioService.isStreaming())
									{
										audio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else
									{
										audio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								else if (audio.audioService.isPaused())
								{
									audio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the availability check runs; playback
					// states are left unchanged.
					int playlistLength = list.size();

					for (int i = 0; i < playlistLength && !isCancelled(); i++)
					{
						AudioItem item = list.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (audio.audioCacheService.contains(uri) && audio.audioCacheService.getItem(uri).downloaded)
							{
								boolean keepFile = downloadOnChange
										&& (audio.audioCacheService != null && uri != null && uri.length() > 0
												&& new File(audio.audioCacheService.getPath(uri)).exists());

								if (!keepFile)
								{
									audio.audioCacheService.setAvailable(uri, false);
									changed = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object updated)
		{
			// The list is only redrawn when the pass changed something and was not cancelled.
			if (!isCancelled() && (Boolean) updated && audio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then reads the item through the adapter; with no adapter item or
	 * no bound service nothing more happens. Otherwise the service gets this playlist and a play
	 * intent carrying the index.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoPlay(false);

				Class<? extends AudioService> clazz = audioService.getClass();
				Intent intent = new Intent(audioService.getPlayAction(), null, this, clazz);

				intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", index);

				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar fetch the
				// now-playing text from the service again.
				trackTitleView = null;

				if (!serviceBound)
				{
					bindRequested = true;
					// Binding with the play intent delivers the service reference through
					// playlistConnection; when already bound, the seek bar is refreshed directly.
					bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	// Brings the service's playlist in line with a newly loaded or expanded playlist
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.logState();

				// Make the service playlist match the displayed playlist
				if (!serviceList.isEqualTo(playlist))
				{
					// A service list that is not the same playlist is left alone, and the early
					// return also skips setPlaylist, so the service keeps its own list.
					if (!serviceList.isSameAs(newList))
					{
						// Not the same playlist
						return;
					}

					// The service's index is only trusted if it still points at the service's
					// current item; otherwise the item is looked up in the new list, first as an
					// item, then by URI. Index 3 holding a different track while the current one
					// sits at 5 in the new list gives 5.
					int serviceIndex = serviceList.getCurrentIndex();
					if (serviceIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
					{
						serviceIndex = -1;
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							serviceIndex = newList.indexOf(item);

							if (serviceIndex == -1)
							{
								serviceIndex = newList.indexOf(item.uri);
							}
						}
					}

					// An index of -1 from a failed lookup leaves the new list's cursor as it was.
					if (newList.isValidIndex(serviceIndex))
					{
						newList.setCurrentIndex(serviceIndex);
					}
				}

				// Copy the state from the service
				newList.playbackState = audioService.getState();
			}

			// Make sure we have the playlist loaded in the audio service
			audioService.setPlaylist(newList);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Registered in onStart for the two SetRingtoneService actions; both branches take no action.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The service is telling us that setting the ringtone succeeded
			if ("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			// The service is letting us know that setting the ringtone failed for some reason
			else if ("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Receives results of load, expand and save requests made to Audio283936_PlaylistManager; the
	 * new playlist arrives through the manager's static current playlist, not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The service is telling us that loading the playlist succeeded
			if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before the playlist field is replaced, so it compares the service
				// list with the old playlist; a service with no playlist counts as playing.
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedList = Audio283936_PlaylistManager.getCurrentPlaylist();

				if (savedList != null)
				{
					// The saved modes come from preferences, so shuffle and repeat choices made
					// here override whatever the loaded file held.
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Saves the loaded list straight back through the manager.
					savePlaylist();

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					// A paused service on this playlist restarts the blinking time, as the
					// connection callback does.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinkTask != null)
							{
								blinkTask.start();
							}
						}
					}
				}
			}
			// The service is telling us that loading the playlist failed for some reason
			else if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action))
			{
				// A failed load falls back to building the playlist from the resource arrays.
				expandPlaylist();
			}
			// The service is letting us know that expanding the playlist succeeded
			else if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action))
			{
				boolean isPlaying = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist savedList = Audio283936_PlaylistManager.getCurrentPlaylist();

				if (savedList != null)
				{
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (isPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// Runs whether or not a playlist was delivered, so the spinner never outlives the
				// expand request.
				hideRefreshSpinner();
			}
			// The service is letting us know that saving playlist succeeded
			else if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action))
			{
			}
			else
			// The service is letting us know that something failed
			if ("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent
						.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// valueOf throws for a name that matches no PlaylistStatus constant; only
					// ERROR_EXPANDING takes action, hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Every service broadcast is ignored unless the service is playing this activity's playlist,
	 * which also rules out a null service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				// The service is telling us its state changed
				if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action))
				{
					String stateString = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
					intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
					// The state travels as the enum constant's name and valueOf turns it back.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

					switch (state)
					{
					case Preparing:

						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						// The blink is only stopped when the time view exists, and the view is
						// then forced visible so it is not left hidden mid-blink.
						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;

					case Stopped:

						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// After a stop the title is cleared unless it already reads the no-track
						// text, which is kept.
						if (statusText != null)
						{
							if (!statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);

						if (blinkTask != null)
						{
							blinkTask.start();
						}
						break;

					case Playing:
						// updateSeekBar re-reads position and duration and, while playing,
						// schedules the one-second seekUpdater.
						updateSeekBar();
						updatePlayPauseButtons(true);

						if (blinkTask != null)
						{
							if (currentTimeView != null)
							{
								blinkTask.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						break;

					default:
						break;
					}

					// Whatever the state, rows are redrawn and a new cache sync pass replaces the
					// running one.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}

					// Brings the cache states in line with the player, and downloads queued tracks.
					if (cacheSyncTask != null)
					{
						cacheSyncTask.cancel(true);
					}
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.audio = Audio283936.this;
					cacheSyncTask.execute();
				}
				// The service is telling us to update our seek position
				else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the seek bar maximum, which
						// updateSeekBar sets from the service duration.
						int currentPosition = intent
								.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
				}
				// The service is telling us that the text for the currently playing item has
				// changed
				else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no-track string. When the service is stopped,
					// non-empty text is blanked unless the current status already reads no-track;
					// with status "Song A" and state Stopped, the title becomes "".
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							if (audioService.getState() == AudioService.PlaybackState.Stopped)
							{
								if (statusText != null)
								{
									if (!statusText.equals(getString(R.string.no_track)))
									{
										text = "";
									}
								}
							}
						}
					}

					setTrackTitle(text);
				}
				// The service is telling us that the item at the specified index has changed
				else if ("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				// The service is letting us know that something failed
				else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action))
				{
					// A null message leaves the title unchanged.
					String message = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");

					if (message != null)
					{
						setTrackTitle(message);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Only the write-settings return is handled here: if writing is now allowed and both pending
	 * values are set, the flow continues to the storage permission step; otherwise both are
	 * cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					handleStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Each sound code sets the sound for the pending track only when the first result is granted;
	 * pending values are cleared after every result, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case RINGTONE_PERMISSION_REQUEST_CODE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}

		case NOTIFICATION_PERMISSION_REQUEST_CODE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}

		case ALARM_PERMISSION_REQUEST_CODE:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}

			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			switch (v.getId())
			{
			case R.id.play:
			{
				// Play always hands the local playlist to the service and starts at its current
				// index, or 0 without a playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;

					Class<? extends AudioService> clazz;
					Intent intent;

					clazz = audioService.getClass();
					intent = new Intent(audioService.getPlayAction(), null, this, clazz);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
				break;

			case R.id.pause:
			{
				if (audioService != null)
				{
					Class<? extends AudioService> clazz;
					Intent intent;

					clazz = audioService.getClass();
					intent = new Intent(audioService.getPauseAction(), null, this, clazz);
					startService(intent);
				}
			}
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Class<? extends AudioService> clazz;
					Intent intent;

					clazz = audioService.getClass();
					intent = new Intent(audioService.getStopAction(), null, this, clazz);
					startService(intent);
				}
			}
				break;

			case R.id.prev:
			{
				// isPlayingThisPlaylist is false for a null service, so audioService is non-null
				// inside; when the service is on another playlist only the local cursor moves and
				// the rows redraw.
				if (isPlayingThisPlaylist())
				{
					Class<? extends AudioService> clazz;
					Intent intent;

					clazz = audioService.getClass();
					intent = new Intent(audioService.getPreviousAction(), null, this, clazz);
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
				break;

			case R.id.next:
			{
				// Same rule as previous: the service advances only when it holds this playlist,
				// otherwise the local cursor advances with AdvanceReason.MANUAL.
				if (isPlayingThisPlaylist())
				{
					Class<? extends AudioService> clazz;
					Intent intent;

					clazz = audioService.getClass();
					intent = new Intent(audioService.getNextAction(), null, this, clazz);
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
				break;

			case R.id.indicator_shuffle:
				 {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();

					// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode
					// rather than the playlist field.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				 break;

			case R.id.indicator_repeat:
				 {
					Playlist.RepeatMode mode = getRepeatMode();

					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; an unknown
					// mode is left as it is.
					switch (mode)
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
				 break;

			default:
				 break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track position set in onCreateItemContextMenu. The group id selects the
		// action.
		int index = item.getItemId();
		boolean isDone = false;

		// An item id of -1 bypasses every action and goes to the superclass; a group with no case
		// below returns the superclass result directly, and every handled group returns true.
		if (index != -1)
		{
			switch (item.getGroupId())
				{
				case 1:
					{
						// Groups 1 to 3 first need permission to write system settings, then
						// storage permission; each step keeps the request code and track in the
						// pending fields.
						if (ringtoneAllowed)
						{
							if (canWriteSettings())
							{
								handleStoragePermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
							}
							else
							{
								requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, index);
							}
						}
					}
					break;

				case 2:
					{
						if (notificationAllowed)
						{
							if (canWriteSettings())
							{
								handleStoragePermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
							}
							else
							{
								requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST_CODE, index);
							}
						}
					}
					break;

				case 3:
					 {
						if (alarmAllowed)
						{
							if (canWriteSettings())
							{
								handleStoragePermission(ALARM_PERMISSION_REQUEST_CODE, index);
							}
							else
							{
								requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST_CODE, index);
							}
						}
					}
					 break;

				case 4:
					 {
						// Sharing uses describeItem and falls back to the listening-to text around
						// the app label when the item gives no text.
						if (shareAllowed)
						{
							Intent intent = null;

							if (playlist != null)
							{
								AudioItem track = playlist.getItem(index);
								if (track != null)
								{
									String trackName = describeItem(track);
									if (trackName.length() == 0)
									{
										trackName = getString(R.string.listening_to, AppLabels.getLabel(this,
												appColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, trackName);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null)
							{
								startActivity(intent);
							}
						}
					}
					 break;

				case 6:
					 {
						if (playlist != null)
						{
							AudioItem item1 = playlist.getItem(index);
							if (item1 != null)
							{
								item1.source.isLiveStream();
								// The item is stored before showDialog(3) because onPrepareDialog
								// for that dialog reads it to start the fetch.
								gettingTrackInfoItem = item1;
								showDialog(3);
							}
						}
					}
					 break;

				case 11:
					 {
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							// Downloads apply only to cacheable tracks that are not live streams;
							// with no bound cache service the request goes as a DOWNLOAD intent,
							// and this group asks for autoplay while group 12 does not.
							if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					 break;

				case 12:
					 {
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, false);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					 break;

				case 13:
					 {
						// Cancelling needs a bound cache service; without one the request is
						// dropped.
						if (playlist != null && audioCacheService != null)
						{
							AudioItem item1 = playlist.getItem(index);

							if (item1 != null)
							{
								audioCacheService.cancelDownload(item1.uri);
							}
						}
					}
					 break;

				case 14:
					 {
						playTrackAt(index);
						getEventName();
						getActivityTitleForAnalytics();
					}
					 break;

				case 15:
					 {
						playTrackAt(index);
						getEventName();
						getActivityTitleForAnalytics();
					}
					 break;

				case 16:
					 {
						// Pause and stop only act when the service holds this playlist and the
						// chosen row is its current track.
						boolean isCurrentIndex = audioService != null && playlist != null && (playlist
								.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isCurrentIndex)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					 break;

				case 17:
					 {
						boolean isCurrentIndex = audioService != null && playlist != null && (playlist
								.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
						if (isCurrentIndex)
						{
							audioService.retryCount = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					 break;

				case 18:
					 {
						boolean useServicePlaylist = false;

						// For the current track the service seeks to 0 and the cached progress is
						// reset; for another track only the cached progress is reset, and only
						// when the cache service is bound. Rows are redrawn when either happened.
						if (audioService != null && playlist != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
							{
								// This is the current track, so restart
								audioService.retryCount = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);

								if (audioCacheService != null)
								{
									audioCacheService.setProgress(playlist.getUri(index), 0);
								}

								useServicePlaylist = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
								useServicePlaylist = true;
							}

							if (useServicePlaylist)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					 break;

				case 19:
					 {
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);

							if (audioItem != null)
							{
								// Deletion goes through the bound cache service, or else through a
								// DELETE intent naming the track URI.
								if (audioCacheService != null)
								{
									audioCacheService.deleteCachedFile(audioItem.uri);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
									startService(intent);
								}
							}
						}
					}
					 break;

				default:
					 return super.onContextItemSelected(item);
				}

			isDone = true;
		}

		return isDone ? true : super.onContextItemSelected(item);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, so the fields they
	 * show are filled in onPrepareDialog rather than here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		android.app.AlertDialog.Builder builder;
		android.app.AlertDialog create;

		switch (id)
		{
		case 2:   // track info dialog
			LayoutInflater inflater = LayoutInflater.from(this);

			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			builder = new android.app.AlertDialog.Builder(this);
			builder.setCancelable(true);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});

			create = builder.create();

			dialog = create;
			break;

		case 3:   // progress while fetching track info
			ProgressDialog progressDialog;

			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling aborts the running fetch and removes the dialog only when a task
					// exists; with none the dialog just closes.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});

			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		gettingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Share is forced into the action bar when shareVisible and removed otherwise; the refresh
	 * item stays only when needRefreshAction, and a spinner requested before the menu existed is
	 * started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareVisible)
		{
			MenuItem menuItem;

			menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressOnReady)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Ends with the superclass's three-argument onCreateOptionsMenu rather than the
		// one-argument form.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		boolean isDone = false;

		switch (itemId)
		{
		case R.id.refresh:
			 {
				// Refresh stores the scroll position and cursor first, then rebuilds the playlist
				// from the resource arrays and shows the spinner until the EXPANDED broadcast
				// arrives.
				savePlaylistState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				isDone = true;
			}
			 break;

		// The shuffle entries leave isDone false, so the superclass also receives them after the
		// mode changes.
		case R.id.shuffle_mode_off:
			 setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			 break;

		case R.id.shuffle_mode_on:
			 setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			 break;

		case R.id.repeat_mode_off:
			 // The repeat entries only act and claim the event when a playlist exists; otherwise
			 // the superclass gets them.
			 if (playlist != null)
			 {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				isDone = true;
			}
			 break;

		case R.id.repeat_mode_single:
			 if (playlist != null)
			 {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				isDone = true;
			}
			 break;

		case R.id.repeat_mode_all:
			 if (playlist != null)
			 {
				 setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				 isDone = true;
			 }
			 break;

		case R.id.share:
			 {
				String text = "";

				// A prepared service gives its now-playing text, ignoring the no-track string,
				// plus a shareable URL; otherwise the local current item is described. Empty text
				// becomes the listening-to string around the app label.
				if (audioService != null)
				{
					if (audioService.isPrepared())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}

						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null && trackItem.hasShareableUrl())
						{
							if (text.length() > 0)
							{
								text = text + " ";
							}

							text += trackItem.uri;
						}
					}
					else
					{
						AudioItem trackItem = null;
						if (playlist != null)
						{
							if (playlist.getCurrentIndex() != -1)
							{
								trackItem = playlist.getCurrentItem();
								text = describeItem(trackItem);
							}
						}
					}
				}
				else
				{
					AudioItem trackItem = null;

					if (playlist != null)
					{
						if (playlist.getCurrentIndex() != -1)
						{
							trackItem = playlist.getCurrentItem();
							text = describeItem(trackItem);
						}
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppLabels.getLabel(this,
							appColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				isDone = true;
			}

			 break;

		case R.id.goto_current_track:
			 Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			 isDone = true;
			 break;

		case R.id.stop:
			 if (audioService != null)
			 {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			 isDone = true;
			 break;
		}

		return isDone ? true : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// The list scroll position and cursor are stored every time the screen leaves the
		// foreground.
		savePlaylistState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		ScrollView scrollView;
		TextView textView;

		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:  // track info dialog
			// Each section is shown only when its value is non-empty and hidden with its heading
			// and line otherwise; a missing title shows the no-title string instead.
			if (showingTrackInfo && trackInfoView != null)
			{
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							final ScrollView innerScrollView = scrollView;

							// The scroll is posted because the dialog is not laid out yet, so an
							// immediate scrollTo would be lost.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									innerScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}

					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case 3:  // progress while fetching track info
			 // Live streams with a new URI get a network fetch; a URI equal to lastBadHtml shows
			 // the dialog at once with ShoutcastInfo.empty(). Assets are read from an opened file
			 // descriptor, and other tracks by StreamTrackInfoTask; with no item an error runnable
			 // is posted instead.
			 if (gettingTrackInfoItem != null)
			 {
				 final AudioItem item = gettingTrackInfoItem;

				 if (item.source.isLiveStream())
				 {
					 if (isNewHtml(item.uri))
					 {
						 gettingTrackInfoItem = item;
						 Fetcher.FetchListener callback = new TrackMetadataListener(this, item);

						Fetcher task = new Fetcher(callback);
						trackInfoTask = task;

						task.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				}
				else
				{
					gettingTrackInfoItem = item;
					TrackInfoCallback callback = new Audio283936TrackInfoLoadedCallback(this, item);

					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						trackInfoTask = task;

						try
						{
							String fileName = item.uri;
							String folder = (playlist != null) ? playlist.folder : null;
							// Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
							// folder gives "a.mp3".
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							task.execute(getAssets().openFd(path));
						}
						catch (IOException fileNotFound)
						{
							// A missing asset clears the fetch state and posts a fallback
							// runnable, so the progress dialog does not wait for a task that never
							// started.
							fileNotFound.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new TrackInfoFallbackRunnable(this, item));
							}
						}
					}
					else
					{
						StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
						trackInfoTask = task;

						task.execute(item.uri);
					}
				}
			}
			else
			{
				if (handler != null)
				{
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
		// reflects choices made with the indicator buttons too.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem shuffleOption = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleOption != null)
				{
					shuffleOption.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);

		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int optionId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case OFF:
					optionId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					optionId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					optionId = R.id.repeat_mode_all;
					break;
				default:
					optionId = R.id.repeat_mode_off;
					break;
				}

				MenuItem repeatOption = subMenu.findItem(optionId);
				if (repeatOption != null)
				{
					repeatOption.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads a
		// saved file no older than 86400000 ms (24 hours), and any other status changes nothing.
		if (playlistIsExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio283936_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration-change restart; onPause clears it again.
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending track is stored as a Parcelable so onCreate can tell an info request was in
		// flight.
		if (gettingTrackInfoItem != null)
		{
			savedInstanceState.putParcelable(TRACK_INFO_COOKIE_DATA_TAG, gettingTrackInfoItem);
		}

		savedInstanceState.putString(LAST_BAD_HTML_TAG, lastBadHtml);
		savedInstanceState.putBoolean(TRACK_INFO_COOKIE_STATE_TAG, showingTrackInfo);

		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is left out.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLLY_TAG, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_TAG, startProgressOnReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_TAG, playlistIsExpandable);
		savedInstanceState.putString(STATUS_ACTION_TEXT_TAG, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		Class<? extends AudioService> clazz;
		Intent intent;

		// Binds with the START action unless a bind is active or already requested; bindRequested
		// stops playTrackAt from binding again before the connection arrives.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			clazz = AudioService.class;
			intent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, this, clazz);
			intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
			bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field so the next onStart registers it again.
		if (audioReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter;

			filter = new IntentFilter("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistReceiver, filter);
		}

		// Disables the seek bar until a service reference exists and holds this playlist.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on the way out unless the manager is already saving it.
		if (playlistIsExpandable && !Audio283936_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds when a bind was requested even if the connection never arrived, then clears both
		// flags so onStart binds afresh.
		if (serviceBound || bindRequested)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// The blink is stopped and the time view forced visible so the next start does not begin
		// with it hidden.
		if (blinkTask != null)
		{
			blinkTask.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		hideRefreshSpinner();
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0 so refreshList can scroll to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences settings;

			settings = getPreferences(0);
			if (settings != null)
			{
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null)
				{
					editor.putInt(TRACK_LIST_INDEX, index);

					if (playlist != null)
					{
						editor.putString(PLAYLIST_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings;

		settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			// valueOf throws for a stored name that matches no constant; the playlist, service and
			// SEQUENTIAL fallbacks only apply when no preferences object comes back.
			shuffleMode = Playlist.ShuffleMode
					.valueOf(settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings;

		settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			// Same reading as getShuffleMode, defaulting to OFF when nothing is stored.
			repeatMode = Playlist.RepeatMode
					.valueOf(settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	private void refreshList()
	{
		if (recyclerView != null)
		{
			// The adapter is created on the first call and given the new playlist on later calls,
			// so the RecyclerView keeps one adapter.
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283936));
			}
			else
			{
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences settings;

			settings = getPreferences(0);

			if (settings != null)
			{
				int index = settings.getInt(TRACK_LIST_INDEX, 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			// A pending refresh starts track 0 only when the service is stopped, or paused on a
			// different playlist, then clears the flag so it runs at most once.
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				boolean isStopped = audioService.isStopped();
				boolean isPaused = audioService.isPaused();

				if (isStopped || (isPaused && !isSamePlaylist))
				{
					playTrackAt(0);
				}

				refreshPending = false;
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// False when either the service or the local playlist is missing; otherwise
		// Playlist.isSameAs decides.
		return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
	}

	/**
	 * Shows the spinner through the refresh item's action view; without that item it sets
	 * startProgressOnReady so onCreateOptionsMenu shows the spinner later.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			startProgressOnReady = false;
		}
		else
		{
			startProgressOnReady = true;
		}
	}

	void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}

		startProgressOnReady = false;
	}

	/**
	 * Names the sound type for toasts; any type other than the three RingtoneManager constants
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String typeName = "";

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Before Android M no separate permission is needed, so writing counts as allowed; from M on
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}

		return canWriteSettings;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null)
		{
			// PHONE_TYPE_NONE means no calls, so the ringtone option is refused and hidden on such
			// devices.
			int phoneType = tm.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		else
		{
			return true; // We don't know so assume true.
		}

	}

	/**
	 * The bar is enabled only while the service holds this playlist. When the service is prepared
	 * it takes its maximum from the duration and its progress from the position, shown as 0:00
	 * when either is -1, and while playing it schedules seekUpdater after 1000 ms.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call; a user drag seeks the service only while
				// it holds this playlist but always updates the time text.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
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
				seekBar.setEnabled(false);
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is stored even when no view is found, so onSaveInstanceState keeps the title and
	 * the receivers compare against it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	// Handler to update seek bar
	private Runnable seekUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// Reposts itself every 1000 ms while the service is playing and stops on its own once
			// playback stops or the bar is gone.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist is handed over through the manager's static current playlist before the SAVE
	 * intent starts, and the intent carries only the file name shared with load and expand.
	 */
	private void savePlaylist()
	{
		Class<Audio283936_PlaylistManager> clazz;
		Intent intent;

		clazz = Audio283936_PlaylistManager.class;
		intent = new Intent("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.SAVE", null, this, clazz);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283936_playlist.json");
		Audio283936_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * maxAge is in milliseconds: onCreate passes 0 when an info dialog state was restored and
	 * 86400000 (24 hours) otherwise. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Class<Audio283936_PlaylistManager> clazz;
		Intent intent;

		clazz = Audio283936_PlaylistManager.class;
		intent = new Intent("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.LOAD", null, this, clazz);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283936_playlist.json");
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Class<Audio283936_PlaylistManager> clazz;
		Intent intent;

		clazz = Audio283936_PlaylistManager.class;
		intent = new Intent("com.mivorio.dev676590.app682354.Audio283936.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), clazz);

		Playlist.PlaylistExpander builder;

		// Seeds the manager with a playlist built from this expander's id, modes and class name,
		// then passes the four resource arrays so the manager can build the tracks and save them
		// after expanding.
		builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio283936/playlist_682354_676590_283936";
		builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();

		Audio283936_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio283936_track_files);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio283936_track_titles);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio283936_track_descriptions);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio283936_track_types);
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283936_playlist.json");
		intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner stays up until PLAYLIST_EXPANDED, an ERROR_EXPANDING error or onStop hides
		// it.
		showRefreshSpinner();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored; any other position goes to playTrackAt.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);

					// Track information
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneAllowed && hasTelephony())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}

				if (notificationAllowed)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}

				if (alarmAllowed)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (shareAllowed)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}

			}
		}
	}

	private static String getEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio283936_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls and wires their listeners, sets up the list, restores saved dialog and
	 * status state, then chooses the playlist source, and ends by fixing the volume stream,
	 * showing the content ad, recording the rotation and applying theme colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio283936_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the id given in their own layout.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();

			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appColor == -1)
		{
			appColor = AppLabels.getLabelId(this);
		}

		// Notes whether an info request was in flight, which makes the playlist load ask for a
		// maximum age of 0.
		boolean isCookieSaved = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_COOKIE_STATE_TAG);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_TAG);
			gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_COOKIE_DATA_TAG);

			if (gettingTrackInfoItem != null)
			{
				isCookieSaved = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_TAG, 0);
			statusText = savedInstanceState.getString(STATUS_ACTION_TEXT_TAG);
			if (statusText != null)
			{
				// Restoring the title through setTrackTitle both puts it on screen and sets
				// statusText again.
				setTrackTitle(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean(START_PROGRESS_TAG);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
			playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_TAG);
		}

		refreshPending = false;

		// When no load is running, an expandable playlist is loaded through the manager and
		// arrives later by broadcast, while a fixed one is built from the resource arrays and
		// shown at once. When a load is already running, only the flags are set for a fresh start
		// and the spinner is shown if expanding.
		if (!Audio283936_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(
					this,
					R.array.Audio283936_track_types,
					R.array.Audio283936_track_files);

			if (playlistIsExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || isCookieSaved ? 0L : 86400000L);
			}
			else
			{
				Playlist.PlaylistExpander builder;

				builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio283936/playlist_682354_676590_283936";
				builder = builder.fromResources(
						this,
						R.array.Audio283936_track_files,
						R.array.Audio283936_track_titles,
						R.array.Audio283936_track_descriptions,
						R.array.Audio283936_track_types);
				builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio283936_track_types,
						R.array.Audio283936_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio283936_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Content ads
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the current display rotation
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
		{
			// Stores the rotation in lastRotation.
			lastRotation = display.getRotation();
		}

		// -1 is the int value of 0xffffffff, so the icon colours come from the toolbar theme until
		// a swatch arrives.
		applyThemeColor(-1);
	}

	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// Takes the service from the binder's serviceRef and marks the connection bound before
			// any UI update reads it.
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateSeekBar();

			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
				{
					blinkTask.start();
				}
			}

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					// An empty service gets this playlist; a service already holding the same
					// playlist has its instance adopted here and in the adapter, so both then
					// share one object.
					if (serviceList == null || serviceList.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
					}
					else if (playlist.isSameAs(serviceList))
					{
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(serviceList);
						}
					}

					if (refreshPending)
					{
						playTrackAt(0);
						refreshPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	// Connection to the audio cache service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			// Asks the cache service to load its state from this activity's cache file as soon as
			// the connection exists.
			audioCacheService.requestCache(Audio283936.CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the holder is cleared; audioCacheService keeps its reference.
			playlistAdapterHolder = null;
		}
	};
	/**
	 * Each tick flips the current time between visible and invisible so it blinks while paused;
	 * stop calls elsewhere force it visible again.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible ? true : false;
			}
		}
	});
}
