/*
 * Shows a track list with music controls, drives a bound playback service and a bound cache
 * service, and mirrors their state on screen. The list is either built at once from resource
 * arrays or loaded and expanded by Audio283929_PlaylistManager, which hands it back through its
 * static current playlist and announces it by broadcast. Broadcasts from the playback service
 * update the title, seek bar, buttons and rows, and each state change starts a background pass
 * that reconciles the cache records with the player and with files on disk. onStart binds both
 * services and registers the receivers, and onStop saves the list, unbinds and unregisters, so the
 * service fields are only set once the asynchronous connections arrive and are null-checked before
 * use. Context menu choices lead to track-info dialogs, sharing, cache actions, and setting a
 * track as ringtone, notification or alarm sound after write-settings and storage permission
 * steps.
 */
package com.mivorio.dev676590.app682354;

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
 * The activity is the click listener for its own control buttons and also the adapter's item-click
 * and context-menu callback, so taps on list rows come back into playTrack and
 * onCreateItemContextMenu here.
 */
public class Audio283929 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener {

    private static boolean enabled = true;

    /**
     * Static and shared by every instance; isParentReachable asks it whether the "material" parent
     * can be reached from this activity.
     */
    private static MivorioActivity.ParentResolver themeChecker = new MivorioActivity.ParentResolver();

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to the playback service's broadcasts only while this screen's playlist is the one the
     * service holds, so events about some other list never move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio283929.this.isPlaylistActive()) {
                if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
                    intent.getIntExtra(KEY_EXTRA_PLAYER_TYPE, 0);
                    // Enum.valueOf throws NullPointerException if the state extra is missing and
                    // IllegalArgumentException if it names no PlaybackState constant, so the
                    // sender must always include a valid name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            // Re-reads duration and position from the service, which also restarts
                            // the once-a-second progress updates, then shows the pause button and
                            // ends any paused-state blinking.
                            Audio283929.this.setupSeekBar();
                            Audio283929.this.updatePlayPauseButtons(true);
                            Audio283929.this.stopBlinking();
                            break;
                        case Preparing:
                            // A new track is about to start: the title is taken from the service
                            // and the bar and elapsed time are zeroed before the first position
                            // broadcast arrives.
                            if (Audio283929.this.audioService != null) {
                                Audio283929.this.setTrackTitle(Audio283929.this.audioService.getNowPlayingText());
                            }
                            Audio283929.this.updatePlayPauseButtons(true);
                            Audio283929.this.stopBlinking();
                            if (Audio283929.this.seekBar != null) {
                                Audio283929.this.seekBar.setProgress(0);
                            }
                            Audio283929.this.setCurrentTime("0:00");
                            break;
                        case Paused:
                            Audio283929.this.updatePlayPauseButtons(false);
                            // While paused the elapsed-time label blinks; every other state calls
                            // stopBlinking, which leaves the label visible.
                            Audio283929.this.startBlinking();
                            break;
                        case Stopped:
                            Audio283929.this.resetProgress();
                            Audio283929.this.updatePlayPauseButtons(false);
                            Audio283929.this.stopBlinking();

                            // The title is blanked on stop unless it already shows the no-track
                            // string, so that placeholder survives a stop.
                            if (Audio283929.this.statusText != null && !Audio283929.this.statusText.equals(Audio283929.this.getString(R.string.no_track))) {
                                Audio283929.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows show per-track state, so every state change redraws the whole list, not
                    // just the current row.
                    RecyclerView.Adapter adapter = Audio283929.this.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                    // Brings the cache states in line with the player, and downloads queued tracks.
                    if (Audio283929.this.statusTask != null) {
                        // Only one reconcile pass is kept; the older pass is cancelled because a
                        // newer state makes its result stale, and its loop checks isCancelled to
                        // end early.
                        Audio283929.this.statusTask.cancel(true);
                    }
                    Audio283929.this.statusTask = new CacheStatusTask();
                    // The task reads all state through this field rather than the outer instance,
                    // so it must be set before execute or doInBackground dereferences null.
                    Audio283929.this.statusTask.audio = Audio283929.this;
                    Audio283929.this.statusTask.execute();
                } else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio283929.this.seekBar != null) {
                        // The broadcast position is used both as seek bar progress and as the time
                        // label, so it must be in the same unit as the duration that setupSeekBar
                        // uses as the bar's max.
                        int position = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
                        Audio283929.this.seekBar.setProgress(position);
                        Audio283929.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text shows the no-track string; a real text is blanked
                    // instead when the service has stopped and the title isn't already that
                    // string, matching the Stopped case above.
                    if (text == null || text.length() == 0) {
                        text = Audio283929.this.getString(R.string.no_track);
                    } else if (Audio283929.this.audioService != null && Audio283929.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio283929.this.statusText != null && !Audio283929.this.statusText.equals(Audio283929.this.getString(R.string.no_track))) {
                        text = "";
                    }
                    Audio283929.this.setTrackTitle(text);
                } else if ("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
                    // An error broadcast replaces the title with its message; one without a
                    // message leaves the title as it was.
                    if (errorMessage != null) {
                        Audio283929.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Background pass that brings each playlist item's cache record in line with the player and
     * with files on disk, and returns true when it changed anything so the list is redrawn on the
     * main thread.
     */
    final class CacheStatusTask extends AsyncTask {

        /**
         * Set by the receiver before execute; doInBackground uses it without a null check.
         */
        Audio283929 audio;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Turns true on any change to a cache record; onPostExecute redraws only when it is
            // true.
            boolean bool;
            Playlist playlist = audio.playlist;
            if (playlist != null && audio.cacheService != null) {
                boolean canCache = CachePreferences.isCachingEnabled();
                boolean auto = CachePreferences.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // Matching the current item only makes sense when the service plays this same
                    // list; otherwise an empty item is used so that no row matches it.
                    boolean active = playlist.isSameAs(audio.audioService.getPlaylist());
                    AudioItem item = active ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    bool = false;
                    // A cancelled pass stops mid-list and leaves later items unchecked until the
                    // next pass runs.
                    for (int idx = 0; idx < size && !isCancelled(); idx++) {
                        AudioItem pitem = playlist.getItem(idx);
                        if (pitem != null) {
                            String uri = pitem.uri;
                            boolean same = pitem.isSameAs(item);
                            if (audio.cacheService.contains(uri)) {
                                CacheItem citem = audio.cacheService.getItem(uri);
                                // A record marked downloaded becomes unavailable when caching is
                                // switched off or its file no longer exists at the cache service's
                                // path for that uri.
                                if (citem.downloaded && !(canCache && audio.isCachedFilePresent(uri))) {
                                    audio.cacheService.setAvailable(uri, false);
                                    bool = true;
                                }
                                CacheItem.CacheState state = citem.state;
                                // With auto-download on, queued items start downloading unless
                                // they aren't cacheable or are live streams; a queued record is
                                // never reset to STOPPED here because the branches are exclusive.
                                if (auto && state == CacheItem.CacheState.QUEUED) {
                                    if (pitem.isCacheable() && !pitem.source.isLiveStream()) {
                                        audio.cacheService.download(pitem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !same)) {
                                    audio.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    bool = true;
                                }
                            }
                            // The current item of the active list gets the player's live state;
                            // when the player is neither playing nor paused its cache state is
                            // left as it was.
                            if (active && same) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        bool = true;
                                    }
                                    else {
                                        audio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        bool = true;
                                    }
                                }
                                else if (audio.audioService.isPaused()) {
                                    audio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    bool = true;
                                }
                            }
                        }
                    }
                }
                else {
                    /* No audioService */
                    int size2 = playlist.size();
                    // Without the playback service only the on-disk check runs, and no playing
                    // states are touched.
                    bool = false;
                    for (int idx = 0; idx < size2 && !isCancelled(); idx++) {
                        AudioItem item = playlist.getItem(idx);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.cacheService.contains(uri) && audio.cacheService.getItem(uri).downloaded
                                    && !(canCache && audio.isCachedFilePresent(uri))) {
                                audio.cacheService.setAvailable(uri, false);
                                bool = true;
                            }
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = audio.cacheService;
                }
                // No playlist or no bound cache service yet: nothing to reconcile, so the result
                // is false and nothing is redrawn.
                bool = false;
            }
            return new Boolean(bool);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only if this pass changed a record and wasn't cancelled; the adapter may
            // still be missing before the first refreshList.
            final boolean b = ((Boolean) result).booleanValue();
            if (!isCancelled() && b && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null)  adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the outcome of the load, expand and save requests this activity sends to
     * Audio283929_PlaylistManager; the new list itself comes from that class's static current
     * playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service only gets the new list if it
                // holds none or holds the list being replaced, so a service playing some other
                // list is left alone.
                boolean reattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from the stored preferences and are written onto the loaded list, so
                // a saved file cannot override the user's last shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = Audio283929.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio283929.this.getShuffleMode();
                Playlist loadedList = Audio283929_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist may move the new list's current index to the item the service
                    // is playing and hands the list to the service, before the adapter is pointed
                    // at it.
                    syncPlaylist(playlist);
                    refreshList();
                    applyModes();
                    // The list is written back right after loading; savePlaylistToFile also
                    // republishes it as the manager's current playlist.
                    savePlaylistToFile();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Re-reads the service now that isPlaylistActive may have changed, and
                    // restores the blinking if the reattached list is paused.
                    setupSeekBar();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                /* Nothing saved could be loaded: expand from the resources instead */
                expandPlaylist();
            } else if ("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except the list isn't saved here, because
                // expandPlaylist already asks the manager to save after expanding, and the seek
                // bar isn't re-read.
                boolean reattach = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Audio283929.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio283929.this.getShuffleMode();
                Playlist loadedList = Audio283929_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    applyModes();
                    if (reattach) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner started by expandPlaylist stops whether or not a list came back.
                hideRefresh();
            } else if ("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, stopping the spinner the expand started.
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if ("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(str)) {
            }
            else if ("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(str)) {
            }
        }
    }

    /**
     * Background color last given by onToolbarSwatchReady and painted onto the music controls.
     */
    private  int toolbarColor;

    /**
     * Set when the playback binding connects and cleared only in onDestroy; the binding is
     * asynchronous, so code that runs earlier sees null.
     */
    private AudioService audioService;

    private AudioServiceReceiver serviceReceiver;

    /**
     * cacheBound is true once the cache service is connected; cacheBindRequested is set as soon as
     * bindService is called, so onStop unbinds even if the connection never arrived.
     */
    private boolean cacheBound;

    private boolean cacheBindRequested;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Bound cache service holding per-uri records; the status pass, the context menu cache actions
     * and isCachedFilePresent all need it and handle its absence.
     */
    private AudioCacheService cacheService;

    /**
     * At most one reconcile pass is referenced here; a new one cancels the previous, and onStop
     * cancels and drops it.
     */
    private CacheStatusTask statusTask;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Layout inflated for the track-info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog, kept in fields so they survive recreation through the
     * saved instance state and can be applied again in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is saved with the instance state, and a restored value
     * makes onCreate load the playlist without the one-day age limit.
     */
    AudioItem pendingItem;

    /**
     * Running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;

    /**
     * The one uri isFetchable refuses; volatile so reads on the main thread see the latest write
     * from any thread, and saved across recreation.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a list that must be expanded; it enables the refresh
     * action, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Request to play the first track once both a playlist and the service exist;
     * onServiceConnected and refreshList each check and clear it.
     */
    private boolean startPending;

    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected  RecyclerView recyclerView;
    protected  LinearLayoutManager layoutManager;

    /**
     * refreshSpinning remembers a spinner request made before the menu exists; onCreateOptionsMenu
     * replays it once refreshItem has been found.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    /**
     * Whether the menu keeps the refresh item; saved so a recreated activity shows the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible; onPrepareDialog fills the dialog
     * only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Extra carrying the index of the track the service should play.
     */
    private static final String KEY_EXTRA_TRACK_INDEX = "com.mivorio.dev676590.app682354.extra.TRACK_INDEX";
    /**
     * Extra for the player type; this class always puts 0 into it.
     */
    private static final String KEY_EXTRA_PLAYER_TYPE = "com.mivorio.dev676590.app682354.extra.PLAYER_TYPE";

    /**
     * This screen's list as shown by the adapter; after onServiceConnected adopts the service's
     * list it can be the very object the service plays, so index changes made by either side are
     * seen by both.
     */
    private Playlist playlist;
    private CacheStore cacheStore;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Name passed to the cache service's requestCache once it connects.
     */
    private static final String KEY_CACHE_FILE_NAME = "Audio283929_cache.dat";
    /**
     * File the manager loads this list from and saves it to.
     */
    private static final String KEY_PLAYLIST_FILE_NAME = "Audio283929_playlist.json";

    /**
     * Shared preferences holding the shuffle and repeat choice, separate from the activity's own
     * preferences used for the list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev676590.app682354.AudioActivity";

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own preferences written by saveListPosition; only the list position
     * is read back, by refreshList.
     */
    private static final String KEY_LIST_POSITION = "listIndex";
    private static final String KEY_CURRENT_TRACK_NUM = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";

    /**
     * Last text shown as the track title, kept so it can be saved and compared against the
     * no-track string.
     */
    private String statusText;

    /**
     * -1 until onCreate looks it up; used to build the fallback share message from the app label.
     */
    int appLabelIndex = -1;
    /**
     * Permission request codes that double as context menu group ids, so the group of the chosen
     * menu entry names the sound type to set.
     */
    private static final int KEY_REQUEST_CODE_FILE_PERMISSION_RINGTONE = 1;
    private static final int KEY_REQUEST_CODE_FILE_PERMISSION_NOTIFICATION = 2;
    private static final int KEY_REQUEST_CODE_FILE_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int KEY_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Request and track waiting for a permission or settings answer; -1 means none, and each
     * accept, refusal or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Starting colors for the controls until applyToolbarColors replaces them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceRequested is true while the playback service is connected; bindRequested marks a
     * bindService call whose connection may not have arrived. Together they keep onStart from
     * binding twice and tell onStop to unbind.
     */
    private boolean serviceRequested = false;
    private boolean bindRequested = false;

    /**
     * Gates for the context menu entries: the three sound types start disabled, sharing starts
     * enabled, and showShareAction puts share in the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation at creation, or -1 if no display was available.
     */
    private int rotation = -1;

    /**
     * Each tick flips the elapsed-time label between visible and invisible; stopBlinking leaves it
     * visible whatever the last tick was.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Takes the service object from the binder and reconciles this screen's playlist with whatever
     * the service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName c, final IBinder service) {
            // The binder hands the service over through its serviceRef reference.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceRequested = true;

            /* Set the progress bar from the connected service */
            Audio283929.this.setupSeekBar();
            // Restores the blinking for a player that was left paused while this screen was away.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist preserved = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's list without
                // auto-play; a service playing a different non-empty list is left untouched.
                if (preserved == null || preserved.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(preserved)) {
                    /* Keep the running player's playlist */
                    playlist = preserved;
                    // The service's own list object replaces this screen's, and the adapter is
                    // pointed at it so rows reflect the service's current index.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    final AudioListAdapter plAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (plAdapter != null) plAdapter.setPlaylist(playlist);
                }
                // A play request made before the service connected is carried out now, from the
                // first track.
                if (startPending) {
                    Audio283929.this.playTrack(0);
                    startPending = false;
                }
            }
            // Indicators follow the stored modes, not whatever the service reports.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceRequested = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName c, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Tells the cache service which file holds this screen's cache records.
            cacheService.requestCache(KEY_CACHE_FILE_NAME);
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // The cache service field itself is kept; only the connection flag and cacheStore are
            // reset.
            cacheStore = null;
        }
    };

    /**
     * Remembers the request, then asks the user to open the system write-settings screen; the
     * answer returns through onActivityResult with KEY_REQUEST_WRITE_SETTINGS, and declining or
     * cancelling drops the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package uri tells the settings screen which app's permission to
                        // show.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
                        startActivityForResult(intent, KEY_REQUEST_WRITE_SETTINGS);
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Sets the track as the requested sound once storage write permission is held; otherwise asks
     * for it, after an explanation dialog when the platform says one should be shown, and a grant
     * returns through onRequestPermissionsResult, which uses pendingTrackIndex.
     */
    private void requestSetRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other result means the permission is
        // missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, which still holds
                                // requestCode because the dialog is shown right after it was set.
                                ActivityCompat.requestPermissions(Audio283929.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // With permission already held the request code picks the sound type directly; an
            // unknown code does nothing but still clears the pending state.
            switch (requestCode) {
                default:
                    break;
                case KEY_REQUEST_CODE_FILE_PERMISSION_RINGTONE:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case KEY_REQUEST_CODE_FILE_PERMISSION_NOTIFICATION:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case KEY_REQUEST_CODE_FILE_PERMISSION_ALARM:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Builds the controls, then either asks the manager for the list or builds it at once from
     * resources; if the manager is already busy, its broadcast will deliver the list instead.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        boolean restoringTrackInfo = false;

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283929_activity_title);

        /* Inflate the music controls */
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the root id it declares.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Buttons are looked up once and cached in fields that updatePlayPauseButtons also uses.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Used without a null check, so the content layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        /* use a linear layout manager */
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelIndex == -1) {
            appLabelIndex = AppLabels.getLabelId(this);
        }
        // Restores what onSaveInstanceState wrote; each key must match the one used there exactly,
        // including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress means the dialog will come back, which turns off the
            // quick one-day load below.
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        startPending = false;

        // While the manager is already loading or expanding for this activity no new request is
        // sent, because its broadcast will bring the result.
        if (!Audio283929_PlaylistManager.isLoadingOrExpanding(Audio283929.this)) {
            playlistExpandable = Playlist.isExpandable(Audio283929.this, R.array.Audio283929_track_types, R.array.Audio283929_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no dialog shown or restored, a saved list up to one day old is accepted;
                // otherwise the max age passed is 0.
                boolean beQuick = (!showingTrackInfo) && (!restoringTrackInfo);
                loadPlaylist(beQuick ? KEY_ONE_DAY_IN_MILLISECS : 0L);
            } else {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays with the stored modes and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio283929.this);
                expander.id = "Audio283929/playlist_682354_676590_283929";
                expander = expander.fromResources(Audio283929.this, R.array.Audio283929_track_files, R.array.Audio283929_track_titles, R.array.Audio283929_track_descriptions, R.array.Audio283929_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                Audio283929.this.refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags a restored state would supply
            // are computed here instead.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio283929.this, R.array.Audio283929_track_types, R.array.Audio283929_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio283929_PlaylistManager.isExpanding(Audio283929.this)) {
                showRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adarea = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adarea);
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused; onPrepareDialog refreshes them each time
     * they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            default:
                dialog = super.onCreateDialog(id);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views
                // later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so the dialog isn't reopened after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_PROGRESS:
                final ProgressDialog dialog2;
                dialog2 = new ProgressDialog(this);
                dialog2.setMessage(getString(R.string.getting_track_info));
                dialog2.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next request
                // gets a freshly created one; a cancel with no task running leaves the dialog in
                // place.
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = dialog2;
                break;
        }
        return dialog;
    }

    /**
     * For track info each optional section is shown only when its text is non-empty; for the
     * progress dialog the fetch for pendingItem starts here, so showing that dialog is what starts
     * the work.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the no-title string instead of a blank
                    // heading.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist, album, year, shoutcast and description follow one pattern: heading,
                // divider line and text are all shown with the value or all hidden together.
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            /* Restore the scroll position once the layout is done */
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // Live streams fetch station metadata unless their uri is the refused one; other items
            // read tags, from the packaged asset or else from the uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isFetchable(item.uri)) {
                        pendingItem = item;
                        final Fetcher shoutcastTask = new Fetcher(new MetadataResultListener(this, item));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        // A refused stream skips the fetch and shows its info at once with empty
                        // metadata.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoCallback tagListener = new Audio283929TrackInfoLoadedCallback(this, item);
                    if (item.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                        metadataTask = assetTask;
                        try {
                            final String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set: folder
                            // "music" and uri "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoDefaultsRunnable(this, item));
                            }
                        }
                    } else {
                        final StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(tagListener);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Showing the progress dialog with no pending item posts the failure handler
                // instead.
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283929_activity_title);
    }

    /**
     * Delegates to the shared checker with "material" as the parent kind to test.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio283929.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Candidate parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Writing system settings needs a runtime grant only from Android 6.0 (API 23), when
     * Settings.System.canWrite appeared; earlier versions report true.
     */
    private static boolean canWriteSettings(Context context) {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(context);
        }
        return canWrite;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks the manager service to load the saved list file, passing time as the maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long time) {
        final Intent listManagerIntent = new Intent("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.action.LOAD", null, Audio283929.this, Audio283929_PlaylistManager.class);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILE_NAME);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", time);
        Audio283929.this.startService(listManagerIntent);
    }

    /**
     * Creates the adapter on first use and later only swaps its list, then scrolls to the saved
     * first visible row and runs a pending start.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The activity is passed three times: as context and as both the item-click and
                // context-menu callback.
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist, R.layout.audio_list_row_audio283929));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                // Row 0 is used when no position was saved.
                int prevListIndex = settings.getInt(KEY_LIST_POSITION, 0);
                if (layoutManager != null) layoutManager.scrollToPosition(prevListIndex);
            }
            if (startPending && playlist != null && audioService != null) {
                final boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // The pending start plays track 0 only when the player is stopped, or paused on
                // another list; playing anything, or paused on this list, is left alone.
                if ((audioService.isStopped()) || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                // The request is cleared whether or not it started playback, so it runs at most
                // once.
                startPending = false;
            }
        }
    }


    /**
     * The list reaches the manager through its static current playlist, which is set before the
     * service is started so it is in place when the save runs.
     */
    private void savePlaylistToFile() {
        final Intent listManagerIntent = new Intent("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.action.SAVE", null, Audio283929.this, Audio283929_PlaylistManager.class);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILE_NAME);
        Audio283929_PlaylistManager.setCurrentPlaylist(playlist);
        Audio283929.this.startService(listManagerIntent);
    }

    /**
     * Also forces the label visible, since the timer may stop on an invisible tick; before the
     * label has been looked up nothing happens.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void applyModes() {
        setShuffleIndicator(getShuffleMode());
        setRepeatIndicator(getRepeatMode());
    }

    /**
     * False without a cache service or for a null or empty uri; otherwise true only when the file
     * at the cache service's path for that uri exists.
     */
    private boolean isCachedFilePresent(final String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Refuses only null and the single uri held in lastBadHtml.
     */
    private boolean isFetchable(final String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Fills the dialog for a live stream: with metadata, the song title goes under the station
     * title after a blank line and the shoutcast section lists status, listeners, peak, maximum
     * and bitrate one per line. Artist, album and year always end up empty.
     */
    private void fillTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        // ShoutcastInfo.empty() is compared by identity, so only that exact object counts as no
        // metadata.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            final String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // online is numeric; any nonzero value shows the online string.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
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
     * Called when a metadata fetch ends; clears the fetch state at once, then on the main thread
     * swaps the progress dialog for the info dialog scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isFetchable(item.uri);
                }
            });
        }
    }

    /**
     * Hands newPlaylist to the service, first moving its current index to the item the service
     * plays and copying the service's playback state, when the service holds a list of the same
     * identity.
     */
    private void syncPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing a list that isn't this one keeps it, and nothing is handed
                    // over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise that item is looked up in the new list, by
                    // item and then by uri, giving -1 if absent.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the state lets rows and the saved player state match the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A color of -1 means deriving the active color from the toolbar theme's primary text color.
     * The inactive color is that theme's secondary text color, else the active color. If the theme
     * attribute does not resolve, the active color keeps its previous value and the inactive color
     * equals it.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            int tresId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (tresId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, tresId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int tresId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tresId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, tresId), activeColor);
        }
        final ImageView playIV = (ImageView) findViewById(R.id.play);
        if (playIV != null) {
            playIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIV = (ImageView) findViewById(R.id.pause);
        if (pauseIV != null) {
            pauseIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(activeColor);
        final TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) currentText.setTextColor(activeColor);

        final ImageView prevIV = (ImageView) findViewById(R.id.prev);
        if (prevIV != null) {
            prevIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIV = (ImageView) findViewById(R.id.next);
        if (nextIV != null) {
            nextIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the inactive color; applyModes recolors whichever mode is
        // on.
        final ImageView shuffleIV = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIV != null) shuffleIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        final ImageView repeatIV = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIV != null) repeatIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) totalText.setTextColor(activeColor);
    }

    /**
     * A background of -1 leaves the controls' background alone; in both cases the foreground is
     * applied and the indicators redrawn, because applyToolbarColors resets them to the inactive
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
            applyToolbarColors(fgColor);
        } else {
            applyToolbarColors(fgColor);
        }
        applyModes();
    }

    /**
     * With no menu item yet the request is stored in refreshSpinning for onCreateOptionsMenu; with
     * one, the action view is expanded and the flag cleared.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(final String message) {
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

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog contents, menu flags and title so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is saved only while the dialog shows; otherwise onCreate defaults it
        // to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Shuffles this activity's list and, separately, the service's list. The service's list is not
     * reshuffled when hasSameOrder reports the same order as ours. The choice is committed to
     * PREFS_NAME, which getShuffleMode reads back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode newMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist iplaylist = null;
        if (audioService != null) {
            iplaylist = audioService.getPlaylist();
        }
        if (iplaylist != null) {
            iplaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (!(playlist == null) && iplaylist.hasSameOrder(playlist)) {
                    /* Do NOT re-shuffle! */
                }
                else {
                    iplaylist.shuffle();
                }
            }
        }
        setShuffleIndicator(newMode);
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, newMode.name());
                // commit writes to disk before returning, so the choice is stored even if the
                // process ends right after.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The repeat mode is set on the service through its setter and on this list directly, then
     * stored under KEY_REPEAT_MODE and announced.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        setRepeatIndicator(newMode);
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only recolors to the active color and keeps the current drawable; every other mode
     * restores the shuffle icon in the inactive color.
     */
    private void setShuffleIndicator(final Playlist.ShuffleMode newMode) {
        final ImageButton shuffleIV = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIV == null) {
        } else {
            switch (newMode) {
                default:
                    shuffleIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one icon; OFF and ALL_TRACKS both use the plain repeat icon
     * and differ only in color.
     */
    private void setRepeatIndicator(final Playlist.RepeatMode newMode) {
        final ImageView repeatIV = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIV == null) {
        } else {
            switch (newMode) {
                default:
                    repeatIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIV.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIV.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIV.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIV.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Returning to an expandable list, the manager's stored status decides the follow-up: an
     * expanded list is expanded again and a saved one reloaded with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio283929_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Binds both services and registers the three receivers; the null and flag checks skip
     * anything already in place, and onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceRequested && !bindRequested) {
            bindRequested = true;
            /* Start and bind the service */
            final Intent bindIntent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, Audio283929.this, AudioService.class);
            bindIntent.putExtra(KEY_EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry it still match the filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) this.registerReceiver(serviceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) this.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) this.registerReceiver(playlistReceiver, filter);
        }
        // Re-reads the seek bar state in case the service is already bound from an earlier start.
        setupSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * status pass, unbinds both services, unregisters the receivers and forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio283929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        stopBlinking();
        // Unbinding is needed even when only a bind was requested, because bindService registers
        // the connection before it connects.
        if (serviceRequested || bindRequested) {
            unbindService(playbackConnection);
            serviceRequested = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        /* Clear all the views we thought we had; we no longer have them */
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner so a stopped screen doesn't keep it expanded.
        hideRefresh();
    }

    /**
     * Stops any metadata fetch and the blink timer and drops the service reference; the binding
     * was already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    void hideRefresh() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        refreshSpinning = false;
    }

    /**
     * Share is forced into the toolbar when showShareAction is set and removed otherwise; refresh
     * is kept only when needRefreshAction is set, and a spin requested before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the elapsed time.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Looks the label up lazily and caches it; before the controls exist the call does nothing.
     */
    private void setCurrentTime(final String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) Audio283929.this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) Audio283929.this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view can't be found, so the saved state still holds the
     * latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) Audio283929.this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Re-finds the seek bar on every call and disables it unless the service plays this list; when
     * prepared it sets the max to the duration, the position and both time labels, and starts the
     * updater if playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) Audio283929.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Max and progress share the service's units, so position broadcasts and
                    // seekTo use the same scale.
                    final int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // titleView is null after onStop or playTrack, so the first setup after those
                    // refreshes the title from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int initialPosition = audioService.getPosition();
                    // -1 from getPosition or getDuration is shown as 0:00.
                    if (initialPosition != -1) {
                        seekBar.setProgress(initialPosition);
                        setCurrentTime(TimeFormatter.format(initialPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int length = audioService.getDuration();
                    if (length != -1) {
                        setTotalTime(TimeFormatter.format(length));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The updater reposts itself while playing, so this single post starts the
                        // once-a-second loop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list; the
                        // time label follows the drag whenever the service is bound.
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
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

    /**
     * Runs on the main thread through seekBar.postDelayed, copies the service position to the bar
     * and label each second, and reposts only while playing; it ends once playback stops or onStop
     * clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    } else {
                        // ProgressBar clamps the -1 to its minimum, so the bar reads empty.
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Exactly one of the two buttons is shown: pause only while the service plays this screen's
     * list, so a service playing another list still shows play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean showPause = (isPlaying && isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's list to the service and starts at its
                    // current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio283929.this, audioService.getClass());
                    playIntent.putExtra(KEY_EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(KEY_EXTRA_PLAYER_TYPE, 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio283929.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio283929.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service when it plays this list; otherwise they
                // only move this list's current index and redraw, without starting playback.
                if (isPlaylistActive()) {
                    final Intent prevTrackIntent = new Intent(audioService.getPreviousAction(), null, Audio283929.this, audioService.getClass());
                    startService(prevTrackIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter pladapter = recyclerView.getAdapter();
                    if (pladapter != null) {
                        pladapter.notifyDataSetChanged();
                    }
                }
                else {
                    final Context context = Audio283929.this;
                    Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent nextTrackIntent = new Intent(audioService.getNextAction(), null, Audio283929.this, audioService.getClass());
                    startService(nextTrackIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter pladapter = recyclerView.getAdapter();
                    if (pladapter != null) {
                        pladapter.notifyDataSetChanged();
                    }
                }
                else {
                    final Context context = Audio283929.this;
                    Toast.makeText(context, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so tapping turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                final Playlist.RepeatMode currentMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other mode is
                // ignored.
                switch (currentMode) {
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

    /* Handle the options menu */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Items left unhandled fall through to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio283929.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                String message = "";
                // The message prefers the service's now-playing text plus a shareable uri; without
                // a prepared service it describes this list's current item, and if still empty it
                // falls back to the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String titleString = audioService.getNowPlayingText();
                    if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, titleString);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null) {
                    final int position = playlist.getCurrentIndex();
                    if (position != -1) {
                        final AudioItem item2 = playlist.getCurrentItem();
                        message = describeItem(item2);
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            // The shuffle entries leave handled false, so the superclass is also called for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // Saves the scroll position first so refreshList can restore it when the expanded
                // list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(Audio283929.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked; an
     * unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            final SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                MenuItem item = null;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = modeMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = modeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) item.setChecked(true);
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem item = null;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a ringtone, notification or alarm request with the remembered track when the
     * storage permission was granted; the pending state is cleared for every code, including ones
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case KEY_REQUEST_CODE_FILE_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case KEY_REQUEST_CODE_FILE_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case KEY_REQUEST_CODE_FILE_PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the settings screen, a grant resumes the remembered request through
     * requestSetRingtone, which may still ask for storage permission; a refusal drops the request.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == KEY_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings(this)) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    requestSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the first completely visible row, or 0 when none is, plus this list's playback state
     * and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == -1) {
                lastVisible = 0;
            }
            final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                final SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_POSITION, lastVisible);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK_NUM, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String typeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names an
     * item, it isn't a live stream, and a phone is present for ringtones; each failure shows a
     * toast, otherwise SetRingtoneService gets the item, folder and type.
     */
    private void setTrackAs(final int itemIndex, final int thisType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(Audio283929.this, getString(R.string.unable_to_set_live_stream, typeName(thisType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && thisType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio283929.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(Audio283929.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", thisType);
                        Audio283929.this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(Audio283929.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio283929.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio283929.this, getString(R.string.unable_to_set_no_external_storage, typeName(thisType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public final void onItemClick(final int itemIndex) {
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            Audio283929.this.getEventName();
            Audio283929.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group names the action and its item id holds the track index, which
     * onContextItemSelected reads back; the track-info entry is added only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone as well as the flag.
            if (ringtoneAllowed && hasPhone()) {
                menu.add(KEY_REQUEST_CODE_FILE_PERMISSION_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(KEY_REQUEST_CODE_FILE_PERMISSION_NOTIFICATION, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(KEY_REQUEST_CODE_FILE_PERMISSION_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The menu item id carries the track index; -1 and unknown groups go to the superclass, while
     * every listed group counts as handled even when its checks stop it.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemIndex = item.getItemId();
        boolean handled = true;
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case KEY_REQUEST_CODE_FILE_PERMISSION_RINGTONE:
                    // Each sound type first needs the write-settings grant and then, in
                    // requestSetRingtone, the storage permission.
                    if (ringtoneAllowed) {
                        if (canWriteSettings(this)) {
                            requestSetRingtone(KEY_REQUEST_CODE_FILE_PERMISSION_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettings(KEY_REQUEST_CODE_FILE_PERMISSION_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case KEY_REQUEST_CODE_FILE_PERMISSION_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings(this)) {
                            requestSetRingtone(KEY_REQUEST_CODE_FILE_PERMISSION_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettings(KEY_REQUEST_CODE_FILE_PERMISSION_NOTIFICATION, itemIndex);
                        }
                    }
                    break;

                case KEY_REQUEST_CODE_FILE_PERMISSION_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings(this)) {
                            requestSetRingtone(KEY_REQUEST_CODE_FILE_PERMISSION_ALARM, itemIndex);
                        } else {
                            requestWriteSettings(KEY_REQUEST_CODE_FILE_PERMISSION_ALARM, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        String message = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                // An empty description falls back to the app label, as in the
                                // options menu share.
                                message = describeItem(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio283929.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio283929.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        /* Start the Activity */
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:
                    /* Show track info */
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // starts the fetch for it.
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    // Cacheable, non-live items are downloaded with the last flag true, through
                    // the bound cache service or, without one, a DOWNLOAD intent with AUTOPLAY
                    // true.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Same as the previous group but with the last flag and AUTOPLAY false.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) { cacheService.cancelDownload(audioItem.uri); }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both play the chosen track.
                    playTrack(itemIndex);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrack(itemIndex);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    /* Pause this track */
                    if (audioService != null && playlist != null) {
                        // Pause, stop and restart act only when the chosen row is the current
                        // track of the list the service plays.
                        final boolean playingClickedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (playingClickedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio283929.this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    /* Stop this track */
                    if (audioService != null && playlist != null) {
                        final boolean playingClickedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (playingClickedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio283929.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    /* Go back to the beginning of this track */
                    if (audioService != null && playlist != null) {
                        // Even for a track not playing, its saved progress is reset to 0 when the
                        // cache service is bound, and the list is redrawn.
                        boolean needUpdate = false;
                        final boolean playingClickedTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (playingClickedTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            final RecyclerView.Adapter pladapter = recyclerView.getAdapter();
                            if (pladapter != null) pladapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            // Deletes through the bound cache service, or else sends a DELETE
                            // intent for the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent deleteIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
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
     * True only when both exist and the service's list is the same list as this one according to
     * isSameAs; most control updates depend on it.
     */
    private boolean isPlaylistActive() {
        boolean active = false;
        if ((audioService != null && playlist != null)) {
            active = playlist.isSameAs(audioService.getPlaylist());
        }
        return active;
    }

    /**
     * Publishes a list built from the expander's id and stored modes as the manager's current
     * list, then asks the manager to expand the resource arrays and save the result;
     * PLAYLIST_EXPANDED or ERROR reports back and stops the spinner started here.
     */
    private void expandPlaylist() {
        final Intent listManagerIntent = new Intent("com.mivorio.dev676590.app682354.Audio283929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio283929_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio283929/playlist_682354_676590_283929";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio283929_PlaylistManager.setCurrentPlaylist(expander.build());

        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283929_track_files);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283929_track_titles);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283929_track_descriptions);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283929_track_types);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", KEY_PLAYLIST_FILE_NAME);
        listManagerIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        Audio283929.this.startService(listManagerIntent);
        showRefresh();
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL, and valueOf throws on a name that isn't a
     * constant; the fallbacks below run only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Same lookup as getShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode r = null;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            r = Playlist.RepeatMode.valueOf(
                    settings.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (r == null) {
            if (playlist != null) r = playlist.repeatMode;
            else if (audioService != null) r = audioService.getRepeatMode();
            else r = Playlist.RepeatMode.OFF;
        }
        return r;
    }

    /**
     * Moves this list's current index, then, if the adapter has an item at that index and the
     * service is known, gives the service the list and a play intent for it.
     */
    private void playTrack(final int itemIndex) {
        if (playlist != null) playlist.setCurrentIndex(itemIndex);

        final AudioListAdapter pladapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem item = pladapter != null ? pladapter.getItem(itemIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio283929.this, audioService.getClass());
                playIntent.putExtra(KEY_EXTRA_TRACK_INDEX, itemIndex);
                startService(playIntent);
                // Clearing titleView makes the next setupSeekBar refresh the title from the
                // service.
                titleView = null;
                // If the connection was lost, binding again lets onServiceConnected finish the
                // setup; otherwise the seek bar is set up right away.
                if (!serviceRequested) {
                    bindRequested = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                    /* Handle the rest in the ServiceConnection.onServiceConnected(). */
                } else {
                    setupSeekBar();
                }
            }
        }
    }

    /**
     * Counts as having a phone when there is no telephony service object or its phone type is
     * anything other than none.
     */
    private boolean hasPhone() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null ||
                telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds "title (album, artist, year)" with the empty parts dropped, then the uri if
     * shareable, wrapped in the "listening to" string unless empty. With album "A" and year "1999"
     * only, "Song" gives "Song (A, 1999)". Without a title, the uri alone is used.
     */
    private String describeItem(final AudioItem item) {
        String message = "";
        if (item != null) {
            message = item.title;
            if (message == null || message.length() <= 0) {
                // Without a title the uri alone is used, with no details appended.
                message = item.uri;
                if (message == null || message.length() <= 0) {
                    message = "";
                } else {
                    message = item.uri;
                }
            } else {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.hasShareableUrl()) {
                    if (message.length() > 0) message += " ";
                    message += item.uri;
                }
            }
        }
        // Callers take an empty result as the cue to fall back to the app label.
        return message.length() > 0 ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * 86400000 ms is 24 hours.
     */
    private static final long KEY_ONE_DAY_IN_MILLISECS = 86400000L;

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags that an instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}
