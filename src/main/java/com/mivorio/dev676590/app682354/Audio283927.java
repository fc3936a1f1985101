/*
 * Screen that lists one set of audio tracks and drives playback and download state through two
 * bound services: AudioService for the player and AudioCacheService for cached files. The track
 * list either is built straight from resource arrays or, when Playlist.isExpandable says so, is
 * loaded, expanded and saved by Audio283927_PlaylistManager, whose results come back as broadcasts
 * to PlaylistManagerReceiver and replace the shown playlist. Player broadcasts to
 * AudioServiceReceiver update the seek bar, title and play and pause buttons, and start a
 * CacheUpdateTask that aligns each row's cache state with the player. Shuffle and repeat modes
 * live in shared preferences and are pushed to both the local and the service playlist. Services
 * are bound and receivers registered in onStart and released in onStop, and audioService stays
 * null until the first connection.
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
 * Acts as click listener for the music-control buttons and as the adapter's row-tap and
 * row-context-menu listener, so all three kinds of input land in this one class.
 */
public class Audio283927 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener {

    /**
     * Used only by getEventName, which lowercases it and appends a suffix: "Audio" becomes
     * "audio_event".
     */
    private final static String EVENT_PREFIX = "Audio";
    /**
     * Name of the shared-preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position
     * and player state go to getPreferences instead, the activity's own file.
     */
    private final static String PREFS_NAME = "com.mivorio.dev676590.app682354.AudioActivity";
    /**
     * File name handed to Audio283927_PlaylistManager by the load, expand and save requests alike,
     * so all three act on the same saved playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio283927_playlist.json";
    /**
     * File name passed to cacheService.requestCache when the cache service connects.
     */
    private final static String CACHE_FILENAME = "Audio283927_cache.dat";

    /**
     * Menu group ids for the row context menu; each added item's id is the track position, which
     * onContextItemSelected reads back. The first three also serve as runtime permission request
     * codes, so onRequestPermissionsResult can tell which ringtone type was asked for.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE_ITEM = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION_ITEM = 2;
    private static final int CONTEXT_MENU_SET_ALARM_SOUND_ITEM = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK_ITEM = 4;
    private static final int CONTEXT_MENU_TRACK_INFO_ITEM = 6;
    private static final int CONTEXT_MENU_CACHE_TRACK_ITEM = 11;
    private static final int CONTEXT_MENU_STREAM_TRACK_ITEM = 12;
    private static final int CONTEXT_MENU_CANCEL_TRACK_ITEM = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK_ITEM = 14;
    private static final int CONTEXT_MENU_CONTINUE_TRACK_ITEM = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK_ITEM = 16;
    private static final int CONTEXT_MENU_STOP_TRACK_ITEM = 17;
    private static final int CONTEXT_MENU_HALT_TRACK_ITEM = 18;
    private static final int CONTEXT_MENU_EVICT_TRACK_ITEM = 19;

    /**
     * Managed dialog ids used with showDialog and removeDialog; onCreateDialog builds and
     * onPrepareDialog fills the dialog for each.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; it must stay apart from the group ids 1
     * to 3, which are also used as permission request codes.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_STARTPROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEEDREFRESH = "NeedRefreshAction";
    private static final String STATE_ISEXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String STATE_SHOWINGTRACKINFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";

    private static final String STATE_STATUSTEXT = "StatusText";
    private static final String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACKINFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";

    /**
     * -1 means not yet resolved; onCreate fills it from AppLabels.getLabelId, and the share
     * fallbacks pass it to AppLabels.getLabel.
     */
    int labelStyle = -1;

    /**
     * True when the playlist is managed by Audio283927_PlaylistManager; it decides whether
     * onCreate loads rather than builds the list, whether onRestart reloads or re-expands, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    private boolean retaining;
    /**
     * When true, whichever of updateAdapter or the service connection sees it first plays track 0
     * and clears it, so one request restores at most once.
     */
    private boolean restoreOnConnect;
    /**
     * True while the track info dialog is up; its OK button and cancel clear it. It is saved
     * across recreation and, in onCreate, makes the playlist load use a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Remembers a showRefresh call made before the refresh menu item existed; onCreateOptionsMenu
     * replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
     * saved and compared with the no_track string in the Stopped and text-changed handling.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog: read from the dialog in onSaveInstanceState, applied
     * in onPrepareDialog, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Texts the track info dialog shows; onPrepareDialog hides any section whose text is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending, in which case it is
     * saved as a parcelable and makes onCreate treat track info as pending.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with a stream URL by isNewHtml, where a match skips the fetch; volatile so a write
     * made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Refresh menu item; null before the menu is created and whenever needRefreshAction was false
     * at that point.
     */
    private MenuItem refreshItem;

