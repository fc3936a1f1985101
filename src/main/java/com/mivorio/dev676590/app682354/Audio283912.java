/*
 * Drives a screen listing a fixed set of audio tracks in a RecyclerView above play, pause, seek,
 * shuffle and repeat controls. The list is built from resource arrays or, when expandable,
 * obtained from Audio283912_PlaylistManager, which is driven by intents, answers by broadcast and
 * hands the Playlist over through its static getPlaylist and setPlaylist. Playback runs through a
 * bound AudioService whose broadcasts update the controls and start a CacheSyncTask against the
 * bound AudioCacheService. Track info is fetched behind a progress dialog and shown in a second
 * managed dialog. Bindings and receivers are made in onStart and undone in onStop.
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
import android.app.AlertDialog;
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
 * Acts as click listener for its own control buttons and as the adapter's row click and context
 * menu listener, so the control buttons share one onClick switch and row actions arrive at
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio283912 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener {
    private static boolean debugFlag = true;

    // Save & restore keys
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for metadataError, the uri that hasNewBadHtml compares against to decide whether a live
     * stream's info should be fetched again.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Key for trackInfoItem; onCreate reads a non-null value back as a lookup that was still
     * running, which makes it load the playlist with a max age of 0 instead of a day.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_GENRE = "TrackInfoGenre";
    private static final String TRACK_INFO_NOTES = "TrackInfoNotes";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * This and the next three keys carry the deferred refresh progress request, whether the
     * refresh menu item is kept, whether the playlist is expandable, and the status text shown as
     * track title.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while track info is fetched; its onPrepareDialog branch is where the
     * fetch starts, so showDialog with this id both shows the spinner and launches the lookup.
     */
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Static, so every instance of the screen shares it; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentResolver themeHelper = new MivorioActivity.ParentResolver();

    // Inflate the layout that contains the RecyclerView.
    @Override
    protected void setContentView() {
        // The layout has to provide R.id.recycler, because onCreate calls methods on the recycler
        // view directly; the other ids looked up later are checked for null before use.
        setContentView(R.layout.audio_main);
    }

    /**
     * Set in onCreate; playTrack, the prev and next buttons, the context menu handlers and
     * AudioServiceReceiver call getAdapter on it directly.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by setupAdapter to restore, and by savePosition to store, the first completely visible
     * row under listIndex in the activity's own preferences.
     */
    protected LinearLayoutManager layoutManager;

    // Context menu group ids
    private static final int MENU_ORDER_RINGTONE = 1;
    private static final int MENU_ORDER_NOTIFICATION_SOUND = 2;
    private static final int MENU_ORDER_ALARM_SOUND = 3;
    private static final int MENU_ORDER_SHARE = 4;
    private static final int MENU_ORDER_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 have handlers in onContextItemSelected, while onCreateItemContextMenu adds
     * entries only for groups 1, 2, 3, 4 and 6.
     */
    private static final int MENU_ORDER_CACHE_ON_PLAY = 11;
    private static final int MENU_ORDER_CACHE_IN_BACKGROUND = 12;
    private static final int MENU_ORDER_STOP_DOWNLOAD = 13;
    private static final int MENU_ORDER_PLAY = 14;
    private static final int MENU_ORDER_RESUME = 15;
    private static final int MENU_ORDER_PAUSE = 16;
    private static final int MENU_ORDER_STOP = 17;
    private static final int MENU_ORDER_JUMP_TO_BEGINNING = 18;
    private static final int MENU_ORDER_DELETE_CACHE_ITEM = 19;

    // Request codes
    private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_RINGTONE = 1;
    private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * codes 1 to 3 above double as the kind of sound to set and as the storage permission request
     * code.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS = 50;
    /**
     * Primary swatch color last applied to the music controls background; 0xFFFFFFFF from
     * onToolbarSwatchReady leaves it unchanged.
     */
    private int swatchColor;
    /**
     * Text last passed to setTrackTitle, kept even when the view is missing so onSaveInstanceState
     * can store it and onCreate can put it back.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection.onServiceConnected and nulled in onDestroy; code
     * paths test it, or isPlayingCurrentPlaylist which implies it, before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true as soon as bindService is called in onStart, before the connection arrives, so
     * onStop unbinds even when onServiceConnected never ran.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once between those calls.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * At most one sync runs at a time: each STATE_CHANGED broadcast cancels the running task
     * before starting a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    // **********************************************************************************
    // Strings used for Analytics tracking.
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283912_activity_title);
    }
    // **********************************************************************************

    private int pendingRequestCode = -1;
    /**
     * With pendingRequestCode, remembers which sound request (1 ringtone, 2 notification, 3 alarm)
     * and list position wait on a permission dialog or the settings screen; -1 means nothing is
     * pending. The dialog listeners and result callbacks read these fields, not their own
     * arguments.
     */
    private int pendingItemPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Inflated once in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description's ScrollView: zeroed for new info, saved on recreation
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The six info strings are written by showTrackInfo and read by onPrepareDialog; a null or
     * empty value hides that section of the dialog. They survive recreation through the
     * TRACK_INFO_ keys.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoGenre;
    String infoNotes;
    String infoDescription;
    /**
     * Item whose info is being fetched: set before showDialog(DIALOG_GETTING_INFO), read by
     * onPrepareDialog to start the lookup, and cleared when a result arrives or the progress
     * dialog is cancelled.
     */
    AudioItem trackInfoItem;

    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri restored from LAST_BAD_7_HTML; a live stream whose uri equals it gets a title-only
     * dialog instead of a new fetch. Being volatile, a write from another thread is seen here.
     */
    volatile String metadataError;
    /**
     * Whether the track arrays go through the playlist manager; when false the playlist is built
     * from resources in onCreate, and onRestart and onStop leave the manager alone.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, setupAdapter or onServiceConnected starts track 0 and clears
     * it again.
     */
    private boolean pendingAutoScroll;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause; a configuration change
     * calls the retain hook after onPause, so the flag is true only through that change.
     */
    private boolean retainingConfig;
    /**
     * Holds the application label's string resource id from AppLabels.getLabelId once onCreate
     * runs, -1 before; share falls back to AppLabels.getLabel with it when no track text is
     * available.
     */
    int accentIndex = -1;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when needRefresh removed it;
     * showRefreshProgress and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when refresh progress is requested before the menu exists; onCreateOptionsMenu then
     * shows it, and showRefreshProgress clears the flag once the item is there.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;
    // Colors used for the playback control icons and text.
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start equal; applyToolbarColors replaces activeColor from the accent or toolbar
     * theme and derives inactiveColor from it. Indicators use the active color for modes that are
     * on and the inactive one otherwise.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * True while the track info dialog has content to show; cleared by its OK button or cancel,
     * and saved so a recreated activity can show the dialog again.
     */
    boolean trackInfoReady;
    /**
     * Playlist being displayed. It can be replaced by the service's own instance in
     * onServiceConnected, or by a loaded or expanded list in PlaylistManagerReceiver.
     */
    private Playlist playlist;
    private CacheStore cacheLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. playTrack and onStop null it, and updateSeekBar treats null as the
     * cue to set the title from the service's now playing text.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    private boolean playerBound = false;
    /**
     * bindRequested is set when bindService is called and playerBound when the connection arrives;
     * onStop unbinds if either is set, and onStart binds only when neither is.
     */
    private boolean bindRequested = false;

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    /**
     * These flags gate the context menu entries and their handlers; the ringtone entry also needs
     * isCellularPhone to be true when the menu is built.
     */
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity, so Runnables posted to it run on the main thread; showTrackInfo
     * and onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, -1 until then.
     */
    private int lastRotation = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same class list the dashboard uses, whose first entry is the dashboard screen
        // itself.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentResolver whether the "material" parent can be reached from here.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Carries out a sound request once WRITE_EXTERNAL_STORAGE is held; requestCode 1, 2 or 3 picks
     * ringtone, notification or alarm for the row at itemPosition. Without the permission it asks
     * for it, after a rationale dialog when the system says one is due, and
     * onRequestPermissionsResult finishes the job with the pending position. Callers check
     * write-settings access before coming here.
     */
    private void handleSaveRequest(int requestCode, int itemPosition) {
        // Stored before the check because the dialog listener and onRequestPermissionsResult run
        // later and read these fields, not the parameters.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                // Show an explanation to the user before requesting the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request)
                        ,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The pending code doubles as the permission request code
                                        // so onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio283912.this,
                                                new String[]{Manifest.
                                                        permission.
                                                        WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button and any other button both drop the
                                        // pending request.
                                        pendingRequestCode = -1;
                                        pendingItemPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside touch counts as a refusal.
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.
                                permission.
                                WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the request runs now. A code other than 1 to 3 does
            // nothing here but still clears the pending pair.
            switch (requestCode) {
                case REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_RINGTONE:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_NOTIFICATION:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_ALARM:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Audio283912_playlist.json. The answer comes back
     * as a broadcast to PlaylistManagerReceiver: PLAYLIST_LOADED installs the list and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist. Callers pass 86400000 (24 hours) or 0 as
     * the maximum age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.LOAD", null, Audio283912.this, Audio283912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283912_playlist.json");
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // **********************************************************************************

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clears the pending lookup at once on the calling thread, then posts the dialog work to
        // the handler so views are touched on the main thread whatever thread calls in.
        trackInfoTask = null;
        trackInfoItem = null;
        final Handler myHandler = handler;
        if (myHandler != null) {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    // Build the info.
                    String s;
                    // The shared empty instance is matched by identity; it and null both give a
                    // title-only dialog with no status notes.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        infoTitle = item.title;
                        infoNotes = "";
                    } else {
                        // With a song title the dialog title reads item title, a blank line, then
                        // the song; for example "Radio X" and "Song Y" give three lines: "Radio
                        // X", "", "Song Y".
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            infoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        // Notes hold online or offline status, then current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line, each
                        // through its format string.
                        s = (info.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        s += eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        s += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        s += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
                        s += eol + getString(R.string.metadata_bitrate, info.bitrate);

                        infoNotes = s;
                    }
                    // These stream details carry no artist, album or genre, so those sections are
                    // hidden.
                    infoArtist = "";
                    infoAlbum = "";
                    infoGenre = "";

                    infoDescription = item.description;
                    // New info opens at the top, and trackInfoReady has to be true before
                    // showDialog because onPrepareDialog fills the views only when it is.
                    trackInfoScrollY = 0;
                    trackInfoReady = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    // **********************************************************************************
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // 0xFFFFFFFF counts as no swatch color, leaving the controls background as it was.
        if (primaryColor != 0xFFFFFFFF) {
            swatchColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        // applyToolbarColors tints shuffle and repeat with inactiveColor, so the two indicator
        // updates after it restore the active tint for modes that are on.
        applyToolbarColors(accentColor);
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    // **********************************************************************************
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and any other
        // mode reset the shuffle drawable with the inactive tint.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) switch (shuffleMode) {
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

    // **********************************************************************************
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Applies the mode to the displayed list, then to the service's list, the indicator, the
        // saved preference and an optional toast. Switching to SHUFFLE shuffles the displayed list
        // each time.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no displayed list or hasSameOrder
            // says the two orders differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Store this in our prefs
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; loadShuffleMode turns it back with valueOf, which throws
                // IllegalArgumentException for a name that no longer exists, so renaming a
                // constant breaks stored values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next loadShuffleMode sees the new value.
                editor.commit();
            }
        }
        // Menu paths pass null and stay silent; the indicator button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // **********************************************************************************
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK swaps in the repeat-one drawable; OFF and unknown modes use the plain drawable
        // with the inactive tint.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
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
                    // The next call replaces this filter, so ALL_TRACKS ends up with the active
                    // tint like ONE_TRACK.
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
     * The service gets the mode before the displayed list, and both are set even when they are
     * separate instances; the name is then saved under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Store this in our prefs
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    // **********************************************************************************
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves OK and Cancel and tells them apart by the which argument; back or an
        // outside touch goes to cancelListener instead.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message
                )
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    // **********************************************************************************
    private void applyToolbarColors(int accentColor) {
        // If no accent color has been supplied, try to get the most appropriate color,
        // which may be a themed color instead of the actual accent color.
        if (accentColor == 0xFFFFFFFF) {
            // -1 and 0xFFFFFFFF are the same int, so onCreate's applyToolbarColors(-1) lands here.
            // The active color then comes from the toolbar theme's primary text color; with no
            // toolbar theme activeColor keeps its previous value.
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = accentColor;
        }
        // Give ourselves a fallback if by some chance we don't have an accent color.
        inactiveColor = activeColor;
        // inactiveColor first copies activeColor, then, with a toolbar theme, becomes the theme's
        // secondary text color derived from it.
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }
        // Play, pause, title, both times, prev and next get the active color; shuffle and repeat
        // get the inactive color until their indicators are updated.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Controls swatch
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(activeColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(activeColor);
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(activeColor);
    }

    // **********************************************************************************
    private void setAsSound(int itemPosition, int ringtoneType) {
        // If external storage is not available, there's no point in continuing.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Checks run in order: mounted storage, a playlist, a valid index, not a live stream,
            // and for ringtones a phone radio; the first failure shows a toast and nothing is
            // started.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemPosition)) {
                item = playlist.getItem(itemPosition);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // No streams.
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG)
                            .show();
                } else if (!isCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    // Ringtones are refused on devices without a phone radio; notification and
                    // alarm sounds are not.
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The service gets the item, the playlist's folder and the RingtoneManager
                    // type, and reports back with RINGTONE_SET or ERROR broadcasts to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    // **********************************************************************************
    private void setCurrentTime(String text) {
        // Looks the view up lazily and keeps it; onStop does not clear this one, unlike
        // trackTitleView and seekBar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // **********************************************************************************
    private void playTrack(int index) {
        // The displayed list's current index moves even when no service is bound; the item is then
        // taken from the adapter, so an index the adapter cannot resolve starts nothing.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {

            if (audioService != null) {
                // Tell the service which playlist we are using, then ask it
                // to play the track.
                audioService.setPlaylist(playlist);
                // Resets the service's retry count and turns auto play off before the play intent;
                // setPlaylist comes first so TRACK_INDEX refers to this list.
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);

                // The play request goes through startService with the service's own play action
                // and class, so the service is started as well as bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio283912.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the cached title view makes the next updateSeekBar take the now playing
                // text from the service.
                trackTitleView = null;
                // Binds with the same intent when not yet bound, setting bindRequested first so
                // onStop will unbind; when already bound the seek bar is refreshed at once.
                if (!playerBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    // **********************************************************************************
    private static String analyticsEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // **********************************************************************************
    private String getSoundTypeName(int ringtoneType) {
        // Maps the three RingtoneManager types to display names; any other type throws, and the
        // callers pass only those three.
        String result;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    // **********************************************************************************
    // Show a status message in the main UI. Used for error messages etc.
    private void setTrackTitle(String text) {
        // statusText is stored first so it is kept even when the view cannot be found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }


    // **********************************************************************************
    private void expandPlaylist() {
        // Starts a rebuild of the playlist from the track resource arrays. An empty automatic
        // playlist with modes from preferences is handed to the manager through its static
        // setPlaylist before the EXPAND intent, which names the arrays and asks for the result to
        // be saved. The answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast with
        // ERROR_EXPANDING, and both hide the progress shown here.
        Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283912_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio283912/playlist_682354_676590_283912";
        builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        // New playlists are built from preferences
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.className = this.getClass().getName();
        Audio283912_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283912_track_files);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283912_track_titles);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283912_track_descriptions);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283912_track_types);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283912_playlist.json");
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // Save the result of the expansion
        startService(intent);

        showRefreshProgress();
    }

    // **********************************************************************************
    private void setupAdapter() {
        // Creates the adapter on first use and otherwise just hands it the current playlist, then
        // restores the saved scroll position and, if an auto start is pending, may start the first
        // track.
        if (recyclerView != null) {
            AudioListAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                // Make layout to customize the contents of each row.
                adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio283912);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is this activity's own file, separate from the shared AudioActivity
            // file that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int firstVisiblePosition = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisiblePosition);
                }
            }
            if (pendingAutoScroll) {
                // Start the first track if the service is stopped, or paused on another playlist.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                        // Starts track 0 when the service is stopped, or paused on a different
                        // playlist; a paused service on this playlist is left alone.
                        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                            playTrack(0);
                        }
                        // Cleared only once a service is available; without one the flag stays set
                        // and onServiceConnected starts track 0.
                        pendingAutoScroll = false; // done
                    }
                }
            }
        }
    }

    /**
     * Reads the saved repeat mode, OFF when nothing is saved. valueOf either returns a constant or
     * throws, so the fallback chain below runs only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same pattern as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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

    // **********************************************************************************
    private void savePosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1), for example on an empty list, is stored as 0 so setupAdapter
            // scrolls to the top.
            int completelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisiblePosition == RecyclerView.NO_POSITION) {
                completelyVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", completelyVisiblePosition);
                    // The displayed list's playback state name and current index are stored beside
                    // the scroll position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                    }
                    if (playlist != null) {
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only with a bound service and a displayed playlist that isSameAs the service's; the
     * broadcast receiver, the seek bar, play and pause visibility, and prev and next gate on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    // **********************************************************************************
    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so the result stays true.
        boolean result = true;
        // From Marshmallow on, writing system settings needs an explicit grant.
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    // **********************************************************************************
    private boolean isCellularPhone() {
        // A missing TelephonyManager counts as a phone; otherwise any phone type but
        // PHONE_TYPE_NONE does.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    // **********************************************************************************
    private void showRefreshProgress() {
        // With the refresh item present its action view is expanded now; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            // We will show the progress the next time we create the options menu.
            startProgressWhenReady = true;
        }
    }

    // **********************************************************************************
    void hideRefreshProgress() {
        // Also drops any deferred request so a later menu creation does not show progress.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    // **********************************************************************************
    private void updateSeekBar() {
        // Looks up the seek bar again on each call because onStop nulls it. The bar is disabled
        // unless the displayed playlist is the one the service plays; when it is and the player is
        // prepared, max, progress and both time labels come from the service.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // Only the playlist being displayed gets a live seek bar.
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // 0xFFFFFFFF is -1 as an int, the same value the duration check below writes
                    // as -1; either case shows 0:00.
                    if (progress != 0xFFFFFFFF) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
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
                        // Starts the one-second progress loop; progressUpdater reposts itself
                        // while the service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000 * 1);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags act, seeking
                // the service when the displayed list is playing; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // The position only changes if the displayed playlist is the one playing.
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    // **********************************************************************************
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // **********************************************************************************
    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only when the player is playing and the displayed playlist is the one
        // playing; otherwise play shows. For example, a service playing another screen's playlist
        // leaves play visible here.
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // **********************************************************************************
    private void savePlaylist() {
        // Hands the displayed playlist to the manager through the static setter, then asks it to
        // save under Audio283912_playlist.json; the PLAYLIST_SAVED answer needs no action.
        Intent intent = new Intent("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.action.SAVE", null, Audio283912.this, Audio283912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283912_playlist.json");
        Audio283912_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // **********************************************************************************
    // Hands a newly loaded playlist to the service, keeping the service's current track.
    private void applyPlaylistToService(Playlist newPlaylist) {
        // At both call sites in PlaylistManagerReceiver the field playlist has already been
        // replaced by newPlaylist, so the isEqualTo() test compares the service's list with the new
        // list itself. If it does not match and isSameAs also fails, the service keeps its own
        // list and nothing below runs.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's own index still points at its current item, that index is
                    // reused in the new list as it is. Otherwise the current item is looked up in
                    // the new list by item and then by uri, giving -1 when it is absent.
                    int savedIndex = servicePlaylist.getCurrentIndex();
                    if (savedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(savedIndex), audioService.getCurrentItem())) {
                        // Look the service's current item up by item, then by uri.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            savedIndex = newPlaylist.indexOf(item);
                            if (savedIndex == -1) {
                                savedIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            savedIndex = -1;
                        }
                    }
                    // An invalid index, such as -1 when the item was not found, leaves the new
                    // list's current index unchanged.
                    if (newPlaylist.isValidIndex(savedIndex)) {
                        newPlaylist.setCurrentIndex(savedIndex);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            // This runs when the service has no list, when the lists match, or when the new list
            // is the same as the service's. retryCount is reset each time.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True for a non-null uri that differs from metadataError; onPrepareDialog fetches live stream
     * info only then. For example, a uri equal to metadataError gives false and a title-only
     * dialog.
     */
    private boolean hasNewBadHtml(final String url) {
        return (url != null &&
                !url.equals(metadataError)
        );
    }

    // **********************************************************************************
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            // Analytics
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    // **********************************************************************************
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // **********************************************************************************
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        // Remembers the request, explains why, and on OK opens the system screen that grants this
        // package write-settings access. The result lands in onActivityResult with
        // REQUEST_SET_WRITE_SETTINGS, which resumes the request through handleSaveRequest;
        // refusing clears the pending pair.
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request)
                ,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
                                startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    // **********************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen re-checks the grant: granted resumes the
        // remembered request at the storage permission step, refused drops it. super gets every
        // result.
        switch (requestCode) {
            case REQUEST_SET_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // See if we previously saved the request.
                    if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                        handleSaveRequest(pendingRequestCode, pendingItemPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // **********************************************************************************
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The row index is used as each entry's item id and the action as its group id, which
        // onContextItemSelected reads back. Nothing is added for an invalid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_ORDER_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs both its flag and a phone radio; the other sound types need only
            // their flag.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(MENU_ORDER_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_ORDER_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ORDER_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_ORDER_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // **********************************************************************************
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    // Play hands the displayed list to the service first, since it may have been
                    // replaced since the last play, and starts at its current index, or 0 without
                    // a list.
                    if (audioService != null) {
                        // The playlist may have been replaced by an expanded one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio283912.this, audioService.getClass());
                        int trackIndex = 0;
                        if (playlist != null) {
                            trackIndex = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);

                        startService(intent);

                        // Analytics
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio283912.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio283912.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // isPlayingCurrentPlaylist being true implies a bound service, which the
                    // startService calls in prev and next rely on. Otherwise only the displayed
                    // list's current index moves and the rows redraw; nothing plays.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio283912.this, audioService.getClass()));
                    } else {
                        // Change the current track and then inform the list view.
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio283912.this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            // Change the current track and then inform the list view.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // shuffling is true when the saved mode is SEQUENTIAL, so the button switches
                    // to SHUFFLE; any other saved mode switches back to SEQUENTIAL.
                    boolean shuffling = (loadShuffleMode() ==
                            Playlist.ShuffleMode.SEQUENTIAL);
                    if (shuffling) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                    // toast.
                    Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        // Set mode to repeat single
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        // Set mode to repeat all
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        // Set mode to repeat off
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    // **********************************************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;

        // The item id is the list index set in onCreateItemContextMenu. A value of -1 means the item is
        // not one of these and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {

            switch (item.getGroupId()) {
                case MENU_ORDER_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // The literals 1, 2 and 3 are the REQUEST_PERMISSIONS_ codes.
                            // Write-settings access is checked first; with it the request goes
                            // straight to the storage permission step, without it the settings
                            // screen is offered.
                            handleSaveRequest(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case MENU_ORDER_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case MENU_ORDER_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleSaveRequest(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case MENU_ORDER_SHARE:
                    if (shareEnabled) {
                        // Share code
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                // describeTrack gives "" for an item with neither title nor uri,
                                // which falls back to the application label in the listening_to
                                // text.
                                String message = describeTrack(item1);
                                if (message.length() == 0) {
                                    // Just generic copy
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, accentIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case MENU_ORDER_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            item2.source.isLiveStream();
                            // Show an activity indicator while we go get the data.
                            trackInfoItem = item2;
                            // trackInfoItem has to be set before this call, since onPrepareDialog
                            // for the progress dialog reads it to start the lookup.
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                case MENU_ORDER_CACHE_ON_PLAY:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            if (cacheService != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the uri and AUTOPLAY true starts the cache service.
                                // Non-cacheable items and live streams are skipped.
                                cacheService.download(item2.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            // Analytics
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case MENU_ORDER_CACHE_IN_BACKGROUND:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            if (cacheService != null) {
                                // Same as caching on play, but the intent carries AUTOPLAY false.
                                cacheService.download(item2.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_ORDER_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;

                case MENU_ORDER_PLAY:
                    playTrack(index);

                    // Analytics
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ORDER_RESUME:
                    playTrack(index);

                    // Analytics
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_ORDER_PAUSE:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                            // Pause and stop act only when the row is the current item of the
                            // playlist the service holds.
                            if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getPauseAction(), null, Audio283912.this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case MENU_ORDER_STOP:
                    if (audioService != null) {
                        if (playlist != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                            if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);

                                startService(new Intent(audioService.getStopAction(), null, Audio283912.this, audioService.getClass()));
                            }
                        }
                    }
                    break;
                case MENU_ORDER_JUMP_TO_BEGINNING:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean updated;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                            // For the playing row the service seeks to 0 and its cache progress is
                            // reset; for other rows only the cache progress is reset, which needs
                            // the cache service. The rows redraw when either happened.
                            if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0); // jump to beginning

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }

                                updated = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                updated = true;
                            } else {
                                updated = false;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case MENU_ORDER_DELETE_CACHE_ITEM:
                    if (playlist != null) {
                        // Remove the file for the item selected
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", item2.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly and skip result = true
                    // below.
                    return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }


    // **********************************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set text identifying us
        setToolbarTitle(R.string.Audio283912_activity_title);

        // If our music controls view is a ViewStub, inflate it at this point.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            // Specify the layout to replace the ViewStub
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);

            // -1 is View.NO_ID, so the inflated layout keeps the id it declares.
            musicControlsViewStub.setInflatedId(-1);
            View inflatedView = musicControlsViewStub.inflate();
            if (inflatedView == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        // Do this as soon as we inflate the view.
        if (playButton == null) {
            // Play and pause are cached in their fields as well as wired, for later use by
            // updatePlayPauseButtons.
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // layout manager
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentIndex == -1) {
            accentIndex = AppLabels.getLabelId(this);
        }

        boolean gettingInfo = false;
        // Restores dialog, lookup and refresh state; a saved item marks a lookup that was running,
        // which the load below takes into account.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            metadataError = savedInstanceState.getString(LAST_BAD_7_HTML);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) gettingInfo = true;
            infoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            infoGenre = savedInstanceState.getString(TRACK_INFO_GENRE);
            infoNotes = savedInstanceState.getString(TRACK_INFO_NOTES);
            infoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved status text back in the title view.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingAutoScroll = false;

        // When the manager is idle, an expandable list is loaded from its saved file with a 24
        // hour max age, or 0 while a dialog or lookup is being restored; otherwise the playlist is
        // built at once from the resource arrays and the adapter set up. While the manager is busy
        // its broadcasts deliver the list.
        if (!Audio283912_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio283912_track_types,
                    R.array.Audio283912_track_files);
            if (playlistExpandable) {
                // Keeps the refresh menu item for expandable lists.
                needRefresh = true;
                boolean doExpand = (!trackInfoReady && !gettingInfo);
                loadPlaylist(doExpand ? 86400000L : 0L);
            } else {
                // Make a playlist out of only immutable resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio283912/playlist_682354_676590_283912";
                builder = builder.fromResources(this,
                        R.array.Audio283912_track_files,
                        R.array.Audio283912_track_titles,
                        R.array.Audio283912_track_descriptions,
                        R.array.Audio283912_track_types);
                builder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                // New playlists are built from preferences
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = this.getClass().getName();
                playlist = builder.build();

                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On first creation both flags come from the resources; after recreation the
                // restored values stand. Progress is shown if an expansion is under way.
                playlistExpandable = needRefresh = Playlist.isExpandable(this,
                        R.array.Audio283912_track_types,
                        R.array.Audio283912_track_files);
            }
            if (Audio283912_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow user to control volume with external hardware
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up the ad banner, if there is one.
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 equals 0xFFFFFFFF, so the active color comes from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    // **********************************************************************************
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two dialogs this screen shows, by id; other ids go to the superclass.
        Dialog result = null;
        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                // This screen shows the genre where the shared layout has the year.
                ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.genre);
                // The track info view is built once and reused; onPrepareDialog fills it before
                // each showing. OK and cancel both clear trackInfoReady so a recreation does not
                // reopen it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clicking any button simply dismisses the dialog.
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoReady = false;
                            }
                        });
                result = builder.create();
                break;

            case DIALOG_GETTING_INFO:
                // Indeterminate spinner; the lookup itself is started from onPrepareDialog.
                ProgressDialog dialog1 = new ProgressDialog(this);
                result = dialog1;
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a running task cancels it, forgets the item and removes
                        // the dialog so the next showDialog builds and prepares a fresh one.
                        // Cancelling with no task does none of this.
                        if (trackInfoTask != null) {
                            // Cancel the task.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;

    }

    // **********************************************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share enabled the item is forced into the action bar with the share icon; otherwise
        // it is removed.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefresh is set and is kept for the progress
        // spinner; a deferred progress request is shown now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start the progress if it was requested before the menu existed.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // **********************************************************************************
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels a running lookup and drops the item and service references; unbinding happens in
        // onStop.
        if (trackInfoTask != null) {
            // Cancel the task.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    // **********************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // goto_current_track only shows the no current track toast.
            case R.id.goto_current_track:
                result = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                result = true;
                String message = "";
                // Share text: with a prepared player, the now playing text unless it is the
                // no_track placeholder, plus the current item's uri when shareable; else the
                // displayed list's current track through describeTrack; with neither, the
                // application label. For example "Song" and a shareable uri give the listening_to
                // text for "Song" followed by a space and the uri.
                if (audioService != null && audioService.isPrepared()) {
                    String traceInfo = audioService.getNowPlayingText();
                    if (traceInfo != null && traceInfo.length() > 0 && !traceInfo.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, traceInfo);
                    }
                    AudioItem curentItem = audioService.getCurrentItem();
                    if (curentItem != null && curentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += curentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    // Just generic copy
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, accentIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.stop:
                result = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio283912.this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                result = true;
                // The scroll position is saved before expanding so setupAdapter restores it once
                // the new list arrives.
                savePosition();
                expandPlaylist();

                // Analytics
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave result false, so super.onOptionsItemSelected still runs
                // for them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat items are handled only with a playlist; without one they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

        }
        return result || super.onOptionsItemSelected(item);
    }

    // **********************************************************************************
    // Activity now partially in background.
    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position, playback state and current index on each pause.
        savePosition();

        retainingConfig = false; // assume onRetainCustomNonConfigurationInstance not called
    }

    // **********************************************************************************
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each showing of a managed dialog. For track info, each section's heading,
        // line and text are shown only when its string is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled until the info fields are ready and the view exists.
            if (trackInfoReady && trackInfoView != null) {

                TextView info;

                info = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (info != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        info.setText(infoTitle);
                    } else {
                        info.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading;
                TextView text;
                View line;

                // If there's no artist info, we don't show the artist part
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }


                // If there's no album info, we don't show the album part
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // If there's no genre info, we don't show the genre part
                heading = trackInfoView.findViewById(R.id.year_heading);
                // The year views carry the genre, whose heading onCreateDialog relabels.
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoGenre != null && infoGenre.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoGenre);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // If there's no shoutcast status, don't show the shoutcast part.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                // The Shoutcast section shows infoNotes, the status lines built by showTrackInfo.
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (infoNotes != null && infoNotes.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoNotes);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // If there's no description, don't show the description part
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the text has been set and laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY); // restore the scroll position
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_INFO) {
            // Starts the lookup: a live stream is fetched with Fetcher when hasNewBadHtml allows,
            // else shown with its title only; an asset is read with AssetMetadataTask from its
            // file descriptor; anything else goes to StreamTrackInfoTask with its uri. Results
            // come back through the listener or callback created here.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // We need to get the HTML and try to get the meta data.
                    if (hasNewBadHtml(item.uri)) {
                        // Kept so onSaveInstanceState can store the pending item.
                        trackInfoItem = item;
                        Fetcher.FetchListener delegate = new Audio283912TrackResultListener(this, item);
                        Fetcher task = new Fetcher(delegate);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        // Nothing to fetch; show the dialog with just the title.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback delegate = new Audio283912TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(delegate);
                        trackInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                // A playlist folder prefixes the asset path; for example folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                filename = folderName + "/" + item.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // Attempt to get the asset failed.
                            e.printStackTrace();

                            // Opening the asset failed, so the lookup is dropped and
                            // Audio283912NoTrackInfoRunnable is posted instead.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio283912NoTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Use our streaming version.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(delegate);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no item to look up, the error runnable is posted.
                    handler.post(new Audio283912TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // **********************************************************************************

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Mark the appropriate menu elements
        // Have to grab the submenu and get the checkable menu items.
        MenuItem item;
        // Checks the shuffle and repeat radio items that match the saved modes; an unknown repeat
        // mode checks off.
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int checkableResource = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(checkableResource);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int checkableResource;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkableResource = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkableResource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkableResource = R.id.repeat_mode_all;
                        break;
                    default:
                        // Pretend it is off.
                        checkableResource = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(checkableResource);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // **********************************************************************************

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // These codes come from handleSaveRequest, which uses them for the WRITE_EXTERNAL_STORAGE
        // request; a grant sets the pending row as the matching sound type.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSIONS_WRITE_SETTINGS_FOR_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every result, whether granted, denied or of another
        // code.
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    // **********************************************************************************

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: EXPANDED triggers another expansion, SAVED a load
        // with a 24 hour max age, and other statuses nothing. The ad is refreshed on this path
        // only.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio283912_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Do a refresh.
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    // **********************************************************************************

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    // **********************************************************************************
    @Override
    protected void onResume() {
        super.onResume();
    }

    // **********************************************************************************
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // **********************************************************************************
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    // **********************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a lookup is pending, and onCreate reads its presence as
        // gettingInfo.
        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(LAST_BAD_7_HTML, metadataError);
        outState.putBoolean(SHOWING_TRACK_INFO, trackInfoReady);
        // The scroll is read from the live view only while the dialog has content; otherwise the
        // key is absent and onCreate uses 0.
        if (trackInfoReady && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, infoTitle);
        outState.putString(TRACK_INFO_ALBUM, infoAlbum);
        outState.putString(TRACK_INFO_ARTIST, infoArtist);
        outState.putString(TRACK_INFO_GENRE, infoGenre);
        outState.putString(TRACK_INFO_NOTES, infoNotes);
        outState.putString(TRACK_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }


    // **********************************************************************************
    private String describeTrack(AudioItem item) {
        // Builds share text for one item: the title, then whichever of artist, album and year
        // exist in parentheses, comma-separated, then the uri when shareable, all wrapped in
        // listening_to. For example title "T", artist "A", year "1999" and no album give "T (A,
        // 1999)". A missing title falls back to the uri, and with neither the result is "".
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    message = title;
                    message += " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (item.hasShareableUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                // Without a title the uri is used, and with neither the text is empty. A non-empty
                // result is wrapped in the listening_to format.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    message = item.uri;
                }
            }
        }
        message = message.length() > 0 ? getString(R.string.listening_to, message) : "";
        return message;
    }

    // **********************************************************************************
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the preferred player type at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService at most once per start; bindRequested is set before the call so a
        // second onStart or an onStop sees the pending bind.
        if (!playerBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, Audio283912.this, AudioService.class);
            intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Binds the cache service; the flag is set right away, so onStop unbinds even before
            // the connection arrives.
            bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }
        // Listens for the service's state, now playing text, position, track and error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }
        // Fills the seek bar from a service that may already be bound; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    // **********************************************************************************
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved when leaving, unless the manager is saving or expanding.
        if (playlistExpandable) {
            // Don't save while the playlist manager is busy with the playlist.
            if (!Audio283912_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Once cancelled, AsyncTask calls onCancelled rather than onPostExecute, so no redraw
        // follows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds when a bind was requested or completed, and resets both flags so onStart binds
        // again.
        if (playerBound || bindRequested) {
            // Stop listening to the player.
            unbindService(playerConnection);
            playerBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and nulled so onStart registers them anew.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views are forgotten so the next start looks them up again; a null trackTitleView also
        // makes updateSeekBar refresh the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        // The service connection made in onStart starts the blinker again if still paused.
        if (blinker != null) {
            blinker.stop();
            // The time label is made visible again since stopping mid-blink can leave it
            // invisible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    // **********************************************************************************

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service from the binder's serviceRef, then refreshes the seek bar and
            // starts the blinker if the player is paused.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            playerBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                // Get the information about current playlist from the service
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service list gets the displayed list, with auto play off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If the service doesn't have a list, pass along the current list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service has a list. If it is the one we show, use the
                    // service's instance so the item views reflect its state.
                    boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                    // When the service holds the same playlist, the screen adopts the service's
                    // instance so both share one object, and the adapter is pointed at it.
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Carries out an auto start requested before the service was bound.
                if (pendingAutoScroll) {
                    playTrack(0);
                    pendingAutoScroll = false;
                }
            }

            // Indicators refresh from preferences now that the service is known.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last value.
            playerBound = false;
        }
    };

    // **********************************************************************************
    @Override
    protected void onUserLeaveHint() {
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Passes this screen's cache file name to the service.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            cacheService.requestCache("Audio283912_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only cacheLoadTask is cleared; cacheService keeps its last value.
            cacheLoadTask = null;
        }
    };

    // **********************************************************************************
    // Brings the cache states of the playlist items in line with the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by AudioServiceReceiver before execute; the task reads the activity's playlist and
         * services from a background thread.
         */
        Audio283912 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Walks the tracks of the displayed list, stopping early if cancelled, and corrects
            // cache records; result becomes true when a record changed, which makes onPostExecute
            // redraw the rows. Without a playlist or cache service it returns false.
            boolean result;
            Playlist tracks = activity.playlist;
            if (tracks != null && activity.cacheService != null) {

                boolean wifiOnly = CachePreferences.isCachingEnabled();
                boolean removeNonWiFiCached = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // currentItem is the service's item only when it plays this playlist;
                    // otherwise AudioItem.empty() is compared instead.
                    boolean isSamePlaylist = tracks.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int trackCount = tracks.size();
                    result = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = tracks.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded record stays available only when wifiOnly is
                                    // true and its file exists; otherwise it is marked
                                    // unavailable. With wifiOnly false every downloaded record is
                                    // marked unavailable.
                                    boolean accepted = wifiOnly && (activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists());
                                    if (!accepted) {
                                        activity.cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued cacheable non-stream items start downloading in the
                                // background when removeNonWiFiCached is true.
                                if (removeNonWiFiCached && cacheState == CacheItem.CacheState.QUEUED) {
                                    // Start caching queued items that can be cached.
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    // Records left PLAYING or STREAMING for anything but the
                                    // current item of the playing list are reset to STOPPED.
                                    if (!isSamePlaylist || !isCurrentItem) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Mirror the player's state on the current item.
                            if (isSamePlaylist && isCurrentItem) {
                                // The current item's record mirrors the player: STREAMING or
                                // PLAYING while playing, PAUSED when paused; a stopped player
                                // changes nothing here.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        result = true;

                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Cannot be playing anything.
                    int trackCount = tracks.size();
                    // With no player only the availability check runs.
                    result = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = tracks.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean accepted = wifiOnly && (activity.cacheService != null &&
                                            uri != null && uri.length() > 0 &&
                                            new File(activity.cacheService.getPath(uri)).exists());
                                    if (!accepted) {
                                        activity.cacheService.setAvailable(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (tracks != null) {
                    AudioCacheService service = activity.cacheService;
                }
                result = false;
            }
            // Boxed for the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean needUpdate = (Boolean) o;
            // Redraws the rows only when a record changed and the task was not cancelled.
            if (!isCancelled() && needUpdate.booleanValue()) {
                // The adapter needs to be updated because the cache state has changed.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // **********************************************************************************
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the visibility state of the current time indicator.
            if (currentTimeView != null) {
                // Each tick flips the label between visible and invisible; blinkOn holds the state
                // to apply next.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;

    // **********************************************************************************
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Polls the service position and reposts itself one second later while playing; once
            // play ends nothing reposts it, so the loop stops by itself.
            if (audioService != null) {
                if (seekBar != null) {
                    int progressPosition = audioService.getPosition();
                    if (progressPosition != 0xFFFFFFFF) {
                        seekBar.setProgress(progressPosition);
                        setCurrentTime(TimeFormatter.format(progressPosition));
                    } else {
                        seekBar.setProgress(progressPosition);
                        setCurrentTime("0:00");
                    }
                    // Only request a new one if the player is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000 * 1); // Up to once per sec
                    }
                }
            }
        }
    };

    // **********************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react while the displayed playlist is the one playing.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing resets progress and time, shows pause, stops blinking and
                        // shows the now playing text.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared unless it already shows the
                            // no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        // Paused shows play and blinks the time label until another state stops
                        // it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        default:
                            break;
                    }

                    // Each state change redraws the rows and starts a fresh CacheSyncTask,
                    // cancelling the previous one.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Brings the cache states in line with the player, and downloads queued tracks.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio283912.this;
                    cacheSyncTask.execute();
                } else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Position broadcasts move the bar and label only when the seek bar is
                        // cached.
                        int currentPosition = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Update the track title in the main UI.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string; real text is blanked while the
                    // player is stopped and the title shows something other than no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState playbackState = audioService.getState();
                            if (playbackState == AudioService.PlaybackState.Stopped) {
                                if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do; the state broadcast covers it.
                } else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action)) {
                    // Error messages replace the title; a missing message is ignored.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    // **********************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // **********************************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // **********************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isRefreshed;
            String stringStatus;
            PlaylistStatus status;

            String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Pass the new playlist on only if the service has none or is using ours.
                isRefreshed = true;
                // The service takes the new list only when it has none or holds the playlist shown
                // before the replacement below; a missing service also counts as not refreshed.
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    isRefreshed = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager hands the list over statically; the saved repeat and shuffle modes
                // override the list's own.
                Playlist otherPlaylist = Audio283912_PlaylistManager.getPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Overlay the information from the playlist into the service
                    applyPlaylistToService(playlist);

                    // This will reset everything in the list view.
                    setupAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written back to its file straight away.
                    savePlaylist();

                    // isRefreshed implies a bound service, so audioService is not null here.
                    if (isRefreshed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the load path but does not save, since the expand request already asked
                // for saving; progress hides even when no list arrived.
                isRefreshed = true;
                if (audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist))) {
                    isRefreshed = false;
                }

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist otherPlaylist = Audio283912_PlaylistManager.getPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Overlay the information from the playlist into the service
                    applyPlaylistToService(playlist);

                    // This will reset everything in the list view.
                    setupAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isRefreshed) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev676590.app682354.Audio283912.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the progress; valueOf throws for an unknown status
                // name.
                stringStatus = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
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

}
