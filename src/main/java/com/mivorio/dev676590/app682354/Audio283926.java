/*
 * Runs an audio playlist screen that shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService and tracks downloads through AudioCacheService. Both services are bound in
 * onStart and released in onStop; broadcasts from the playback service and
 * Audio283926_PlaylistManager reach AudioServiceReceiver and PlaylistManagerReceiver, which update
 * the controls and the list. The manager loads, expands and saves the playlist, exchanging it
 * through its static current playlist. After each playback state change CacheUpdateTask brings
 * cache entries in line with the player. Row context menus share tracks, fetch track info into
 * dialogs and set ringtones after write-settings and storage permission are granted.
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

public class Audio283926 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.AdapterClickListener, AudioListAdapter.AdapterContextListener {

    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it only
     * while that dialog is showing, onCreate restores it, showTrackInfo resets it to 0, and
     * onPrepareDialog applies it after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. showTrackInfo fills them, onPrepareDialog
     * copies them into the views and hides any section whose string is null or empty, and the
     * saved bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for dialog 3. The context menu's track info action sets
     * it and onPrepareDialog reads it to pick the fetch path. It is cleared when the result
     * arrives, when an asset cannot be opened, when the progress dialog is cancelled or on
     * destroy. It is saved as a Parcelable, so a pending fetch survives recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * True while dialog 2 is on screen: showTrackInfo sets it, and the dialog's OK button or
     * cancel clears it. When it is restored as true, onCreate loads the playlist with a max age of
     * 0 instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri by isNewBadHtml; on a match onPrepareDialog skips the
     * network fetch and shows the dialog with empty stream info. Because it is volatile, a write
     * from any thread is visible to the others.
     */
    volatile String lastBadHtml;

    /**
     * Tint for active controls and texts. This starting value holds only until applyTheme, called
     * at the end of onCreate and from onToolbarSwatchReady, replaces it.
     */
    private int onColor = -536870913;
    /**
     * Tint for inactive shuffle and repeat indicators. applyTheme sets it equal to onColor, then
     * to the toolbar theme's secondary text color derived from onColor when that theme attribute
     * resolves.
     */
    private int offColor = -536870913;

    /**
     * Handles the playback broadcasts registered in onStart. It ignores every one of them unless
     * the bound service is playing this screen's playlist, so playback started from another screen
     * leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");

                    // Enum valueOf throws if the STATE extra is absent or names no PlaybackState
                    // constant, so the service must always send a valid state name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the coming track's text and the pause button. It ends
                        // any pause blink with the time left visible, and it resets the bar and
                        // clock to zero because the new duration is not known yet.
                        case Preparing:
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // onStop drops seekBar, so it is looked up again before the reset. The
                        // title is blanked unless it already reads no_track, which keeps the
                        // no-track message in place.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        // updateSeekBar reads the duration and position and schedules
                        // progressUpdater again, so the once-a-second position updates resume with
                        // playback. The blink stops with the time visible.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeText != null) {
                                blinkTimer.stop();
                                currentTimeText.setVisibility(View.VISIBLE);
                            }
                            break;
                        // While paused the time text blinks, until a later state change or onStop
                        // stops the timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Brings the cache states in line with the player, and downloads queued tracks.
                    if (cacheUpdateTask != null) {
                        // A running sync is cancelled before a new one starts, so only the task
                        // built from the newest state can refresh the list. The task checks
                        // isCancelled between items and again before touching the adapter.
                        cacheUpdateTask.cancel(true);
                    }
                    cacheUpdateTask = new CacheUpdateTask();
                    // owner must be set before execute, because doInBackground reaches the
                    // playlist, the audio service and the cache service only through it.
                    cacheUpdateTask.owner = Audio283926.this;
                    cacheUpdateTask.execute();
                } else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action)) {
                    // Moves the bar and clock to the reported position, or to 0 when the extra is
                    // absent. The same integer serves as the seek bar progress and as the input to
                    // TimeFormatter.
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");

                    // An empty or null text shows no_track. A non-empty text becomes empty while
                    // the service is stopped and the title is not already no_track, which matches
                    // the Stopped branch above. For example, with the service stopped and the
                    // title still showing a track name, any new text clears the title.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() ==
                                    AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTitleText(nowPlayingText);
                } else if ("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action)) {
                    // A track change needs no handling here.
                } else if ("com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action)) {
                    // Puts the service's error message in the title. If no message is sent, the
                    // title is left unchanged.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of setting a ringtone need no handling here.
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's current
     * playlist but keep this screen's shuffle and repeat modes. NOT_LOADED falls back to expanding
     * from the resource arrays, and an ERROR carrying ERROR_EXPANDING only ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and either holds no playlist or holds the playlist
                // being replaced. It is false when there is no service, or when the service plays
                // a different playlist, which is then left alone. The check runs before playlist
                // is reassigned, because the comparison needs the old one.
                boolean audioServiceIsPlayingPlaylistToBeReplaced = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    audioServiceIsPlayingPlaylistToBeReplaced = false;
                }

                // The modes are read from preferences before the swap, so the incoming playlist's
                // own modes cannot override the user's current choice.
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist pl = Audio283926_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    // Hands the new list to the service and keeps its current track when the
                    // service was on an equivalent list. It then rebinds the adapter and redraws
                    // both indicators.
                    updateServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved here. The EXPANDED branch below does not save,
                    // because the expand intent asks the manager to save after expanding.
                    savePlaylist();
                    // This point is reached only with a non-null audioService, because the flag is
                    // false whenever the service is null.
                    if (audioServiceIsPlayingPlaylistToBeReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    // After a reload while the service is paused on this playlist, the time text
                    // starts blinking again.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist in the manager from the track
                // resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioServiceIsPlayingPlaylistToBeReplaced = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    audioServiceIsPlayingPlaylistToBeReplaced = false;
                }
                Playlist.RepeatMode originalRepeatMode = getRepeatMode();
                Playlist.ShuffleMode originalShuffleMode = getShuffleMode();
                Playlist pl = Audio283926_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = originalRepeatMode;
                    playlist.shuffleMode = originalShuffleMode;
                    updateServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (audioServiceIsPlayingPlaylistToBeReplaced) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh progress is hidden whether or not the manager returned a playlist.
                hideRefreshItem();
            } else if ("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Saving needs no handling here.
            } else if ("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on; it ends the progress started by
                // expandPlaylist. A STATUS name that is not a PlaylistStatus constant makes
                // valueOf throw.
                String statusString = intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here.
        }
    }

    /**
     * Runs off the main thread and brings each playlist item's cache entry in line with the player
     * and the cache settings. It reports whether any entry changed, so onPostExecute redraws the
     * list once instead of once for each entry.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * The result stays false when there is no playlist or no bound cache service, and the task
         * then does nothing.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanges = false;
            Playlist playlist = owner.playlist;
            if (playlist != null && owner.audioCacheService != null) {
                // cacheCleanup is true when caching is enabled. A downloaded entry stays available
                // only then, and only while its file still exists on disk. With caching off, every
                // downloaded entry is marked unavailable.
                boolean cacheCleanup = CachePreferences.isCachingEnabled();
                boolean cacheAhead = CachePreferences.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and that empty item is what isCurrent compares each item against.
                    boolean playlistPlaying = playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? owner.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int len = playlist.size();
                    // The loop stops early once the task is cancelled, for example by a newer
                    // state broadcast or by onStop.
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Cleanup, downloads and stale-state resets apply only to uris the
                            // cache already holds. The current-item update further down runs even
                            // for uris the cache does not hold.
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheEntry = owner.audioCacheService.getItem(uri);
                                if (cacheEntry.downloaded) {
                                    boolean keepInCache = false;
                                    if (cacheCleanup && owner.audioCacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        File cachedFile = new File(owner.audioCacheService.getPath(uri));
                                        if (cachedFile.exists()) {
                                            keepInCache = true;
                                        }
                                    }
                                    if (!keepInCache) {
                                        owner.audioCacheService.setAvailable(uri, false);
                                        anyChanges = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheEntry.state;
                                // With auto-download on, a QUEUED entry whose item is cacheable
                                // and not a live stream starts downloading. The two false flags
                                // are passed to download as they are.
                                if (cacheAhead && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            owner.audioCacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !isCurrent) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service. It becomes STREAMING
                            // or PLAYING while playing, depending on isStreaming, and PAUSED while
                            // paused. In any other state it is left unchanged.
                            if (playlistPlaying && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        anyChanges = true;
                                    } else {
                                        owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        anyChanges = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the cleanup of downloaded entries runs.
                    // No download starts and no playing state changes.
                    int len = playlist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheEntry = owner.audioCacheService.getItem(uri);
                                if (cacheEntry.downloaded) {
                                    boolean keepInCache = false;
                                    if (cacheCleanup && owner.audioCacheService != null &&
                                            uri != null && uri.length() > 0) {
                                        File cachedFile = new File(owner.audioCacheService.getPath(uri));
                                        if (cachedFile.exists()) {
                                            keepInCache = true;
                                        }
                                    }
                                    if (!keepInCache) {
                                        owner.audioCacheService.setAvailable(uri, false);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The flag is boxed because the task's result type is Object; onPostExecute casts it
            // back.
            return new Boolean(anyChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            // A cancelled task never touches the adapter, so only the newest sync redraws the
            // list.
            if (!isCancelled() && anyChanges) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Activity the task reads and updates; whoever creates the task sets it before execute.
         */
        Audio283926 owner;
    }

    /**
     * Key for the first fully visible row. savePosition writes it and setupRecycler reads it, both
     * in the activity's own preferences from getPreferences.
     */
    private static final String LIST_INDEX_PREF_NAME = "listIndex";
    /**
     * These keys live in the shared preferences file com.mivorio.dev676590.app682354.AudioActivity
     * and hold enum constant names. setShuffleMode and setRepeatMode write them, and
     * getShuffleMode and getRepeatMode read them.
     */
    private static final String PLAYLIST_MODE_PREF_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_NAME = "REPEAT_MODE";

    private static final String EVENT_PREFIX = "Audio";

    /**
     * File that the playlist manager loads, expands into and saves for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio283926_playlist.json";

    /**
     * Created with the activity on the main thread, so posted runnables run there. showTrackInfo
     * and onPrepareDialog post through it, which moves work from task callbacks onto the thread
     * that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then shows the progress. It is saved under StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Last text given to setTitleText. The receivers compare it with no_track, and it is saved
     * under StatusText.
     */
    private String statusText;
    private int barColor;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The view fields below are looked up on first use. onStop drops titleText and seekBar, and
     * playTrack drops titleText, so the next updateSeekBar reloads the title from the service.
     */
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * On connect, takes the service from the binder's reference and brings it in line with this
     * screen. If the service already holds the same playlist, that instance is adopted; if it
     * holds none, or an empty one, it receives this playlist.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceConnected = true;

            // Restarts the blink that onStop stopped, if the service is still paused.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service holding a different, non-empty playlist keeps it. This screen's
                // controls then stay inactive, because isPlayingPlaylist returns false.
                if (serviceList != null && serviceList.size() != 0) {
                    boolean isSamePlaylist = playlist.isSameAs(serviceList);

                    // Adopt the service's instance of the same playlist.
                    if (isSamePlaylist) {
                        // Because the activity, the adapter and the service now hold one instance,
                        // a change made through any of them is seen by the others.
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A start deferred until connection plays the first track, and the flag is cleared
                // so it happens only once.
                if (startProgressPending) {
                    playTrack(0);
                    startProgressPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Once connected, the cache service is asked to use this screen's cache file.
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.requestCache("Audio283926_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheConnection = null;
        }
    };
    /**
     * Set when a bind is requested in onStart or playTrack, so no second bind is made before
     * onServiceConnected runs. onStop clears it together with serviceConnected after unbinding.
     */
    private boolean serviceBindRequested = false;
    /**
     * onStart sets this right after bindService, so onStop unbinds even if the connection never
     * arrived.
     */
    private boolean cacheBound;
    private boolean serviceConnected = false;
    private CacheStore cacheConnection;
    /**
     * When true, the first track is played as soon as the service is connected or the list is set
     * up. onCreate sets it to false.
     */
    private boolean startProgressPending;
    private boolean retainingInstance;
    /**
     * -1 marks the value as not yet set until onCreate asks AppLabels for it. The share actions
     * pass it to AppLabels.getLabel for their fallback text.
     */
    int themeColor = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Each tick flips the visibility of the current time, which makes it blink while paused. Every
     * caller that stops the timer sets the text visible again, so the time is never left hidden.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * The menu's refresh entry. It is null until the options menu is built, and stays null when
     * needRefreshAction removed it. showRefreshItem and hideRefreshItem expand and collapse its
     * action view.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh entry in the menu. It is set when the playlist can be expanded and is
     * saved in the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for the track type and file arrays. It chooses between
     * loading and building directly in onCreate, and decides whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistIsExpandable;
    TrackInfoTask trackInfoTask;
    /**
     * Switches for the context menu entries. Nothing in this class changes them, so the share
     * entry is the only one of these offered beside track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Updates the position once a second. It posts itself again on the seek bar only while the
     * service is playing, so the loop ends by itself on pause or stop. A position of -1 shows
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    private static boolean firstRun = true;
    /**
     * Static and shared by every instance; isParentReachable consults it.
     */
    private static ParentResolver parentResolver = new ParentResolver();

    /**
     * Builds the share text. It starts with the title, then artist, album and year in parentheses
     * joined by ", " with empty parts skipped, then the URL when it is shareable. Example: title
     * "Intro", artist "Band", album "Live" gives "Intro (Band, Live)". Without a title it falls
     * back to the URL, or "". A non-empty result is formatted through listening_to; an empty one
     * is returned as "".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean foundArtist = artist != null && artist.length() > 0;
                boolean foundAlbum = album != null && album.length() > 0;
                boolean foundYear = year != null && year.length() > 0;
                if (foundArtist || foundAlbum || foundYear) {
                    result += " (";
                    if (foundArtist) {
                        result += artist;
                        if (foundAlbum) {
                            result += ", " + album;
                        }
                        if (foundYear) {
                            result += ", " + year;
                        }
                    } else if (foundAlbum) {
                        result += album;
                        if (foundYear) {
                            result += ", " + year;
                        }
                    } else if (foundYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.hasShareableUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                } else {
                    result = "";
                }
            }
        } else {
            result = "";
        }

        return result.length() > 0 ? getString(R.string.listening_to, result) : "";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge, in milliseconds,
     * is passed through as it is. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.LOAD", null,
                this, Audio283926_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Has the manager service rebuild the playlist from the track resource arrays. The manager
     * first receives a playlist built with only this screen's id, modes and class name. The intent
     * names the four arrays and the file to save into afterwards. Refresh progress shows until
     * PLAYLIST_EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio283926_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio283926/playlist_682354_676590_283926";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist expanded = expander.build();
        Audio283926_PlaylistManager.setCurrentPlaylist(expanded);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio283926_track_files);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio283926_track_titles);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio283926_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio283926_track_types);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Both clock setters look their view up on first use and do nothing when the layout lacks it.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(value);
        }
    }

    /**
     * Looks the seek bar up again on every call, because onStop drops it. The bar is enabled only
     * while the service plays this playlist. With a prepared track it gets max = duration, the
     * current position and both clock texts, and progressUpdater is scheduled while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // titleText is null after playTrack or onStop, and that is what makes this
                    // call refresh the title from the service.
                    if (titleText == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int prog = audioService.getPosition();
                    if (prog != -1) {
                        seekBar.setProgress(prog);
                        setCurrentTimeText(TimeFormatter.format(prog));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call. Only drags by the user seek, and only
                // while this playlist is playing; otherwise the clock just follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                } else {
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
                        }
                    }
                });

                // audioService is non-null here, because this branch requires it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Plays the row at position. It marks the row current, gives the playlist to the service and
     * sends the play action with the index. Nothing is sent when the adapter has no item there or
     * no service is bound. Without a live connection it also binds with the same intent; otherwise
     * it refreshes the seek bar at once.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            final String TRACK_INDEX_EXTRA = "com.mivorio.dev676590.app682354.extra.TRACK_INDEX";
            playIntent.putExtra(TRACK_INDEX_EXTRA, position);
            startService(playIntent);

            titleText = null;

            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Shows exactly one of the two buttons. Pause shows only while playing, and only if the
     * service is playing this screen's playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the text in statusText even when the title view is absent, so it can still be saved
     * and compared later.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(statusText);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The answer comes from the shared parentResolver for this activity and the given key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        super.setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283926_activity_title);
    }

    /**
     * Builds the event name from the prefix. For example, "Audio" lowercased plus "_event" gives
     * "audio_event".
     */
    private static String getEventName() {
        final String EVENT_SUFFIX = "_event";
        return EVENT_PREFIX.toLowerCase() + EVENT_SUFFIX;
    }

    /**
     * Wires the controls and restores the dialog and menu state saved earlier. It then obtains the
     * playlist: while the manager is busy it waits for the manager's broadcast, an expandable
     * playlist is loaded through the manager, and any other playlist is built here from the
     * resource arrays. Volume keys go to the music stream, and the theme is applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio283926_activity_title);

        // Inflates the controls layout into the stub. setInflatedId(-1) passes View.NO_ID, so the
        // inflated root keeps the id from its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);

            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons absent from the layout are skipped; the others send their clicks to onClick.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used here and later without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppLabels.getLabelId(this);
        }
        // True when the saved state shows that track info was being fetched or shown. The playlist
        // load below then uses a max age of 0.
        boolean gettingTrackInfoWhenDataLost = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfoWhenDataLost = gettingTrackInfo != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A deferred start is never carried over into a new instance.
        startProgressPending = false;
        // While the manager is already loading or expanding, no new request is made. The running
        // request reports to PlaylistManagerReceiver once onStart has registered it.
        if (!Audio283926_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio283926_track_types,
                    R.array.Audio283926_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000), the same value as FULL_DAY in
                // onRestart. 0 is passed instead when track info was showing or pending.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfoWhenDataLost ? 86400000L : 0L));
            } else {
                // A playlist that is not expandable is built here from the four resource arrays
                // with this screen's id and modes, and it is shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio283926/playlist_682354_676590_283926";
                expander = expander.fromResources(this,
                        R.array.Audio283926_track_files,
                        R.array.Audio283926_track_titles,
                        R.array.Audio283926_track_descriptions,
                        R.array.Audio283926_track_types);
                expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                playlist = expander.build();
                setupRecycler();
            }
        } else {
            // On a first start while the manager is busy, expandability and the refresh entry are
            // computed here. A recreated activity keeps the restored values.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio283926_track_types,
                        R.array.Audio283926_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // Progress shows only for a running expand, not for a running load.
            if (Audio283926_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyTheme(-1);
    }

    /**
     * Sets onColor and offColor, then tints the playback controls and texts with onColor and both
     * indicators with offColor. A color of -1 means onColor comes from the toolbar theme's primary
     * text color; any other value is used as it is. If the toolbar theme attribute does not
     * resolve, onColor is kept and offColor equals it.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                onColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,
                        themeId));
            }
        } else {
            onColor = color;
        }
        offColor = onColor;
        int themeId = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    themeId),
                    onColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(onColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(onColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(onColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(onColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(onColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(onColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(offColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(offColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(onColor);
        }
    }

    /**
     * A color of -1 leaves the controls' background unchanged. The icon color goes to applyTheme,
     * and the indicators are redrawn after it, because applyTheme paints both with offColor
     * whatever their mode.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        if (color != -1) {
            barColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(barColor);
            }
        }
        applyTheme(iconColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position and playback state are saved every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * retainingInstance is set here, during a configuration-change recreation, and cleared by the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each key mirrors a read in onCreate. gettingTrackInfo is written only while a fetch is
     * pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise the last stored
        // value is not written.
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback and cache services and registers the three receivers. Each guard matches
     * a reset in onStop, so a start after a stop binds and registers again, while a repeated start
     * does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev676590.app682354.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set right after the bind request rather than only on connect, so onStop
        // unbinds even if no connection came.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // The receiver fields are non-null only while registered; onStop unregisters each one and
        // clears it.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // Brings the seek bar and buttons in line with the service, which may already be bound
        // from an earlier start.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It then
     * cancels the cache sync, unbinds both services and unregisters the receivers. Finally it
     * stops the blink with the time visible, drops the cached views and hides the refresh
     * progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable &&
                !Audio283926_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (serviceConnected || serviceBindRequested) {
            // The bind is released even when only requested, since bindService succeeded whether
            // or not onServiceConnected has run yet.
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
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
        // The blink restarts from onServiceConnected when the service is bound again while paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeText != null) {
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
        titleText = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A running track info fetch is cancelled and the pending item cleared, and the service
     * reference is dropped as the activity goes away.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
    }

    /**
     * Refreshes only expandable playlists. An EXPANDED manager status starts a new expand, and
     * SAVED starts a load that accepts a file up to a day old. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283926_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long FULL_DAY = 86400000;
                loadPlaylist(FULL_DAY);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position starts playback of that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the row menu. Each item id is the track position and each group id the action: 6
     * track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. Groups 1 to 3 appear only
     * when their switch is on, and group 1 also needs telephony. An invalid position yields an
     * empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index. -1 marks items not built by
        // onCreateItemContextMenu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        boolean matched = true;
        int groupId = item.getGroupId();
        // The group id tells which context menu action was chosen.
        switch (groupId) {
            // Groups 1 to 3 first need write-settings access. Without it, the system settings
            // screen is offered, and onActivityResult later continues with the storage check using
            // the same type code.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share sends the describeItem text, or listening_to with the app label when the item
            // gives no text. A null item or an absent playlist shows an error toast instead.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String text = describeItem(shareItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Track info records the item and shows progress dialog 3, whose onPrepareDialog
            // starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.source.isLiveStream();
                        gettingTrackInfo = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable item that is not a live stream. The third
            // download argument matches the AUTOPLAY extra: true for 11, false for 12. Without a
            // bound cache service, the same request goes to the cache service by intent.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable()) {
                        if (!selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable()) {
                        if (!selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service, because this branch has no intent
            // path.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            // For the current track of the playing playlist, the service seeks to 0. For any other
            // row only the cached progress resets. The rows are redrawn if anything changed. For
            // example, while the service plays row 2 of this list, choosing row 5 only zeroes row
            // 5's saved progress.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean anyChange = false;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(trackIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            anyChange = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            anyChange = true;
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                        anyChange = true;
                    }
                    if (anyChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, or by intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                matched = false;
                break;
        }
        // Groups outside the switch go to the superclass. Groups in the switch are consumed even
        // when their switch was off.
        return matched || super.onContextItemSelected(item);
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service holds the
     * same playlist. The receivers and most controls depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service first, taking over from any other playlist.
            // It then starts the track at the playlist's current index, or 0 when there is no
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());
                    final String TRACK_INDEX_EXTRA = "com.mivorio.dev676590.app682354.extra.TRACK_INDEX";
                    playIntent.putExtra(TRACK_INDEX_EXTRA, playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it plays this playlist. Otherwise
                // only the playlist's current index moves and the rows are redrawn, without
                // playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF. Each change is announced by a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, then redraws the indicator,
     * stores the mode name and shows the toast when text is given. Turning shuffle on reshuffles
     * this playlist. The service's playlist is reshuffled only when this screen has no playlist or
     * the two orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service = null;
        if (audioService != null) {
            service = audioService.getPlaylist();
        }
        if (service != null) {
            service.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !service.hasSameOrder(playlist)) {
                    service.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF_NAME, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE tints the icon with onColor. SEQUENTIAL and any other value restore the plain icon
     * tinted offColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp
                    ));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp
                    ));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS the plain one; both are tinted onColor.
     * OFF and any other value show the plain icon in offColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp
                    ));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp
                    ));
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp
                    ));

                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));

                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp
                    ));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service receives the mode through its own setRepeatMode rather than
     * through its playlist. This screen's playlist gets the mode as well, followed by the
     * indicator, the stored name and the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF_NAME, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One Toast object is reused for every message, so quick taps on the mode buttons change its
     * text instead of creating new toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The share action is pinned to the bar when enabled and removed otherwise. The refresh entry
     * stays only when needRefreshAction is set, and progress requested before the menu existed is
     * shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp
                    );
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat changes made from the menu need a playlist and show no toast.
            case R.id.repeat_mode_off:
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // With a prepared track, the text is listening_to around the service's now-playing
            // text, unless that text is empty or no_track, followed by a shareable uri. Otherwise
            // the text is describeItem of the current item, and the app label fills in when both
            // give nothing. For example, now-playing "Song" with no shareable url gives
            // listening_to formatted with "Song".
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasShareableUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            AppLabels.getLabel(this, themeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            // Refresh saves the scroll position first, and setupRecycler restores it once the
            // expanded list arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * startProgressWhenReady is cleared once the progress is shown, so onCreateOptionsMenu does
     * not show it a second time.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            // The menu is not built yet; show progress once it is.
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the pending flag, so a menu built later does not start progress.
     */
    void hideRefreshItem() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is prepared. An unrecognised repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on));

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE. A null manager
     * also counts as a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in the activity's private
     * preferences. The playlist's playback state name and current index go there too.
     * setupRecycler scrolls back to the stored row.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF_NAME, index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as context and both listeners, or swaps
     * the playlist into the existing adapter. It then scrolls to the saved row. A pending start
     * plays track 0 if the service is stopped, or if it is paused on a different playlist. Because
     * && binds tighter than ||, a stopped service plays whichever playlist it holds.
     */
    private void setupRecycler() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this, this, this, playlist,
                        R.layout.audio_list_row_audio283926));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int index = prefs.getInt(LIST_INDEX_PREF_NAME, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (startProgressPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                startProgressPending = false;
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's track. When the service list is
     * the same playlist but differs in content, its current index is carried over. That is the
     * list's own index if that row is still the service's current item, otherwise the item's
     * position in newPlaylist, by item and then by uri. Example: index -1 and current item at 5 in
     * the new list selects 5.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        // Returns before setPlaylist, so a service on an unrelated playlist keeps
                        // playing its own list.
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int position = serviceList.getCurrentIndex();
                    if (position == -1 ||
                            !AudioItem.areSame(serviceList.getItem(position),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The intent carries only the file name. The playlist reaches the manager through
     * setCurrentPlaylist, which runs before the service is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev676590.app682354.Audio283926.PlaylistManager.action.SAVE", null,
                this, Audio283926_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio283926_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The stored preference wins, and it defaults to SEQUENTIAL when unset. valueOf throws rather
     * than returning null, so the playlist, service and SEQUENTIAL fallbacks apply only when no
     * preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                0);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF_NAME,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same rule as getShuffleMode: the stored name defaults to OFF. The fallbacks apply only
     * without a preferences object, and an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                0);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_NAME,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the indeterminate progress shown while
     * the info is fetched. trackInfoView is kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the fetch only if one is running. It also removes the dialog,
                // so the next showDialog(3) builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the saved strings into the view, showing
     * each section's heading, line and text only when its string is non-empty. For dialog 3 it
     * starts the fetch that matches the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            // An empty or null title shows track_has_no_title.
                            if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                                titleText.setText(getString(R.string.track_has_no_title));
                            } else {
                                titleText.setText(trackInfoTitle);
                            }
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is restored in a posted runnable, after the
                                // description has been laid out. Scrolling earlier would be
                                // clamped to the old content height.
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
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: {
                // Without an item, the error runnable is posted instead of starting a fetch.
                final AudioItem item = gettingTrackInfo;
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Audio283926TrackInfoErrorRunnable(this));
                    }
                } else if (item.source.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        Fetcher fetcher = new Fetcher(new Audio283926TrackResultListener(this, item));
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Other items report through a callback. Assets are read through an
                    // AssetFileDescriptor with the playlist folder prefixed: folder "music" and
                    // uri "a.mp3" open "music/a.mp3". All other uris go to StreamTrackInfoTask.
                    TrackInfoCallback listener = new Audio283926TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(new Audio283926NoTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Clears the fetch state, then, on the handler's thread, replaces progress dialog 3 with
     * dialog 2 filled for the item. Stream info, when present, adds the song title under the item
     * title and a block of status, listener and bitrate lines. Artist, album and year are blanked
     * and the scroll reset. Example: "Radio" and song "Hit" give "Radio", two line breaks, "Hit".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // info is compared with ShoutcastInfo.empty() by reference, not by content.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // online 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Stores the sound type code in pendingPermissionRequest and the track index in
     * pendingPermissionType. If storage write permission is needed, it is requested, after a
     * rationale dialog when the system advises one. The request code is the type code 1, 2 or 3,
     * which onRequestPermissionsResult maps back. When permission is already granted, the sound is
     * set at once and the pending pair cleared.
     */
    private void checkStoragePermission(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio283926.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing clears the pending pair, so a
                                        // later result cannot act on it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid index. Live streams are refused, and
     * so is a ringtone without telephony. Otherwise the item, the playlist folder and the type go
     * to SetRingtoneService, whose broadcasts reach SetRingtoneReceiver. Each refusal shows a
     * toast, naming the type where the message takes one.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        String result = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the type and track just as checkStoragePermission does, then offers the system screen
     * that grants this package write-settings access. Only OK opens that screen; every other
     * outcome clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int ringtoneType,
                                                final int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:" +
                                        "com.mivorio.dev676590.app682354"));
                                // The result comes back in onActivityResult with this request code.
                                int settingsReturn = 50;
                                startActivityForResult(settingsIntent, settingsReturn);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                });
    }

    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * One listener serves both buttons and tells them apart by the choice argument; a cancel goes
     * to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Back from the write-settings screen with code 50, the grant is checked again. If it was
     * given and a request is pending, the storage check continues with the same type and track; if
     * not, the pending pair is cleared. Every request code also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the type codes from checkStoragePermission, and a grant sets the sound for
     * the stored track index. The pending pair is cleared afterwards in every case, including
     * denials and codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissionsStr[], int[] results) {
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionsStr, results);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    /**
     * The empty body means nothing runs when the user leaves, and the superclass version is not
     * called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