    /**
     * View references looked up lazily and looked up again when null; onStop clears seekBar and
     * trackTitleView, so later code finds them afresh.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Called by the base activity to set this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Asks the shared static resolver whether the parent screen can be reached, using the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Static, so one resolver is shared by every instance of this activity.
     */
    private static MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names of possible parent screens, from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283927_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Both are created in onCreate; many methods call recyclerView.getAdapter() without a null
     * check, so they rely on onCreate having run.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Playlist shown in the list; replaced on each load or expand broadcast, and swapped for the
     * service's own instance on connect when isSameAs matches the two.
     */
    private Playlist playlist;
    private CacheStore cacheLoader;

    /**
     * Both start at 0xDFFFFFFF until applyColors runs; primaryColor tints active controls and
     * inactiveColor tints the shuffle and repeat icons when they are off.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;

//================================================================================
// Overrides
//================================================================================

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int lightenedRgb) {
        // -1 means no swatch, so the controls keep their current background. applyColors resets
        // both indicators to inactiveColor, which is why they are redrawn from the stored modes
        // right after.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(lightenedRgb);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Requests

    private String getTypeLabel(int ringtoneType) {
        // Maps a RingtoneManager type to its label for messages; any other value throws
        // IllegalArgumentException, and setRingtone is only called with the three types.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION :
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM :
                return getString(R.string.alarm_sound);
            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Runs a ringtone action once storage write permission is held. The request code and track are
     * stored first, because the rationale dialog handlers and onRequestPermissionsResult have only
     * these fields to find them. With permission already granted the action runs at once;
     * otherwise the system request uses the same code, which is the menu group id.
     */
    private void requestStorage(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied before, an explanation is shown first; OK asks the system,
            // while Cancel or dismissing clears the pending pair so no action runs later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(Audio283927.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE :
                            default :
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showMessageDialog(getString(R.string.file_save_permission_request), buttonHandler, cancelHandler);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the group id picks the ringtone type, then the pending pair
            // is cleared because no callback will follow.
            switch (requestCode) {
                case CONTEXT_MENU_SET_RINGTONE_ITEM :
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_ITEM :
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND_ITEM :
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Load the playlist from the JSON saved previously
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        // Asks the playlist manager service to load the saved list; the answer comes back as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
        // passes 86400000 ms, one day (24 × 60 × 60 × 1000), or 0 when track info state is being
        // restored; onRestart passes one day.
        Intent playlistSvc = new Intent("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.LOAD", null, this, Audio283927_PlaylistManager.class);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);

        startService(playlistSvc);
    }
    /**
     * Expand the list of playlist tracks and generate a fresh playlist.
     */
    private void expandPlaylist() {
        Intent playlistSvc = new Intent("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio283927_PlaylistManager.class);

        // A fresh playlist carrying the stored shuffle and repeat modes and this class name is
        // handed to the manager before the service starts; the four resource arrays supply the
        // track files, titles, descriptions and types. The result arrives as PLAYLIST_EXPANDED,
        // and SAVE_AFTER_EXPANDING asks the manager to save the list as well.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio283927/playlist_682354_676590_283927";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio283927_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283927_track_files);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283927_track_titles);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283927_track_descriptions);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283927_track_types);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistSvc);

        // Starts the refresh animation, or defers it until the menu exists; PLAYLIST_EXPANDED or
        // an ERROR_EXPANDING status stops it through cancelTrackInfoLookup.
        showRefresh();
    }
    /**
     * Save the current playlist to JSON
     */
    private void savePlaylist() {
        // The list to save is passed through the manager's static current playlist, set just
        // before the service starts; the result arrives as PLAYLIST_SAVED.
        Intent playlistSvc = new Intent("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.action.SAVE", null, this, Audio283927_PlaylistManager.class);
        playlistSvc.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio283927_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistSvc);
    }

