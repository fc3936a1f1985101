/*
 * Drives the screen for one playlist: the track list, a transport bar with seek bar, play/pause,
 * previous/next and shuffle/repeat toggles, per-track context actions, and a track-info dialog.
 * The playlist is either built from resource arrays at once or loaded, expanded and saved through
 * Audio298236_PlaylistManager. The manager's results come back as broadcasts and are copied into
 * this screen and into the bound AudioService. Service broadcasts update the seek bar, title and
 * buttons, and restart a background CacheStateTask that brings AudioCacheService entries in line
 * with the player. Shuffle and repeat modes are stored in a shared preference file and read back
 * on each use. Services are bound and receivers registered in onStart and released in onStop, so
 * the receivers are live only between those two calls.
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
 * Screen for one fixed playlist with transport controls. While started it binds AudioService and
 * listens for broadcasts from that service and from the playlist manager. The activity keeps its
 * own Playlist object and the service keeps another. isSameAs decides whether the two
 * describe the same list, and most controls act on the service only when they do. Playback
 * commands go to the service as start intents carrying its own action strings, never as direct
 * calls.
 */
public class Audio298236 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener {
    private static boolean initialized;
    /**
     * Shared by all instances; created in the static initializer and consulted only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentResolver navigationHelper;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppLabels.getLabelId, and both share
     * actions pass it to AppLabels.getLabel to name the app in the fallback text.
     */
    int accentColor;
    /**
     * True while the track-info dialog (id 2) should be open. showTrackInfo sets it and the
     * dialog's OK and cancel handlers clear it. It is saved and restored so onPrepareDialog can
     * refill the dialog after the activity is recreated.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings hold the dialog's content. showTrackInfo fills them,
     * onSaveInstanceState stores them, and onPrepareDialog hides each section whose string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the context action until
     * showTrackInfo, a cancel or a failed asset open clears it. If it survives in saved state,
     * onCreate uses a maximum playlist age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * Vertical scroll of the dialog's ScrollView. It is captured on save, restored on create (0
     * when absent), and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * At most one reconciliation task is kept. Each state broadcast cancels the previous one
     * before starting another, and onStop cancels it and clears the field.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Set when the cache service connects. While it is null, the download and delete actions fall
     * back to start intents, and cancel and progress reset do nothing.
     */
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private String statusText;
    private boolean blinkOn;
    private BlinkTimer progressBlinker;
    private Runnable progressUpdater;
    private AudioService audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBindRequested marks a
     * bindService call that may still be waiting. onStart checks both so only one bind is made,
     * and onStop unbinds when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private ServiceConnection audioServiceConnection;
    /**
     * Set as soon as bindService is called, not on connection. It both blocks a second bind and
     * tells onStop to unbind.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection;
    private CacheStore cacheRequest;
    /**
     * These four flags decide which context-menu entries are added, and each is checked again when
     * its entry is chosen. Ringtone, notification and alarm start false; share starts true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationSoundEnabled;
    private boolean alarmSoundEnabled;
    private boolean shareEnabled;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean shareMenuEnabled;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainingInstance;
    /**
     * -1 until onCreate records the default display's rotation.
     */
    private int displayRotation;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded. It decides whether the refresh item stays in the
     * options menu.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * Whether the track resource arrays describe a list that needs expansion. It chooses between
     * the manager-based load and the direct build in onCreate, and it gates saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Held only while the menu contains the refresh item, so showRefreshAction and
     * hideRefreshAction can expand or collapse its action view; null otherwise.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Starts as STREAM and is read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast;
    /**
     * When set, the first track is played once the service or the list view is ready, and the flag
     * is then cleared.
     */
    private boolean pendingScrollToTop;
    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * the dialog work posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * activeColor and inactiveColor start at the same constant. applyToolbarColors replaces both
     * from the toolbar theme or a swatch before the indicators use them.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * The running metadata lookup, if any: a Fetcher, an AssetMetadataTask or a
     * StreamTrackInfoTask started in onPrepareDialog. The progress dialog's cancel and onDestroy
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on another thread is seen by the main thread. hasNewHtml skips
     * the live-stream lookup for a URI equal to it, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Field defaults are set here instead of at declaration. The blinker, the progress updater and
     * both service connections are built once per instance and read the activity's fields when
     * they run, so they always see current values.
     */
    public Audio298236() {
        this.accentColor = -1;
        this.audioServiceReceiver = null;
        this.setRingtoneReceiver = null;
        this.blinkOn = false;
        this.audioService = null;
        this.playlistManagerReceiver = null;
        this.serviceBound = false;
        this.serviceBindRequested = false;
        this.cacheServiceBound = false;
        this.ringtoneEnabled = false;
        this.notificationSoundEnabled = false;
        this.alarmSoundEnabled = false;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.displayRotation = -1;
        this.trackTitleView = null;
        this.playerType = PlayerType.STREAM;
        this.playButton = null;
        this.pauseButton = null;
        this.toast = null;
        this.pendingScrollToTop = false;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.trackInfoTask = null;
        // Each tick flips currentTimeView between visible and invisible, so the elapsed time
        // blinks while paused. blinkOn starts false, so the first tick hides the time and the
        // second shows it again.
        this.progressBlinker = new BlinkTimer(new Runnable() {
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
        // Polls the service position once a second. It reschedules itself only while the service
        // reports playing, so a pause or stop ends the loop after one more update.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int time = audioService.getPosition();
                        // A position of -1 from the service is shown as 0:00 in the label.
                        if (time != -1) {
                            seekBar.setProgress(time);
                            Audio298236.this.setCurrentTime(TimeFormatter.format(time));
                        } else {
                            seekBar.setProgress(time);
                            Audio298236.this.setCurrentTime("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder carries a reference to the service object in the same process, so
                // later calls go straight to it and not through intents.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;

                // The seek bar is synced first, so a paused track shows its position and starts
                // blinking right away.
                updateSeekBar();
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist service_playlist = audioService.getPlaylist();
                    // A service with no tracks takes this screen's list without starting playback.
                    if (service_playlist == null || service_playlist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When both describe the same list, the screen adopts the service's
                        // instance and hands it to the adapter, so index changes made by the
                        // service show in the rows without copying. A different list is left
                        // untouched and the service keeps playing it.
                        boolean same = playlist.isSameAs(service_playlist);
                        if (same) {
                            playlist = service_playlist;
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(service_playlist);
                            }
                        }
                    }
                    // A pending request to start from the top plays track 0 once and clears the
                    // flag.
                    if (pendingScrollToTop) {
                        playTrackAt(0);
                        pendingScrollToTop = false;
                    }
                }
                // Indicators are refreshed from the stored preferences after every connection,
                // whichever branch ran above.
                Audio298236.this.updateShuffleIndicator(getShuffleMode());
                Audio298236.this.updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The cache service is obtained the same way, from the reference carried by its
                // binder.
                cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                cacheServiceBound = true;
                // Asks the cache service to use this screen's own cache file name.
                cacheService.requestCache("Audio298236_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                cacheRequest = null;
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is Parcelable, so a pending lookup survives recreation, and onCreate treats its
        // presence as the dialog being shown.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is up and inflated. Otherwise the key is
        // absent and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called during a configuration change. The flag stays set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is pinned to the toolbar with a share icon; when sharing is off, the
        // item is removed entirely.
        if (shareMenuEnabled) {
            MenuItem menuShare = menu.findItem(R.id.share);
            if (menuShare != null) {
                menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuShare != null) {
                    menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A progress request made before the
        // menu existed is replayed here through showRefreshAction.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.share: {
                // Share text comes from the service's live track when it is prepared, otherwise
                // from the local list's current item, and finally from the app label. Example:
                // now-playing text "X" with a shareable item gives listening_to formatted with
                // "X", then a space and the item URI.
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningToText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    String appName = AppLabels.getLabel(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, then asks the manager to rebuild the list.
            // The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which hides the
            // progress again.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Stop is sent to the service as an intent whenever a service reference exists,
            // whichever list it holds.
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            // Menu choices pass no toast text, so the change happens silently.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat choices from the menu need a local playlist; without one, the item goes on to
            // the superclass.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
        }
        // Items not handled above, including the shuffle choices that leave handled false, go on
        // to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View clickedView) {
        if (clickedView == null) return;
        int viewId = clickedView.getId();
        switch (viewId) {
            // Play makes this screen's list the service's playlist, replacing whatever it held,
            // and starts at the list's current index, or at 0 without a playlist.
            case R.id.play: {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = 0;
                    if (playlist != null) {
                        playIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", playIndex);
                    playIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // When the service holds this list, the service changes track. Otherwise only the
            // local cursor moves, and the rows are redrawn so the highlighted row follows.
            case R.id.prev : {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            case R.id.indicator_repeat: {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:{
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:{
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored and start nothing.
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id to pick the action and its item id to carry the track
        // index, which onContextItemSelected reads back. An invalid index adds nothing. A null
        // item gets the generic header and the other entries, but no track-info entry.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasTelephony to report a phone radio.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no track index, so the superclass handles it.
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            // Groups 1 to 3 double as permission request codes, and the track index travels as the
            // second argument. Without system-settings write access, the user is first asked to
            // grant it.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares the chosen row, not the playing one, using the same text rules and app-name
            // fallback as the toolbar share.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            if (text.length() == 0) {
                                String appName = AppLabels.getLabel(this, accentColor);
                                text = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Stores the item and shows dialog 3. onPrepareDialog for that dialog starts the
            // lookup.
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        item2.source.isLiveStream();
                        trackInfoItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            // Group 11 downloads with autoplay and group 12 without. A bound cache service is
            // called directly; otherwise the cache service is started with a DOWNLOAD intent. Live
            // streams and items that are not cacheable are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; there is no intent fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track through playTrackAt.
            case 14: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 15: {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the row is the service's current track in this same
            // list; otherwise nothing is sent.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Resets a track's stored progress to 0. For the service's current track in this list,
            // it also seeks the player to 0. For any other track only the cache entry changes, and
            // only when the cache service is bound. Rows are redrawn when something changed.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist currentPlaylist = audioService.getPlaylist();
                        boolean changed = false;
                        if (!playlist.isSameAs(currentPlaylist) || !playlist.isCurrentIndex(index)) {
                            if (cacheService != null) {
                                String file_uri = playlist.getUri(index);
                                cacheService.setProgress(file_uri, 0);
                                changed = true;
                            }
                        } else {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String file_uri = playlist.getUri(index);
                                cacheService.setProgress(file_uri, 0);
                            }
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                            if (recyclerViewAdapter != null) {
                                recyclerViewAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly when bound, otherwise through a DELETE intent to
            // the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every listed group reports the item as handled, even when its checks skipped the work.
        return true;
    }

    /**
     * Builds "title (artist, album, year)" and leaves out missing parts. Example: title "Song",
     * artist "A", no album, year "1999" gives "Song (A, 1999)". Web items get their URI appended
     * after a space. With no title, the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one is returned as "".
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String edge = "";
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    edge = edge + " (";
                    if (hasArtist) {
                        edge = edge + artist;
                        if (hasAlbum) {
                            edge = edge + ", " + album;
                        }
                        if (hasYear) {
                            edge = edge + ", " + year;
                        }
                    } else if (hasAlbum) {
                        edge = edge + album;
                        if (hasYear) {
                            edge = edge + ", " + year;
                        }
                    } else if (hasYear) {
                        edge = edge + year;
                    }
                    edge = edge + ")";
                }
                text = item.title + edge;
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service, the local list and the indicator, then stores it.
        // commit writes the preference to disk before returning. A null or empty message shows no
        // toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // The preference file name is fixed and not tied to this class; getRepeatMode and
        // getShuffleMode read the same file.
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("REPEAT_MODE", repeatMode.name());
                sharedPrefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only a move into SHUFFLE reshuffles the local list; going back to SEQUENTIAL changes
            // just the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist service_playlist = null;
        if (audioService != null) {
            service_playlist = audioService.getPlaylist();
        }

        if (service_playlist != null) {
            service_playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when hasSameOrder reports that its order
            // differs from the local list, so a list shared with or matching the local one is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same_playlist = false;
                if (playlist != null) {
                    same_playlist = service_playlist.hasSameOrder(playlist);
                }
                if (!same_playlist) {
                    service_playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefsEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private static String getEventName() {
        // Returns "audio_event": "Audio" is lower-cased to "audio" and "_event" is appended.
        String eventName = "Audio";
        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    private void expandPlaylist() {
        // Publishes a playlist built only from its id, modes and class name through the manager's
        // static slot. It then starts EXPAND with the four track resource arrays, the JSON file
        // name and a request to save afterwards, and shows progress until the result broadcast
        // arrives.
        Intent expandIntent = new Intent("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio298236_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio298236/playlist_682354_676590_298236";
        playlistExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio298236_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio298236_track_files);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio298236_track_titles);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio298236_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio298236_track_types);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio298236_playlist.json");
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    // Hands the new playlist to the service, carrying over the service's current track where the playlists match.
    private void syncServicePlaylist(Playlist new_playlist) {
        // Nothing happens without a service or a new list.
        if (audioService != null && new_playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.logState();
                // When the service's list equals the current one, the new list's index is left as
                // it is; otherwise the service's track position is carried across.
                if (!service_playlist.isEqualTo((Object) playlist)) {
                    // A service playing some other list is left alone: the method returns without
                    // handing over new_playlist.
                    if (!service_playlist.isSameAs(new_playlist)) {
                        return;
                    }
                    int index = service_playlist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item actually
                    // playing. Otherwise that item is looked up in the new list, first as an
                    // object and then by URI, leaving -1 when it is absent or nothing is playing.
                    if (index == -1 || !AudioItem.areSame(service_playlist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audio_item = audioService.getCurrentItem();
                        if (audio_item != null) {
                            index = new_playlist.indexOf(audio_item);
                            if (index == -1) {
                                index = new_playlist.indexOf(audio_item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (new_playlist.isValidIndex(index)) {
                        new_playlist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list before it is handed
                // over.
                new_playlist.playbackState = audioService.getState();
            }
            // With no service playlist, the new list is handed over directly.
            audioService.setPlaylist(new_playlist);
            audioService.retryCount = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keep_current is decided before the list is replaced. It is false when no service
                // is bound or the service holds a different list, and true when it holds this list
                // or none. Because a null service gives false, audioService is non-null whenever
                // the later setPlaylist runs.
                boolean keep_current = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    keep_current = false;
                }
                // Modes come from preferences, so the stored choice overrides any modes carried by
                // the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist new_playlist = Audio298236_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may decline to touch a service that plays another list.
                    // keep_current then sends the list again only when the service already held
                    // this one.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The newly loaded list is saved back through the manager.
                    savePlaylist();

                    if (keep_current) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Blinking restarts if the service is paused on this list.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, but without saving or updating the seek bar.
                // Progress is hidden whether or not a list arrived.
                boolean keep_current = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    keep_current = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist new_playlist = Audio298236_PlaylistManager.getCurrentPlaylist();
                if (new_playlist != null) {
                    playlist = new_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (keep_current) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum name. Only ERROR_EXPANDING is acted on, by hiding
                // progress.
                String statusString = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING: {
                        hideRefreshAction();
                        break;
                    }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service's list is this one, so playback of
            // another list leaves this bar alone.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // A track is starting: its title is shown, pause is shown, blinking stops
                        // and the position resets to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                String currentTrackTitle = audioService.getNowPlayingText();
                                setTrackTitle(currentTrackTitle);
                            }
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // The elapsed time blinks while paused.
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;
                        }
                        // updateSeekBar reads the duration and position and starts the
                        // once-a-second updater.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Stopped: {
                            // The seek bar may have been dropped in onStop, so it is looked up
                            // again before the reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is cleared unless it already shows the no_track text.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        }
                    }
                    // Rows are redrawn after every state change.
                    RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                    if (recyclerViewAdapter != null) {
                        recyclerViewAdapter.notifyDataSetChanged();
                    }

                    // Brings the cache states in line with the player, and downloads queued tracks.
                    if (cacheStateTask != null) {
                        // Any earlier run is cancelled so only the latest state is reconciled.
                        cacheStateTask.cancel(true);
                    }
                    cacheStateTask = new CacheStateTask();
                    cacheStateTask.activity = Audio298236.this;
                    cacheStateTask.execute();
                } else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action)) {
                    // The service pushes positions directly; the bar and label follow without
                    // waiting for the poller.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        String formattedTime = TimeFormatter.format(position);
                        setCurrentTime(formattedTime);
                    }
                } else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked when the service is
                    // stopped and the title is not no_track, which matches the Stopped handling.
                    if (text != null && text.length() != 0) {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title line.
                    String message = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and reads the activity's fields through activity, which must be
     * set before execute. It returns a Boolean that tells onPostExecute whether any cache entry
     * changed.
     */
    final class CacheStateTask extends AsyncTask {
        Audio298236 activity;

        @Override
        protected final Object doInBackground(Object[] anObjectArray) {
            boolean any_changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // The caching preferences are read once per run.
                boolean is_caching_enabled = CachePreferences.isCachingEnabled();
                boolean auto_download = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With a player bound, this branch fixes availability and also the playing
                    // states.
                    boolean playing_this_playlist = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem origAudioItem = null;
                    // keep_audio_item is used only together with playing_this_playlist, so for
                    // another list the comparison item does not affect the outcome.
                    if (playing_this_playlist) {
                        origAudioItem = activity.audioService.getCurrentItem();
                    } else {
                        origAudioItem = AudioItem.empty();
                    }
                    int item_count = playlist.size();
                    for (int i = 0; i < item_count; ++i) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String item_uri = audioItem.uri;
                            boolean keep_audio_item = audioItem.isSameAs(origAudioItem);
                            // Only entries the cache service already knows are checked.
                            if (activity.cacheService.contains(item_uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(item_uri);
                                // A downloaded entry whose file is missing is marked unavailable.
                                // With caching disabled the file check is skipped, so every
                                // downloaded entry is marked unavailable.
                                if (cacheItem.downloaded) {
                                    boolean downloaded_file_exists = false;
                                    if (is_caching_enabled && activity.cacheService != null && item_uri != null && item_uri.length() > 0) {
                                        String filename = activity.cacheService.getPath(item_uri);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            downloaded_file_exists = true;
                                        }
                                    }
                                    if (!downloaded_file_exists) {
                                        activity.cacheService.setAvailable(item_uri, false);
                                        any_changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued entries that are cacheable and not
                                // live are started. Otherwise a PLAYING or STREAMING mark on any
                                // item other than the service's current one in this list is reset
                                // to STOPPED.
                                if (auto_download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else {
                                    if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playing_this_playlist || !keep_audio_item) {
                                            activity.cacheService.setState(item_uri, CacheItem.CacheState.STOPPED);
                                            any_changed = true;
                                        }
                                    }
                                }
                            }
                            // The current item's state is then set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // it unchanged. This step runs even for items the cache did not
                            // contain.
                            if (playing_this_playlist && keep_audio_item) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(item_uri, CacheItem.CacheState.STREAMING);
                                        any_changed = true;
                                    } else {
                                        activity.cacheService.setState(item_uri, CacheItem.CacheState.PLAYING);
                                        any_changed = true;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(item_uri, CacheItem.CacheState.PAUSED);
                                        any_changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the availability check runs.
                    int item_count = playlist.size();
                    for (int i = 0; i < item_count; ++i) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String item_uri = audioItem.uri;
                            if (activity.cacheService.contains(item_uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(item_uri);
                                if (cacheItem.downloaded) {
                                    boolean downloaded_file_exists = false;
                                    if (is_caching_enabled && activity.cacheService != null && item_uri != null && item_uri.length() > 0) {
                                        String filename = activity.cacheService.getPath(item_uri);
                                        File file = new File(filename);
                                        if (file.exists()) {
                                            downloaded_file_exists = true;
                                        }
                                    }
                                    if (!downloaded_file_exists) {
                                        activity.cacheService.setAvailable(item_uri, false);
                                        any_changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(any_changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. Rows are redrawn only when the run was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object anObject) {
            Boolean any_changed = (Boolean) anObject;
            if (!isCancelled() && any_changed && activity.recyclerView != null) {
                RecyclerView.Adapter recyclerViewAdapter = activity.recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298236_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio298236_activity_title);

        boolean isShowingTrackInfo = false;

        // Inflates the transport controls into the stub. An inflated id of -1 (View.NO_ID) leaves
        // the inflated layout's own id in place; a null result hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(-1);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up and cached here; updatePlayPauseButtons looks them up again if
        // either is null.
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
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }
        // Restores the dialog content, the title line and the refresh flags. A saved
        // GettingTrackInfo item counts as the dialog showing.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingScrollToTop = false;
        // When the manager is idle, the list is loaded or built now. When it is busy, its pending
        // broadcast delivers the list.
        if (Audio298236_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio298236_track_types, R.array.Audio298236_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day: 1000 ms times 60 times 60 times 24 gives 86400000 ms, the same value
                // onRestart uses. While track info is showing or being fetched, 0 is passed
                // instead.
                long max_age_millis = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || isShowingTrackInfo) {
                    max_age_millis = 0;
                }
                loadPlaylist(max_age_millis);
            } else {
                // A list that needs no expansion is built straight from the resource arrays and
                // shown, without the manager.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio298236/playlist_682354_676590_298236";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio298236_track_files, R.array.Audio298236_track_titles, R.array.Audio298236_track_descriptions, R.array.Audio298236_track_types);
                resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = this.getClass().getName();
                Playlist new_playlist = resourceExpander.build();
                playlist = new_playlist;
                refreshPlaylistView();
            }
        } else {
            // On first creation the refresh flags are computed fresh; after recreation the saved
            // values stand.
            if (savedInstanceState == null) {
                boolean playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio298236_track_types, R.array.Audio298236_track_files);
                playlistExpandable = playlistIsExpandable;
                needRefreshAction = playlistIsExpandable;
            }
            // Progress is shown again for an expansion already under way.
            if (Audio298236_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(3);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, adLayout);
        // The rotation at creation is recorded in displayRotation.
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and PLAYER_TYPE 0. The two flags prevent a second bind while
        // one is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound once per start; the flag is set at once, without waiting for
        // the connection.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }
        // Receivers are created only when absent. onStop unregisters and nulls them, so each start
        // registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Syncs the bar with whatever service reference is held; onServiceConnected syncs it again
        // once bound.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. An EXPANDED status triggers a new expansion, SAVED
        // a reload with a one-day age limit (86400000 ms), and any other status nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio298236_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state go to preferences each time the screen leaves the
        // foreground.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so two saves do not run at once.
        if (playlistExpandable && !Audio298236_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running reconciliation is cancelled, and its field cleared so the next state broadcast
        // starts a fresh one.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Either flag means bindService was called, so the connection must be unbound.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // Cached views are dropped so later lookups fetch them again; a null trackTitleView also
        // lets updateSeekBar refill the title.
        trackTitleView = null;
        seekBar = null;
        // Blinking stops and the time is left visible, so it is not stuck invisible on return.
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The lookup task is cancelled here. The service reference is dropped only in onDestroy,
        // not in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
        // Called with the lookup result, or ShoutcastInfo.empty() for none. It clears the task and
        // item at once, then posts the rest to the handler so the dialog work runs on the main
        // thread.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is closed before the info dialog opens.
                    Audio298236.this.removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by reference, so only that shared instance
                    // counts as no result.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        String title = result.getSongTitle();
                        // A non-empty stream song title goes two line separators below the item
                        // title. For example, "Station" and "Song" give "Station", a blank line,
                        // then "Song".
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String connected = getString(R.string.metadata_status_online);
                        // An online value of 0 shows the offline label; any other value shows
                        // online.
                        if (result.online == 0) {
                            connected = getString(R.string.metadata_status_offline);
                        }
                        // The status, listener, peak, maximum and bitrate lines are formatted from
                        // resource strings and joined with line separators, five lines in all.
                        String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitRate = getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = connected + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitRate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are cleared, so those sections are hidden. The
                    // description comes from the item, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio298236.this.showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int dialogIndex) {
        Dialog dialog;
        switch (dialogIndex) {
            case 2: {
                // Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
                // onSaveInstanceState. Both OK and cancel clear showingTrackInfo so the dialog is
                // not restored later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 shows indeterminate progress. Cancelling it while a lookup runs cancels
                // that lookup, forgets the item and removes the dialog, so the next showDialog(3)
                // builds it anew.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio298236.this.trackInfoTask != null) {
                            Audio298236.this.trackInfoTask.cancel(true);
                            Audio298236.this.trackInfoTask = null;
                            Audio298236.this.trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogIndex);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        // Runs on every showDialog. For dialog 2 it refills the sections from the trackInfo
        // strings, and for dialog 3 it starts a new lookup.
        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                String title = trackInfoTitle;
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text.
                    if (title == null || title.length() <= 0) {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleTextView.setText(title);
                    }
                }
                // Each section is a heading, a divider line and a text view. All three are hidden
                // with GONE when the section's string is null or empty, so no gap is left.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout by posting, and only
                        // when the description section is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (dialogId == 3) {
            // Starts the lookup for trackInfoItem. A live stream uses a Fetcher unless its URI
            // equals lastBadHtml; in that case the info dialog opens at once with no stream data.
            // Other tracks read their own metadata.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    boolean is_new_html = hasNewHtml(item.uri);
                    if (is_new_html) {
                        this.trackInfoItem = item;
                        final AudioItem finalItem = item;
                        Fetcher.FetchListener metadata_listener = new Audio298236TrackResultListener(this, finalItem);
                        Fetcher metadataTask = new Fetcher(metadata_listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    final AudioItem finalItem = item;
                    TrackInfoCallback metadata_listener = new Audio298236TrackInfoCallback(this, finalItem);
                    // Assets are opened under the playlist folder: folder "music" and URI "a.mp3"
                    // give "music/a.mp3". A null or empty folder uses the URI alone.
                    if (item.isAsset()) {
                        AssetMetadataTask fileTrackInfoTask = new AssetMetadataTask(metadata_listener);
                        this.trackInfoTask = fileTrackInfoTask;
                        try {
                            String asset_file_name = item.uri;
                            String asset_root = playlist != null ? playlist.folder : null;
                            String asset_file_uri = asset_file_name;
                            if (asset_root != null && !"".equals(asset_root)) {
                                asset_file_uri = asset_root + "/" + asset_file_name;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(asset_file_uri);
                            fileTrackInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and a
                            // runnable for the no-info case is posted.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio298236NoTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset, non-live items are read from their URI.
                        StreamTrackInfoTask remoteTrackInfoTask = new StreamTrackInfoTask(metadata_listener);
                        this.trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item, an error runnable is posted in place of a lookup.
                if (handler != null) {
                    handler.post(new Audio298236TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    private boolean hasNewHtml(String uri) {
        // False for a null URI or for one equal to lastBadHtml. With lastBadHtml "u", "u" gives
        // false and "v" gives true.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResult = false;
        // Before each display, the submenu entries that match the stored modes are checked. Any
        // shuffle mode other than SEQUENTIAL checks the "on" entry.
        MenuItem menuOption = menu.findItem(R.id.shuffle_mode);
        if (menuOption != null) {
            SubMenu subMenu = menuOption.getSubMenu();
            if (subMenu != null) {
                int itemToCheck = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuOption = menu.findItem(R.id.repeat_mode);
        if (menuOption != null) {
            SubMenu subMenu = menuOption.getSubMenu();
            if (subMenu != null) {
                int itemToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = subMenu.findItem(itemToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        superResult = super.onPrepareOptionsMenu(menu);
        return superResult;
    }

    /**
     * Permission request codes, equal to context-menu groups 1 to 3. Each maps to one
     * RingtoneManager type in setRingtoneWithPermission and onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_ALARM_SOUND = 3;
    /**
     * Request code for the return from the system write-settings screen, checked in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * The pending pair is kept while a permission dialog or screen is open. pendingRingtoneType
     * receives the track index from the context menu and is passed on as the index argument of
     * setRingtoneForItem. -1 in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        boolean result = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below Android M no runtime grant exists for writing system settings, so the result stays
        // true.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        // Continues the ringtone action after the storage permission dialog. On a grant, the
        // pending track is set with the type for the request code; a denial or an empty result
        // does nothing. The pending pair is cleared in every case, including codes passed to the
        // superclass.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                          Intent data) {
        // Back from the write-settings screen. If access now exists, the pending pair is replayed
        // through setRingtoneWithPermission, which goes on to the storage check; otherwise the
        // pair is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            boolean canWriteSettings = canWriteSettings();
            if (canWriteSettings) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    setRingtoneWithPermission(pendingRequestCode,
                            pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showConfirmDialog(String detail_text,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both OK and Cancel and tells them apart by button id; dismissal by
        // back goes to cancelListener.
        new android.app.AlertDialog.Builder(this).setMessage(detail_text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode,
            int ringtoneType) {
        // Explain why access to system settings is needed and ask the user to grant it.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        String message = getString(R.string.write_settings_permission_request);
        // OK opens the system write-settings screen for this package with
        // REQUEST_CODE_WRITE_SETTINGS, so onActivityResult resumes the action. Any other button or
        // a cancel clears the pending pair.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                case DialogInterface.BUTTON_POSITIVE: {
                    String pendingIntentUri = "package:com.mivorio.dev676590.app682354";
                    Uri uri = Uri.parse(pendingIntentUri);
                    Intent manageIntent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    manageIntent.setData(uri);
                    startActivityForResult(manageIntent,
                            REQUEST_CODE_WRITE_SETTINGS);
                    break;
                }
                default: {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                    break;
                }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
        // This is the second step after write-settings access: storage write permission is
        // checked. Without it, a rationale dialog or a direct request appears, and the result
        // continues in onRequestPermissionsResult with the pending pair.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int permission = android.support.v4.content.ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permission missing, the pending pair stays set so the result callback can
        // finish the action.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestPermissionRationale) {
                // Show prompt explaining why we need to save files and
                // ask user to confirm this.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            ActivityCompat
                                    .requestPermissions(
                                            Audio298236.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestCode);
                            break;
                        }
                        default: {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // Request the permission. The result will be received in the
                // onRequestPermissionsResult() callback
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Request code 1 sets the ringtone, 2 the notification sound and 3 the alarm; other
            // codes do nothing. pendingRingtoneType equals ringtoneType here because both were set
            // at the top.
            switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                setRingtoneForItem(ringtoneType,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND: {
                setRingtoneForItem(pendingRingtoneType,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case PERMISSIONS_REQUEST_WRITE_ALARM_SOUND: {
                setRingtoneForItem(pendingRingtoneType,
                        RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private String getTypeName(int type) {
        String typeName = "";
        // Maps the three RingtoneManager types to display names for the error toasts; any other
        // type throws IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE: {
            typeName = getString(R.string.ringtone);
            break;
        }
        case RingtoneManager.TYPE_NOTIFICATION: {
            typeName = getString(R.string.notification_sound);
            break;
        }
        case RingtoneManager.TYPE_ALARM: {
            typeName = getString(R.string.alarm_sound);
            break;
        }
        default: {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        }
        return typeName;
    }

    private void setRingtoneForItem(int index, int type) {
        // index is the track position and type a RingtoneManager type. A toast refuses the request
        // when external storage is not mounted, the item is a live stream, or a ringtone is asked
        // for without telephony. Otherwise SetRingtoneService is started.
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                boolean is_streaming = item.source.isLiveStream();
                if (is_streaming) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else {
                    // Notification and alarm sounds are allowed without telephony; only the
                    // ringtone type needs it.
                    boolean can_set_ringtone = hasTelephony()
                            || type != RingtoneManager.TYPE_RINGTONE;
                    if (!can_set_ringtone) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder so it can locate the
                        // file, and the type.
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent
                                .putExtra(
                                        "com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        serviceIntent.putExtra(
                                "com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.action.SAVE",
                null, this, Audio298236_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
                "Audio298236_playlist.json");
        // The list reaches the manager through its static setter before the SAVE intent starts,
        // because the intent carries only the file name.
        Audio298236_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON file, with maxAgeMillis as its maximum age. The
        // outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent serviceIntent = new Intent(
                "com.mivorio.dev676590.app682354.Audio298236.PlaylistManager.action.LOAD",
                null, this, Audio298236_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
                "Audio298236_playlist.json");
        serviceIntent.putExtra(
                "com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    private void updateSeekBar() {
        // The seek bar is looked up afresh and enabled only while the service's list is this one;
        // otherwise it is disabled. For a prepared track, max becomes the duration, the position
        // and total are shown (-1 shows 0:00), and the updater starts if playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int seekMax = audioService.getDuration();
                    seekBar.setMax(seekMax);

                    // The title is filled only when no title view is cached, which is the case
                    // after onStop or playTrackAt.
                    if (trackTitleView == null) {
                        String audioTitle = audioService.getNowPlayingText();
                        setTrackTitle(audioTitle);
                    }

                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String currentTimeText = TimeFormatter.format(seekPosition);
                        setCurrentTime(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        String currentTimeText = "0:00";
                        setCurrentTime(currentTimeText);
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeText = TimeFormatter.format(duration);
                        setTotalTime(totalTimeText);
                    } else {
                        String totalTimeText = "0:00";
                        setTotalTime(totalTimeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this list is the service's. The time label
                // follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String currentTime = TimeFormatter.format(progress);
                                setCurrentTime(currentTime);
                            }
                        }
                    }
                });

                // Buttons follow the service's playing flag together with the same-list check.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            RecyclerView.Adapter recyclerViewAdapter = recyclerView
                    .getAdapter();
            // The adapter is created on first use; after that the current list is swapped into it.
            if (recyclerViewAdapter == null) {
                recyclerViewAdapter = new AudioListAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio298236);
                recyclerView.setAdapter(recyclerViewAdapter);
            } else {
                AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerViewAdapter;
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Plays the first track when the service is stopped, or paused on another list. The
            // flag is cleared either way.
            if (pendingScrollToTop && playlist != null && audioService != null) {
                Playlist service_playlist = audioService.getPlaylist();
                boolean playing_same_playlist = playlist.isSameAs(service_playlist);
                boolean scroll_to_top = false;
                if (audioService.isStopped()) {
                    scroll_to_top = true;
                } else {
                    if (audioService.isPaused() && !playing_same_playlist) {
                        scroll_to_top = true;
                    }
                }
                if (scroll_to_top) {
                    playTrackAt(0);
                }
                pendingScrollToTop = false;
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible. The local list's
            // playback state and current index go into the same activity-private preferences.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor sharedPrefsEditor = sharedPrefs
                        .edit();
                if (sharedPrefsEditor != null) {
                    sharedPrefsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        sharedPrefsEditor.putString("playerState",
                                playlist.playbackState.name());
                        sharedPrefsEditor
                                .putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    sharedPrefsEditor.commit();
                }
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String repeatModeName = sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // The stored name defaults to OFF. Enum.valueOf throws IllegalArgumentException for a
            // name it does not know.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // The playlist, service and OFF fallbacks apply only when no preferences object was
        // returned.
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

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            // OFF shows the plain icon in the inactive tint, ONE_TRACK the repeat-one icon in the
            // active tint, and ALL_TRACKS the plain icon in the active tint.
            switch (repeatMode) {
            case OFF: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                indicatorRepeat.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                int background_color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                indicatorRepeat.setColorFilter(background_color);
                indicatorRepeat.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                indicatorRepeat.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                indicatorRepeat.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode audioShuffleMode = null;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            String playlistModeName = sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            audioShuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        // As in getRepeatMode, the stored name defaults to SEQUENTIAL, and the fallbacks apply
        // only without a preferences object.
        if (audioShuffleMode == null) {
            if (playlist != null) {
                audioShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                audioShuffleMode = audioService.getShuffleMode();
            } else {
                audioShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return audioShuffleMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
            case SEQUENTIAL: {
                indicatorShuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
            // SHUFFLE only changes the tint and keeps the current drawable.
            case SHUFFLE: {
                indicatorShuffle.setColorFilter(activeColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                indicatorShuffle.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicatorShuffle.setColorFilter(inactiveColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        boolean playing_current_playlist = false;
        // True when the service holds a list that isSameAs this one, whether it is playing, paused
        // or stopped. False without a service or a playlist.
        if (audioService != null && playlist != null) {
            Playlist service_playlist = audioService.getPlaylist();
            playing_current_playlist = playlist.isSameAs(service_playlist);
        }
        return playing_current_playlist;
    }

    private void showRefreshAction() {
        // Expands the refresh item's action view. With no menu yet, the request is recorded for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private void setCurrentTime(String current_time) {
        // The view is looked up lazily and kept; onStop does not clear it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(current_time);
        }
    }

    private void setTotalTime(String total_time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(total_time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even without a view, so it can be saved and compared against
        // no_track.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButtons = false;
        // Pause shows only while playing this list; otherwise play shows. When both buttons exist,
        // exactly one is visible.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPauseButtons = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButtons) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButtons) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrackAt(int index) {
        if (playlist != null) {
            // Moves the local cursor first, then fetches the item through the adapter. No adapter
            // or no item means nothing plays.
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter playlistAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (playlistAdapter != null) {
            audioItem = playlistAdapter.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra(
                        "com.mivorio.dev676590.app682354.extra.TRACK_INDEX", index);
                startService(startIntent);
                // The title view is dropped so updateSeekBar refreshes the title for the new
                // track.
                trackTitleView = null;
                // If the service is not yet bound, the play intent is reused to bind, and
                // onServiceConnected updates the bar.
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(startIntent, audioServiceConnection,
                            BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the current one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int toolbarSwatch) {
        // -1 takes the active colour from the toolbar theme's primary text colour, left as it is
        // when the theme attribute is missing. Any other value is used directly.
        if (toolbarSwatch == -1) {
            int theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme_id));
            }
        } else {
            activeColor = toolbarSwatch;
        }
        // The inactive colour starts equal to the active one and becomes the theme's secondary
        // text colour derived from it. Transport controls and time labels get the active tint;
        // shuffle and repeat get the inactive one until their update methods run.
        inactiveColor = activeColor;
        int theme_id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme_id), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator_shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator_repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int fallbackColor) {
        // -1 means no swatch, so the controls keep their background. The fallback colour then
        // drives the tints, and the indicators are repainted so an enabled mode shows the active
        // tint.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(fallbackColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    static {
        // Runs once when the class is loaded, before any instance uses navigationHelper.
        initialized = true;
        navigationHelper = new MivorioActivity.ParentResolver();
    }
}