    /**
     * Restore playlist state to the player after refreshing the playlist.
     */
    private void restorePlaylistState(Playlist newPlaylist) {
        // Does nothing unless the service is bound and a new list was given. Both callers assign
        // the new list to playlist before calling, so within this method playlist and newPlaylist
        // are the same object.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.logState();
                // When isEqualTo says the service's list differs from playlist, the method returns
                // without touching the service unless isSameAs matches the service's list to the
                // new one.
                if (!currentPlaylist.isEqualTo((Object) playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        // If the list we are currently playing isn't the old list we already
                        // refreshed or the list we are in the middle of refreshing, we bail.
                        return;
                    }
                    // Carries the playing position into the new list. The service list's current
                    // index is kept if its item is the one playing; otherwise the playing item is
                    // searched in the new list, first as an item and then by URI. For example,
                    // index 3 holding some other item, with the playing item found at 5 in the new
                    // list, gives current index 5; if neither search finds it, -1 fails
                    // isValidIndex and the index is left alone.
                    int streamIndex = currentPlaylist.getCurrentIndex();
                    if (streamIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(streamIndex), audioService.getCurrentItem())) {
                        AudioItem streamItem = audioService.getCurrentItem();
                        if (streamItem != null) {
                            streamIndex = newPlaylist.indexOf(streamItem);
                            if (streamIndex == -1) {
                                streamIndex = newPlaylist.indexOf(streamItem.uri);
                            }
                        } else {
                            streamIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(streamIndex)) {
                        newPlaylist.setCurrentIndex(streamIndex);
                    }
                }
                // Whenever the service had a list and the method did not return early, the new
                // list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }

            // The service gets the new list whether or not it had one before, and its retry count
            // is reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Binds playlist to the list: creates the adapter on first use, otherwise swaps its playlist,
     * then scrolls to the listIndex saved by saveListState, or 0 if none. Does nothing when
     * recyclerView is null.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio283927);

                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int listIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (restoreOnConnect && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // differentPlaylist holds the isSameAs result, so the paused branch plays track 0
                // only when the service is paused on a list that is not the same as this one; a
                // stopped service always starts track 0.
                boolean differentPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !differentPlaylist)) {
                    playTrack(0);
                }
                restoreOnConnect = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE wins, defaulting to OFF. Enum.valueOf never returns null and throws
     * on an unknown name, so the playlist, service and OFF fallbacks are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultState = Playlist.RepeatMode.OFF.name();
            String state = prefs.getString("REPEAT_MODE", defaultState);
            repeatMode = Playlist.RepeatMode.valueOf(state);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }
    /**
     * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as default and the same
     * fallback order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            String defaultState = Playlist.ShuffleMode.SEQUENTIAL.name();
            String state = prefs.getString("PLAYLIST_MODE", defaultState);
            shuffleMode = Playlist.ShuffleMode.valueOf(state);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Remembers the list position and the playlist's state.
     */
    private void saveListState() {
        // Saves the first fully visible row, or 0 when none is (for example an empty list), and
        // with a playlist also its playback state and current index. commit writes synchronously;
        // updateAdapter later reads listIndex. Nothing is saved when layoutManager is null.
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor edit = pref.edit();
                if (edit != null) {
                    edit.putInt("listIndex", pos);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }


    //================================================================================
// Context Menu
//================================================================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other tap
        // plays that row.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    /**
     * Track position of a pending ringtone action, -1 for none; always set and cleared together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu only for a valid position. Each item's group is the action and its id is
        // the position, which onContextItemSelected decodes; track info is offered only when the
        // row has an item, and the ringtone entry only on devices with telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO_ITEM, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE_ITEM, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_ITEM, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND_ITEM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE_TRACK_ITEM, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Switches for the context menu actions; each is checked both when the menu is built and when
     * an item is chosen. shareVisible controls the toolbar share item instead.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager also counts as
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Android 6.0 and later gate system settings writes behind Settings.System.canWrite; earlier
     * versions have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Play the currently selected track
     * @param position Currently selected track
     */
    private void playTrack(int position) {
        // Moves the local cursor first, then reads the row's item from the adapter at the same
        // position; without an item or a bound service nothing is played.
        final AudioItem audioItem;

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = ((AudioListAdapter) adapter).getItem(position);
        } else {
            audioItem = null;
        }

        if (audioItem != null) {
            if (audioService != null) {
                // The service gets this list, a reset retry count and auto-play off, then a play
                // intent naming the track index.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the title view makes updateSeekBar fetch and set the now-playing title
                // again.
                trackTitleView = null;

                // When not yet bound, the same intent is used to bind and onServiceConnected
                // updates the seek bar; otherwise it is updated now.
                if (!serviceBound) {
                    this.bindRequested = true;
                    bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId;
        boolean handled = true;

        // Item id -1 marks an entry with no track position and goes to the base class; other ids
        // are track positions.
        itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // Ringtone-type actions need two grants in turn: system settings write access,
                // then storage permission. Without the first, requestWriteSettings sends the user
                // to settings and onActivityResult resumes into requestStorage.
                case CONTEXT_MENU_SET_RINGTONE_ITEM:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorage(CONTEXT_MENU_SET_RINGTONE_ITEM, itemId);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_RINGTONE_ITEM, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_ITEM:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorage(CONTEXT_MENU_SET_NOTIFICATION_ITEM, itemId);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_NOTIFICATION_ITEM, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND_ITEM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorage(CONTEXT_MENU_SET_ALARM_SOUND_ITEM, itemId);
                        } else {
                            requestWriteSettings(CONTEXT_MENU_SET_ALARM_SOUND_ITEM, itemId);
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_TRACK_ITEM:
                    if (shareAllowed) {
                        Intent shareIntent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                // getNowPlayingText already wraps its text in listening_to, so
                                // only an empty result falls back to a message naming the app.
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppLabels.getLabel(this, labelStyle));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                shareIntent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            shareIntent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_TRACK_INFO_ITEM:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // The item is stored and the progress dialog shown; onPrepareDialog
                            // for that dialog starts the actual lookup.
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK_ITEM :
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case CONTEXT_MENU_CONTINUE_TRACK_ITEM :
                    playTrack(itemId);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;
                case CONTEXT_MENU_PAUSE_TRACK_ITEM :
                    // Pause and stop act only when the service is playing this same list and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(audioPlaylist);
                        boolean playingTrack = sameList && playlist.isCurrentIndex(itemId);
                        if (playingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP_TRACK_ITEM :
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(audioPlaylist);
                        boolean playingTrack = sameList && playlist.isCurrentIndex(itemId);
                        if (playingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_HALT_TRACK_ITEM:
                    if (audioService != null && playlist != null) {
                        Playlist audioPlaylist = audioService.getPlaylist();
                        boolean sameList = playlist.isSameAs(audioPlaylist);
                        boolean playingTrack = sameList && playlist.isCurrentIndex(itemId);
                        boolean update = false;

                        // Rewinds the playing track to 0 and, with the cache service bound, resets
                        // the row's saved progress to 0; a row that is not playing only has its
                        // progress reset, so nothing changes for it when the cache service is
                        // missing.
                        if (playingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                String fromUri = playlist.getUri(itemId);
                                cacheService.setProgress(fromUri, 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                String fromUri = playlist.getUri(itemId);
                                cacheService.setProgress(fromUri, 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CACHE_TRACK_ITEM :
                    // Only cacheable, non-live items can be downloaded. With the cache service
                    // bound the call is direct; otherwise an intent starts the service with the
                    // same URI. This case passes autoplay true.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                boolean autoPlay = true;
                                cacheService.download(audioItem.uri, false, autoPlay);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case CONTEXT_MENU_STREAM_TRACK_ITEM:
                    // Same as the cache case except that autoplay is false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                boolean autoPlay = false;
                                cacheService.download(audioItem.uri, false, autoPlay);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CANCEL_TRACK_ITEM :
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_EVICT_TRACK_ITEM :
                    // Deletes the cached file directly or, when not bound, through a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Fills the dialog texts. With stream info present (non-null and not the very object
     * ShoutcastInfo.empty() returns, compared by reference) a non-empty song title goes under the
     * item title after two line breaks, so "Radio" and "Tune" give "Radio", a blank line, then
     * "Tune"; status, listener counts and bitrate go into five lines. Artist, album and year are
     * always emptied, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
        String breakStr = System.getProperty("line.separator");

        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            if (shoutcastInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + breakStr + breakStr + shoutcastInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + breakStr
                    + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + breakStr
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + breakStr
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + breakStr
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }
    /**
     * Called when a lookup finishes. Task and item are cleared at once so a state save no longer
     * records a pending lookup; the dialog work is posted to handler, which was created with the
     * activity on the main thread, so it runs there even when the result came from another thread.
     */
    void handleTrackResult(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // builds a fresh one; the scroll offset resets because this is a new result.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    showTrackInfo(item, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }
    /**
     * Menu group id of a pending ringtone action, -1 for none.
     */
    private int pendingRequestCode = -1;
    /**
     * Explains why settings access is needed. OK opens the system screen for this package with
     * WRITE_SETTINGS_REQUEST and keeps the pending pair for onActivityResult; Cancel or dismissing
     * clears it.
     */
    private void requestWriteSettings(final int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener buttonHandler = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE :
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE :
                    default :
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showMessageDialog(getString(R.string.write_settings_permission_request), buttonHandler, cancelHandler);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen: if access was granted and an action is pending, it
        // continues with the storage check; if not, the pending action is dropped.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST :
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1
                            && pendingTrackIndex != -1) {
                        requestStorage(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone-type group ids passed by requestStorage. The action runs
        // only when the first result is granted; an empty result array, as on an interrupted
        // request, runs nothing. The pending pair is cleared in every case.
        switch (requestCode) {
            case CONTEXT_MENU_SET_RINGTONE_ITEM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_SET_NOTIFICATION_ITEM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_SET_ALARM_SOUND_ITEM :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default :
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

//================================================================================
// Toasters
//================================================================================

    private Toast toast = null;
    /**
     * Reuses one Toast so a new message replaces the text of the last one instead of queueing
     * behind it; null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and for the ringtone type a device with telephony. Each failure shows a toast;
        // only when all pass does SetRingtoneService get the item, folder and type.
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

//================================================================================
// Music Controller Indicator Icons
//================================================================================

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other value reset the shuffle icon and tint it inactive; SHUFFLE only
        // tints the current icon with primaryColor.
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list takes the mode and is reshuffled when turning shuffle on. The service's list
     * gets the mode too but is reshuffled only when there is no local list or hasSameOrder says
     * the orders differ. The mode is then committed to PLAYLIST_MODE, which getShuffleMode reads
     * first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ONE_TRACK and ALL_TRACKS end up tinted primaryColor, OFF
     * and anything else the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS :
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK :
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local list, the indicator and REPEAT_MODE in
     * preferences, then shows msg when it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * True only when both exist and isSameAs matches them; controls and service broadcasts act on
     * the player only in that case.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingPlaylist = playlist.isSameAs(servicePlaylist);
        }

        return playingPlaylist;
    }

//================================================================================
// Music Controller Player Buttons
//================================================================================

    @Override
    public void onClick(View view) {
        // Reacts to the music-control buttons by view id; views with other ids are ignored.
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play :
                // Play hands this list to the service and starts its current track, or track 0
                // when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause :
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev :
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the rows redraw, so the marked track changes
                // without playing. isPlayingPlaylist being true also means audioService is
                // non-null here.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next :
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle :
                // Toggles between the two shuffle modes based on the stored mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) { // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else { // Turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat :
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF :
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Shows exactly one of play and pause: pause only while the service plays this list, so
     * playback of some other list shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean displayIsPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (displayIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (displayIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Background pass that aligns each row's cache entry with the player and cache settings. The
     * activity field must be set before execute because every read goes through it. The loop
     * checks isCancelled at each step so a newer task can stop it early; the result tells
     * onPostExecute whether rows need redrawing.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Object> {
        Audio283927 activity;
        @Override
        protected Object doInBackground(Void[] params) {
            Boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                Playlist playlist = activity.playlist;
                AudioCacheService cacheService = activity.cacheService;
                boolean mivorioAutoDelete = CachePreferences.isCachingEnabled();
                boolean mivorioAutoDownload = CachePreferences.isAutoDownloadEnabled();
                // With the service bound, cache states also follow playback: queued cacheable
                // non-live items start downloading without autoplay when auto-download is on, rows
                // marked playing or streaming that are not the current track become STOPPED, and
                // the current track on this list gets STREAMING, PLAYING or PAUSED. For example,
                // with row 2 playing a local file and row 0 still marked PLAYING, row 0 becomes
                // STOPPED and row 2 PLAYING.
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty();
                    // currentTrack is only used together with samePlaylist, so no row of this list
                    // is treated as current then.
                    AudioItem currentItem = samePlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(key)) {
                                CacheItem value = cacheService.getItem(key);
                                // Evict downloads whose file is gone, or all of them when auto-delete is off
                                if (value.downloaded
                                        && !(mivorioAutoDelete
                                        && activity.cacheService != null
                                        && key != null
                                        && key.length() > 0
                                        && new File(activity.cacheService.getPath(key)).exists())) {
                                    cacheService.setAvailable(key, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = value.state;
                                if (mivorioAutoDownload
                                        && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentTrack) {
                                        cacheService.setState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (samePlaylist && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setState(key, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        cacheService.setState(key, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file availability check runs.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (cacheService.contains(key)) {
                                CacheItem value = cacheService.getItem(key);
                                if (value.downloaded
                                        && !(mivorioAutoDelete
                                        && activity.cacheService != null
                                        && key != null
                                        && key.length() > 0
                                        && new File(activity.cacheService.getPath(key)).exists())) {
                                    cacheService.setAvailable(key, false);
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
        protected void onPostExecute(Object result) {
            // Redraws the rows only when the pass changed something.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter activeAdapter = activity.recyclerView.getAdapter();
                        if (activeAdapter != null) {
                            activeAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
        /**
         * Nothing is rolled back on cancel; states already written stay.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * At most one task runs at a time: each STATE_CHANGED broadcast cancels the previous task
     * before starting a new one, and onStop cancels it.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Builds "Title (artist, album, year)" from the parts present, then appends the URI for
     * streamable items. For example, title "Song", artist "A" and album "B" give "Song (A, B)";
     * "Song" with only an album "B" gives "Song (B)". With no title, the URI alone is used. A
     * non-empty result is wrapped in the listening_to string; an empty one is returned as "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            if (audioItem.title != null
                    && audioItem.title.length() > 0) {
                boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
                boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
                boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

                nowPlayingText = audioItem.title;
                // Parts are joined with ", " in the order artist, album, year, and absent ones are
                // skipped: artist "A" and year "1999" give "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += audioItem.artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + audioItem.album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += audioItem.album;
                        if (hasYear) {
                            nowPlayingText += ", " + audioItem.year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += audioItem.year;
                    }

                    nowPlayingText += ")";
                }
                if (audioItem.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else if (audioItem.uri != null
                    && audioItem.uri.length() > 0) {
                nowPlayingText = audioItem.uri;
            }
        }
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";

        return nowPlayingText;
    }

//================================================================================
// Dialogs major and minor
//================================================================================

    private void showMessageDialog(String msg, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler) {
        // OK and Cancel share buttonHandler, which tells them apart by which; back or tapping
        // outside goes to cancelHandler. Callers clear their pending state in both handlers.
        new android.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, buttonHandler)
                .setNegativeButton(android.R.string.cancel, buttonHandler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }
    /**
     * Content of the track info dialog, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Running lookup, a Fetcher, AssetMetadataTask or StreamTrackInfoTask, or null when none; it
     * is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built here once per id and reused until removeDialog;
        // onPrepareDialog runs on every showDialog to fill them.
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog pdtd = new ProgressDialog(this);
                dialog = pdtd;
                pdtd.setMessage(getString(R.string.getting_track_info));
                pdtd.setIndeterminate(true);
                // Cancelling the progress dialog aborts the lookup and removes the dialog so the
                // next request builds a new one; with no task running, cancel does nothing here.
                pdtd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

//================================================================================
// Options Menu
//================================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its icon when shareVisible, and removed
        // otherwise.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; otherwise it is removed and
        // refreshItem stays null, so showRefresh and cancelTrackInfoLookup only update the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The seek bar is always looked up again, as onStop clears the reference, and it is enabled
     * only while the service plays this list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // With a prepared player, the bar's maximum is the duration and both times are
                // filled; a position or duration of -1 shows "0:00". While playing,
                // progressUpdater is scheduled one second later.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // trackTitleView is null at first, after playTrack and after onStop, which is
                    // when the title is set again here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the player only while this list plays, but the current time
                // label follows the drag either way; progress set by code is ignored.
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // NOP
                    }
                };
                seekBar.setOnSeekBarChangeListener(changeListener);

                // audioService is non-null here, since isPlayingPlaylist returned true.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Phase of the paused-time blink, flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run there; used to
     * move lookup results onto that thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Starting from false, the first tick hides the time and later ticks alternate. Code
            // that stops the timer sets the time visible itself, since the last tick may have
            // hidden it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the bar and time each second and reposts itself only while the player is playing; it
     * also ends once seekBar is cleared in onStop or the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

//================================================================================
// Service connections
//================================================================================

    private AudioService audioService;
    /**
     * serviceBound is set on connection; bindRequested is set before bindService so onStart does
     * not bind twice while a connection is pending, and onStop unbinds when either is set.
     * audioService itself stays set after a disconnect and is cleared only in onDestroy.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * cacheBound is set right after bindService, before the connection arrives, so it means a bind
     * was made, not that cacheService is ready.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * On connect, the service object comes from the binder's serviceRef. A missing or empty
     * service list is replaced by this one; a list isSameAs matches is adopted from the service,
     * so both share one instance and the adapter shows it; a different list is left playing.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();

            // A paused player gets the blinking time straight away, since no Paused broadcast
            // comes for a state that already holds.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                if (restoreOnConnect) {
                    playTrack(0);
                    restoreOnConnect = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps pointing at the old object.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Asks the newly bound cache service for the cache stored under CACHE_FILENAME.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.requestCache(CACHE_FILENAME);
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheLoader = null;
        }
    };

//================================================================================
// Lifecycle
//================================================================================

    private PlayerType playerType = PlayerType.STREAM;
    private static boolean firstRun = true;

    /**
     * Sets up views, restores saved dialog and menu state, then gets a playlist: an expandable
     * list is loaded through the manager service unless a load is already running, while a fixed
     * one is built from resources at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283927_activity_title);

        // The controls are inflated into the stub; NO_ID keeps the id set in the inflated layout.
        // If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play, pause, previous, next, shuffle and repeat buttons all route to onClick;
        // missing buttons are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check: the layout must contain the recycler, and later code relies on it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelStyle == -1) {
            labelStyle = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending;
        // Track info and menu state are restored before the playlist is requested, because whether
        // a lookup is pending decides the load's max age.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWINGTRACKINFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACKINFO);
            // A lookup in progress and a dialog that was showing both count as pending.
            trackInfoPending = trackInfoItem != null ? true : wasShowingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(STATE_STATUSTEXT);
            // The saved title is shown again before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_STARTPROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEEDREFRESH);
            playlistExpandable = savedInstanceState.getBoolean(STATE_ISEXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        restoreOnConnect = false;

        // When the manager is already loading, no second request starts; its broadcast reaches the
        // receiver registered in onStart.
        if (!Audio283927_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio283927_track_types, R.array.Audio283927_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is one day (86400000 ms) normally, and 0 when track info was showing or
                // pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A fixed list is built from the four resource arrays with the stored modes and
                // shown at once, with no service round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio283927/playlist_682354_676590_283927";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio283927_track_files,
                        R.array.Audio283927_track_titles,
                        R.array.Audio283927_track_descriptions,
                        R.array.Audio283927_track_types);
                resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here, since there is no bundle to
            // restore it from; if the manager is expanding, the refresh animation is shown.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio283927_track_types, R.array.Audio283927_track_files);
            }
            if (Audio283927_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // Theme colours are used until a toolbar swatch arrives through onToolbarSwatchReady.
        applyColors(-1);
    }

    /**
     * Binds both services and registers the three receivers; each is done only when not already
     * done and undone in onStop, so broadcasts sent while the activity is stopped are not seen
     * here.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound, not started, with a START intent and PLAYER_TYPE 0;
        // bindRequested blocks a second bind until onStop.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the bar now if the service is already bound; otherwise onServiceConnected does
        // it.
        updateSeekBar();
    }

    /**
     * For expandable lists, coming back to the screen refreshes the ad and re-requests the
     * playlist: expanding again when the manager's status is EXPANDED, loading with a one-day max
     * age when SAVED, and nothing for other statuses.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistState = Audio283927_PlaylistManager.getStatus(this);
            if (playlistState == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistState == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on each pause; updateAdapter scrolls back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();
        retaining = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels the cache task,
     * unbinds both services, unregisters the receivers, drops view references and stops the
     * refresh animation and the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio283927_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playlistConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        cancelTrackInfoLookup();
        // The blink timer is started again by onServiceConnected after onStart binds.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any lookup and forgets the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * The pending item is saved only while a lookup runs; the scroll offset is read from the live
     * dialog view when the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACKINFO, trackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWINGTRACKINFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_STARTPROGRESS, startProgressWhenReady);
        outState.putBoolean(STATE_NEEDREFRESH, needRefreshAction);
        outState.putBoolean(STATE_ISEXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUSTEXT, statusText);
    }

    /**
     * Only calls the base class; this activity reads its own state back in onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }

    /**
     * Checks the submenu items that match the stored modes; any shuffle mode other than SEQUENTIAL
     * checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case OFF :
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK :
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS :
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; the rest, and repeat items when there is no playlist, go
        // to the base class.
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the list position before expanding, so the new list can scroll back to it
                // in updateAdapter.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.goto_current_track:
                // This entry only ever shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all :
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.shuffle_mode_off :
                // Shuffle items are applied here but still reported as unhandled, so the base
                // class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on :
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop :
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                break;
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text when its player is
                // prepared and the text is not the no_track string, plus the item URI when
                // shareable; else the local current item through getNowPlayingText; else a line
                // naming the app.
                String msg = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                            && audioItem.hasShareableUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppLabels.getLabel(this, labelStyle));
                }
                Intent msgIntent = new Intent(android.content.Intent.ACTION_SEND);

                msgIntent.setType("text/plain");
                msgIntent.putExtra(android.content.Intent.EXTRA_TEXT, msg);

                startActivity(msgIntent);

                break;
            default :
                processed = false;
                break;
        }
        // The base class sees the item only when it was not handled here.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Always "audio_event"; static because it reads only EVENT_PREFIX.
     */
    private static String getEventName() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

//================================================================================
// BroadcastReceiver actions
//================================================================================

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Listens to player broadcasts and updates the controls, but only while the service plays this
     * list; broadcasts about any other list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action)) {
                    final String pbs = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    // The state arrives as the name of an AudioService.PlaybackState value.
                    switch (AudioService.PlaybackState.valueOf(pbs)) {
                        // Preparing shows pause early, stops the blink, and resets bar and time so
                        // the previous track's position is not shown.
                        case Preparing :
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        // Paused swaps to the play button and starts blinking the time.
                        case Paused :
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing :
                            // Playing refreshes the bar, which also schedules progressUpdater
                            // again.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Stopped resets bar and time; the title is cleared unless it already
                        // shows the no_track text.
                        case Stopped :
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }
                    // After any state change the rows are redrawn so each shows its new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Brings the cache states in line with the player, and downloads queued tracks.
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.cancel(true);
                    }
                    cacheUpdateTask = new CacheUpdateTask();
                    cacheUpdateTask.activity = Audio283927.this;
                    cacheUpdateTask.execute();
                } else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes the no_track string. While the player is stopped and
                    // the title shows something other than no_track, the new text is replaced by
                    // "", so a stopped player keeps a blank title.
                    String text = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without one changes
                    // nothing.
                    String errMsg = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Applies playlist manager results: a loaded or expanded list replaces playlist and may be
     * handed to the service, a failed load falls back to expanding, and an expanding error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Playlist load and expand results arrive here from Audio283927_PlaylistManager.
            final String action = intent.getAction();

            if ("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist servicePlaylist;
                // Decided before playlist is replaced, so isSameAs compares the service's list
                // with the old list. No service means false, which also keeps the later
                // setPlaylist call from running on null; a service without a list counts as true.
                boolean playingLastPlaylist = true;
                if (audioService == null) {
                    playingLastPlaylist = false;
                } else {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playingLastPlaylist = true;
                    } else {
                        playingLastPlaylist = servicePlaylist.isSameAs(playlist);
                    }
                }

                // The stored modes are applied to the new list before restorePlaylistState hands
                // it to the service.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio283927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace the playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list just loaded, now carrying these modes.
                    savePlaylist();

                    // When the service was playing the old list, or had none, it gets the new
                    // list.
                    if (playingLastPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // With the list in place the seek bar is refreshed, and a paused player on
                    // this list starts the blink.
                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so one is built by expanding.
                expandPlaylist();
            } else if ("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, since the
                // expand request already set SAVE_AFTER_EXPANDING, and the refresh animation is
                // stopped at the end.
                Playlist servicePlaylist;
                boolean playingLastPlaylist = true;
                if (audioService == null) {
                    playingLastPlaylist = false;
                } else {
                    servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playingLastPlaylist = true;
                    } else {
                        playingLastPlaylist = servicePlaylist.isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio283927_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Replace the playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingLastPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                cancelTrackInfoLookup();
            } else if ("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev676590.app682354.Audio283927.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus value; only ERROR_EXPANDING has handling,
                // which stops the refresh animation.
                String errorStatus = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorStatus);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING :
                            cancelTrackInfoLookup();
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }

    private void setTrackTitle(String title) {
        // Records the text in statusText even when the title view cannot be found, so it is still
        // saved and restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String value) {
        // Both time setters look their view up once and keep it; when the view is missing the text
        // is dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }
    /**
     * Show the menu item that uses an animation for refreshing.
     * To hide call cancelTrackInfoLookup().
     */
    private void showRefresh() {
        // Without the menu item the request is only recorded; onCreateOptionsMenu starts the
        // animation when the item appears.
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Hide the refreshing animation started by showRefresh().
     */
    void cancelTrackInfoLookup() {
        // Clears the deferred flag too, so a later menu creation does not start the animation
        // again.
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Colour the music controls with the given colour, or with the toolbar
     * theme's colour when -1 is passed.
     */
    private void applyColors(int swatchRgb) {
        // With -1 and no toolbar theme attribute (resource id 0), primaryColor keeps its previous
        // value, 0xDFFFFFFF at first. inactiveColor starts equal to primaryColor and becomes the
        // theme's secondary text colour for it when a theme exists.
        if (swatchRgb == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor =  swatchRgb;
        }
        inactiveColor = primaryColor;
        int baseTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (baseTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, baseTheme), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators are always tinted inactive here, so callers redraw them from the stored
        // modes, as onToolbarSwatchReady does.
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog from the trackInfo fields each time it is shown. Each section
        // (artist, album, year, stream info, description) shows its heading, divider and text only
        // when its text is non-empty, and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    // A missing title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackInfoTitleView.setText(trackInfoTitle);
                    } else {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null){
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null){
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null){
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null){
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null){
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null){
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null){
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null){
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null){
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable so it runs after
                        // the new text is laid out; it is applied only when there is a
                        // description.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null){
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Starts the lookup for the pending item; trackInfoTask holds the running task so the
            // progress dialog's cancel and onDestroy can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // For a live stream, the Fetcher fetches and parses the page at the stream URL. A
                // URL equal to lastBadHtml skips the fetch and shows the dialog with empty stream
                // info.
                if (item.source.isLiveStream()) {
                    final String streamUri = item.uri;
                    if (isNewHtml(streamUri)) {
                        trackInfoItem = item;
                        Fetcher.FetchListener listener = new Audio283927TrackResultListener(this, item);

                        Fetcher fetcher = new Fetcher(listener);
                        trackInfoTask = fetcher;
                        fetcher.execute(streamUri);
                    } else {
                        handleTrackResult(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items go through Audio283927TrackInfoCallback: bundled assets are
                    // opened from the app's assets and read by AssetMetadataTask, and anything
                    // else is read from its URI by StreamTrackInfoTask.
                    trackInfoItem = item;
                    TrackInfoCallback assetListener = new Audio283927TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(assetListener);
                        trackInfoTask = assetTask;
                        try {
                            String trackUri = item.uri;
                            // A non-empty playlist folder is prefixed: folder "audio" and uri
                            // "a.mp3" open "audio/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackUri = folder + "/" + trackUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            assetTask.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio283927NoTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(assetListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, for example after the lookup was cancelled, the progress
                // dialog is taken away and the failure is reported.
                if (handler != null) {
                    handler.post(new Audio283927TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * False for a null URL; otherwise true unless the URL equals lastBadHtml, so any non-null URL
     * counts as new while lastBadHtml is null.
     */
    private boolean isNewHtml(String streamUrl) {
        final boolean isNewSong;

        if (streamUrl != null) {
            isNewSong = !streamUrl.equals(lastBadHtml);
        } else {
            isNewSong = false;
        }

        return isNewSong;
    }
}
