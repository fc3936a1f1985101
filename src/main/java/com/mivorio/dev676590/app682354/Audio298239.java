/*
 * Shows one playlist of audio tracks and drives playback through a bound AudioService, while a
 * second bound AudioCacheService tracks downloaded copies of the tracks. onStart binds both
 * services and registers three broadcast receivers, and onStop saves an expandable playlist,
 * unbinds the services and unregisters the receivers, so all service traffic happens between those
 * two callbacks. The playlist is either built straight from resource arrays in onCreate or loaded,
 * expanded and saved by Audio298239_PlaylistManager, which answers through PlaylistManagerReceiver
 * and passes the object through its static current-playlist slot. Player broadcasts update the
 * seek bar, play/pause buttons, title and a blinking time label, and each state change restarts a
 * background CacheSyncTask. Context menu entries lead to track info dialogs, sharing, cache
 * actions and a two-step permission chain for ringtones that is carried by pendingRequestCode and
 * pendingRingtoneType.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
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
 * Acts as click handler in three ways: View.OnClickListener for the control bar buttons wired in
 * onCreate, plus the adapter's item-click and context-menu callbacks, which receive a row's
 * playlist position. Most work is delegated to the bound services, so almost every service call is
 * guarded by a null check on the reference set in the connection callbacks.
 */
public class Audio298239 extends MivorioActivity implements View.OnClickListener, AudioListAdapter
        .AdapterClickListener, AudioListAdapter.AdapterContextListener {
    private static boolean shouldRefresh = true;
    /**
     * Static, so every instance shares one resolver; isParentReachable passes it this activity and
     * "material".
     */
    private static MivorioActivity.ParentResolver themeHelper = new MivorioActivity.ParentResolver();
    /**
     * Resource id of the app label used when share text would otherwise be empty; -1 means not
     * looked up yet, and onCreate fills it once through AppLabels.getLabelId.
     */
    int shareFallbackId = -1;
    /**
     * Last toolbar background colour received in onToolbarSwatchReady; a swatch colour of -1
     * leaves both this field and the background unchanged.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so after a disconnect or onStop the
     * reference outlives serviceBound; callers test the reference, not the flag.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound turns true in the connection callback and cacheBindRequested when bindService is
     * called; onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in flight is released as well.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * Null until the cache connection arrives; context menu cache actions send intents to
     * AudioCacheService while it is null, and CacheSyncTask does nothing without it.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so registration lasts exactly as long as the started
     * state.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one sync runs: each STATE_CHANGED broadcast cancels the old task before starting a
     * new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its children and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view, captured on save while the dialog shows
     * and reapplied by a posted scrollTo; showTrackInfoDialog resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; onPrepareDialog hides the heading, rule and text of any section
     * whose value is null or empty, and every one of them round-trips through the saved instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched while progress dialog 3 is up; it is parcelled on save
     * so a recreated activity can run the request again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when showTrackInfoDialog runs.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because fetch callbacks may run off the main thread; isNewErrorHtml compares uris
     * against it, and a live stream whose uri equals it skips the stream fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides loading in onCreate, saving in onStop and reloading in onRestart, and it
     * is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both the service and the playlist exist starts track 0 and
     * clears it; onCreate always resets it to false.
     */
    private boolean refreshPending;
    /**
     * Set when a configuration instance is retained and cleared again in the next onPause.
     */
    private boolean retainedConfig;
    /**
     * Looked up in onCreate without a null check, so the layout set by setContentView must contain
     * the recycler id; playTrack and the prev and next handlers use it directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshAnimating records an animation requested before the refresh item existed, and
     * onCreateOptionsMenu starts it once the item is found.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable in onCreate
     * and is kept in the saved state.
     */
    private boolean needsRefresh;
    /**
     * True from the moment showTrackInfoDialog opens dialog 2 until OK is pressed or the dialog is
     * cancelled; onPrepareDialog fills dialog 2 only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no pending request. The code is 1, 2 or 3 for ringtone, notification or alarm, and
     * pendingRingtoneType holds the playlist index of the chosen track, which setRingtoneOrSound
     * later takes as its first argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which only changes its text and shows it again instead
     * of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * primaryColor tints the play, pause and skip buttons, the title and time texts and the active
     * shuffle and repeat icons; indicatorColor tints those icons when inactive. Both keep these
     * literals until applyThemeColors runs at the end of onCreate and on each toolbar swatch.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true in onServiceConnected; serviceBindRequested is set before
     * bindService so onStart and playTrack do not bind twice, and onStop unbinds when either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These flags decide both whether the matching context menu entries are added and whether
     * onContextItemSelected acts on them, so an entry disabled after the menu opened does nothing.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Next visibility for the blink runnable; it starts false, so the first tick hides the time.
     */
    private boolean blinkOn = false;
    /**
     * Created with the constructing thread's looper, so runnables posted from fetch callbacks run
     * on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * The list this screen shows. It may be the very object the service holds, adopted in
     * onServiceConnected, or a separate one judged equal by isSameAs, which is why several paths
     * update both.
     */
    private Playlist playlist;
    private CacheStore cacheHelper;
    /**
     * Views cached after their first findViewById; seekBar and titleView are nulled in onStop, and
     * titleView also in playTrack so the next updateSeekBar writes the now-playing title again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Runs on the main thread once bindService succeeds and reconciles the activity's playlist
     * with the service's one before the shuffle and repeat indicators are drawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes its service through serviceRef, and the result is cast to
            // AudioService, so the binder must come from that service.
            ServiceBinder binder = (ServiceBinder)service;
            Audio298239.this.audioService = (AudioService)binder.serviceRef.get();
            Audio298239.this.serviceBound = true;

            Audio298239.this.updateSeekBar();

            // A service already paused when the binding arrives makes the time label blink, just
            // as after a Paused broadcast.
            if (Audio298239.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio298239.this.blinkTimer != null) {
                    Audio298239.this.blinkTimer.start();
                }
            }

            // Needs both sides; when the playlist is still being loaded nothing is synced here and
            // PlaylistManagerReceiver hands it over later.
            if (Audio298239.this.playlist != null && Audio298239.this.audioService != null) {
                // If the audio service is not playing a playlist,
                // load current playlist.
                Playlist activePlaylist = Audio298239.this.audioService.getPlaylist();
                // An idle service adopts our playlist with auto play off and a fresh retry count;
                // a service holding a different non-empty playlist is left alone.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    Audio298239.this.audioService.setPlaylist(Audio298239.this.playlist);
                    Audio298239.this.audioService.retryCount = 0;
                    Audio298239.this.audioService.setAutoPlay(false);
                }
                else if (Audio298239.this.playlist.isSameAs(activePlaylist)) {
                    // Update current playlist from Audio Service
                    Audio298239.this.playlist = activePlaylist;
                    // Make sure auto play is off.
                    Audio298239.this.audioService.retryCount = 0;
                    Audio298239.this.audioService.setAutoPlay(false);

                    // The adapter is switched to the service's object so row states follow the
                    // service's current index.
                    RecyclerView.Adapter adapter = Audio298239.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        ((AudioListAdapter)adapter).setPlaylist(activePlaylist);
                    }
                }

                // Starting track 0 needs the service, so a start requested before the binding
                // existed is carried out here.
                if (Audio298239.this.refreshPending) {
                    Audio298239.this.playTrack(0);
                    Audio298239.this.refreshPending = false;
                }
            }

            // Indicators reflect the stored preferences, which getShuffleMode and getRepeatMode
            // read before any fallback.
            Playlist.ShuffleMode shuffleMode = Audio298239.this.getShuffleMode();
            Audio298239.this.updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = Audio298239.this.getRepeatMode();
            Audio298239.this.updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            Audio298239.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // Same binder cast as for the player, here to AudioCacheService.
            Audio298239.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Audio298239.this.cacheBound = true;
            AudioCacheService cacheService = Audio298239.this.cacheService;
            // Asks the service to load its cache data from the named file as soon as the binding
            // exists.
            cacheService.requestCache("Audio298239_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio298239.this.cacheBound = false;
            // cacheService itself stays set; only the flag and cacheHelper are cleared.
            Audio298239.this.cacheHelper = null;
        }
    };
    /**
     * Each tick flips the time label; with blinkOn false the first tick hides it, the second shows
     * it, and so on until the timer is stopped. It does nothing before the label has been looked
     * up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Refreshes the bar and time label from the service's position and posts itself again 1000 ms
     * later while the service is playing, so the loop ends by itself on pause or stop and also
     * when the seek bar has been dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                // Verify the progress bar exists before updating it.
                if (seekBar != null) {
                    int seek_position = audioService.getPosition();
                    // -1 means the service reports no position; the bar still receives -1 and the
                    // label shows 0:00.
                    if (seek_position != -1) {
                        seekBar.setProgress(seek_position);
                        setCurrentTimeText(TimeFormatter.format(seek_position));
                    }
                    else {
                        seekBar.setProgress(seek_position);
                        setCurrentTimeText("0:00");
                    }
                    // As long as we are playing continue posting the progress
                    // updater.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title, artist, album and year are appended in
     * brackets in that order, skipping missing parts, then the uri if it is shareable: title Song,
     * artist Ann and year 1999 give "Song (Ann, 1999)". Without a title the uri alone is used,
     * with no extras.
     */
    private String buildTitleText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url == null || url.length() <= 0) {
                    title = "";
                }
                else {
                    title = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear){
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // Only a non-empty result is wrapped in the listening_to resource, so a null item or one
        // with neither title nor uri yields an empty string that callers replace with the app
        // label.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    /**
     * Checks the storage permission before setting a track as ringtone,
     * notification or alarm sound, asking for it when needed.
     */
    private void requestStoragePermission(final int requestCode, final int ringtoneType) {
        // Stored before any asynchronous step so the rationale dialog and
        // onRequestPermissionsResult can finish the request; every outcome resets both fields to
        // -1.
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(Audio298239.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio298239.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // With a rationale the system request is sent only after the user presses OK, and
                // it reads pendingRequestCode because the field outlives this call.
                String message = getString(com.mivorio.dev676590.app682354.R.string
                        .file_save_permission_request);

                showConfirmDialog(message,
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(android.content.DialogInterface dialog,
                                                      int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio298239.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel button was clicked. Fall through.
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(android.content.DialogInterface dialog) {
                                // Dismissing the rationale dialog counts as declining and drops
                                // the request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio298239.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Permission is already granted.
            switch (requestCode) {
                // Codes 1, 2 and 3 mean ringtone, notification sound and alarm sound, the same
                // numbers as the context menu groups; ringtoneType here carries the playlist index
                // and is passed as setRingtoneOrSound's first argument.
                case 1:
                    setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventNameForAnalytics() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks Audio298239_PlaylistManager to read the saved JSON playlist file, passing an age limit
     * in milliseconds; onCreate passes 0 while track info is shown or pending and one day
     * otherwise, and the answer comes through PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Load the playlist from internal storage.
        Intent loadIntent = new Intent("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.LOAD",
                null,
                this,
                Audio298239_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
                "Audio298239_playlist.json");
        loadIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Called when a metadata fetch ends, possibly off the main thread, so all UI work is posted to
     * handler. Clearing trackInfoTask and pendingTrackInfoItem first means cancelling the progress
     * dialog later has nothing to cancel and a later save records no pending fetch.
     */
    void showTrackInfoDialog(AudioItem item, ShoutcastInfo scInfo) {
        // No longer need these
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            final ShoutcastInfo info = scInfo;
            final AudioItem dialogItem = item;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 makes the next request build a
                    // fresh progress dialog.
                    removeDialog(3);
                    // Compared by reference with ShoutcastInfo.empty(), which onPrepareDialog
                    // passes for streams it does not fetch; any other value fills the station
                    // block.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String s = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A track titled Radio whose stream reports the song Tune gets Radio,
                            // two line separators, then Tune.
                            trackInfoTitle = dialogItem.title + s + s + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = dialogItem.title;
                        }

                        // Five lines joined by the system line separator: online or offline,
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, each formatted by its string resource.
                        trackInfoShoutcast = (info.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)) + s + getString(R
                                .string.metadata_current_listeners, info.currentListeners, info
                                .uniqueListeners) + s + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + s + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + s + getString(R.string.metadata_bitrate, info
                                .bitrate);
                    }
                    else {
                        trackInfoTitle = dialogItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always empty on this path, so those sections are
                    // hidden when dialog 2 is prepared.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = dialogItem.description;
                    // A new dialog starts scrolled to the top; only a restored one uses a saved
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(dialogItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's playlist, repaints the indicator,
     * stores the mode, and shows toastMessage when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Update the current playlist's settings
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also update the audio service's playlist
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When both lists are the same object, the first shuffle already reordered it,
                // hasSameOrder holds and it is not shuffled twice; a separate copy gets its own
                // shuffle.
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Store the playlist mode for future use
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = mode.name();

                editor.putString("PLAYLIST_MODE", name);
                editor.commit();
            }
        }

        // Menu paths pass null and show no toast; the toolbar button passes a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint to primaryColor and keeps whatever image is set; SEQUENTIAL
     * and any other value reset the shuffle icon and tint it with indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    Drawable d = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    Drawable d2 = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(d2);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first, then our playlist, so both follow the new mode even when they
     * are separate objects; the mode is then drawn and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Update the current audio service's playlist's settings
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update the current playlist's settings
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Store the repeat mode for future use
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                String name = mode.name();

                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any other value show the plain repeat icon in indicatorColor; ONE_TRACK switches to
     * the repeat-one icon and ALL_TRACKS to the plain icon, both tinted primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(com.mivorio.dev676590.app682354.R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    d = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(d);
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One listener serves both buttons and learns which one from its which argument; dismissal by
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface
            .OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause; both buttons are looked up lazily because the control
     * bar may not be inflated yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If we are not playing the current playlist hide pause button
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            // Check to see if toolbar is initialized yet
            playButton = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            // Check to see if toolbar is initialized yet
            pauseButton = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * service maps that url to; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    /**
     * With lastBadHtml null every non-null url counts as new; a null url never does.
     */
    private boolean isNewErrorHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Null or empty text shows nothing.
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
     * First step on devices where writing system settings needs consent: it stores the request,
     * asks for confirmation, then opens the system write-settings screen for this package with
     * request code 50, which onActivityResult checks before going on to requestStoragePermission.
     */
    private void requestWriteSettings(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message,
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                // Start system activity and continue in onActivityResult
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
                                startActivityForResult(intent, 50);
                                break;
                            // Cancel button was clicked. Fall through.
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(android.content.DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while trying to keep its current
     * track selected. The service is left untouched when it plays a playlist that is neither our
     * current object nor isSameAs the new one. With a null service or null newPlaylist this does
     * nothing.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.logState();
                // isEqualTo is checked against our current playlist object. isSameAs is checked
                // against the incoming one. Index carry-over only happens on the second path.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Try to keep the service's current track selected
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(activePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or an index outside the new list leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state so rows draw as playing or paused; this
                // happens on the isEqualTo path too.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist at all; the retry count restarts for
            // the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * A newColor of -1 means no swatch colour: primaryColor then comes from the primary text
     * colour of the theme named by the toolbar_theme attribute, or stays as it was when that
     * attribute resolves to 0. indicatorColor is derived from that theme's secondary text colour
     * and primaryColor, and equals primaryColor when the theme id is 0.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            primaryColor = newColor;
        }
        indicatorColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // Each view is optional because the control bar may not be inflated; missing ones are
        // skipped.
        ImageView button = (ImageView)findViewById(com.mivorio.dev676590.app682354.R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev676590.app682354.R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(com.mivorio.dev676590.app682354.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(com.mivorio.dev676590.app682354.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        button = (ImageView)findViewById(com.mivorio.dev676590.app682354.R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev676590.app682354.R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev676590.app682354.R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(com.mivorio.dev676590.app682354.R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(com.mivorio.dev676590.app682354.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Guards run in order: storage mounted, playlist present, index valid with an item, not a live
     * stream, and for ringtones a phone radio; only then is SetRingtoneService started. Each
     * failure ends in a long toast, and the type label comes from getTypeLabel, which accepts only
     * the three RingtoneManager types.
     */
    private void setRingtoneOrSound(int itemIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Avoid setting the ringtone to a live stream
                    if (item.source.isLiveStream()) {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Don't allow setting a ringtone on devices without phone service.
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        // The item, the playlist folder and the ringtone type are passed as
                        // extras; the service's RINGTONE_SET and ERROR broadcasts go to
                        // SetRingtoneReceiver while the activity is started.
                        Intent serviceIntent = new Intent(this,
                                SetRingtoneService.class);
                        serviceIntent.putExtra(
                                "com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra(
                                "com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra(
                                "com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast toast = Toast
                            .makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            Toast
                    .makeText(
                            this,
                            getString(
                                    R.string.unable_to_set_no_external_storage,
                                    getTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up lazily because the control bar may not exist on the first call.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            // Check to see if toolbar is initialized yet
            totalTimeView = (TextView)findViewById(com.mivorio.dev676590.app682354.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects position in our playlist even if nothing can be played yet, then needs both an
     * adapter item at that position and a service; the service gets the playlist with auto play
     * off and a play intent carrying TRACK_INDEX.
     */
    private void playTrack(int position) {
        // Set the current index
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = ((AudioListAdapter)adapter).getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clear the old title
            titleView = null;
            // Without a binding the same play intent is used to bind, and updateSeekBar then runs
            // from onServiceConnected instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText, for the elapsed time label that the blink timer
     * toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            // Check to see if toolbar is initialized yet
            currentTimeView = (TextView)findViewById(com.mivorio.dev676590.app682354.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF's name as default; valueOf throws IllegalArgumentException for a
     * stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String message = null;

        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                message = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                message = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                message = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return message;
    }

    /**
     * Same lookup as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity",
                Context.MODE_PRIVATE);

        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL .name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Uses isSameAs rather than identity, so a loaded copy of the service's playlist still counts
     * as being played.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier releases have no such runtime check
     * here, so true is returned.
     */
    private boolean canWriteSettings() {
        // Need to write system settings for ringtone
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Also used to leave the ringtone entry out of the context menu.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context
                .TELEPHONY_SERVICE);

        // Wifi only devices have no phone type. Assume phone service
        // when the manager is not available.
        boolean hasPhoneService = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return hasPhoneService;
    }

    /**
     * Without a refresh item only refreshAnimating is set and onCreateOptionsMenu calls back here
     * once the item exists; with one, its action view is expanded and the flag cleared, so saved
     * state then records no pending animation.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Works without an item and always clears the flag, so a later menu creation does not restart
     * the animation.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up on every call, which also makes it the first setup after onStart. The
     * bar is enabled only while the service plays this playlist; max, position and labels are set
     * only once the player is prepared, otherwise progress goes to 0. A -1 position or duration
     * shows 0:00, and a playing service starts progressUpdater.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(com.mivorio.dev676590.app682354.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                // A playlist is in progress
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Normalize seek bar
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set total time
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTotalTimeText(TimeFormatter.format(dur));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Start the progress updater
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call; a user drag seeks only while
                // the service plays this playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Set the UI regardless of player state
                            setCurrentTimeText(TimeFormatter.format(progress));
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
            else {
                // Not playing a playlist
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist before startService,
     * because the intent carries only the action and the file name.
     */
    private void savePlaylist() {
        // Save the playlist to internal storage.
        Intent saveIntent = new Intent("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.SAVE",
                null,
                this,
                Audio298239_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
                "Audio298239_playlist.json");
        Audio298239_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Row taps start playback at once; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventNameForAnalytics();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Encodes the action as the group id and the track index as the item id: 6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes both, so the
     * numbers must match there. A valid index with a null item still gets the other entries under
     * a generic header.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Pass the selected item position as item id so we know which
        // item was selected when handling onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                        position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1,
                        position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2,
                        position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3,
                        position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4,
                        position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio298239_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = themeHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing is now allowed and a request is
     * still pending, the storage step runs with the stored code and index; if not, the pending
     * request is dropped. Every code, 50 included, also reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Activity returned from ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                // If the user granted permission to write settings try again
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches on view id; play, pause and stop need a service reference, and play hands over
     * this playlist and starts at its current index, or 0 without a playlist.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this,
                            audioService.getClass());

                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", index);
                    // PLAYER_TYPE is sent as 0 here and in onStart, whatever the playerType field
                    // holds.
                    serviceIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventNameForAnalytics();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist; otherwise
                // they move our playlist's cursor and redraw the rows, so the next play starts
                // from the newly selected track.
                if (isPlayingPlaylist()) {
                    // Prev
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Set previous track in current playlist,
                    // but do not play.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    // Next
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null) {
                    // Set next track in current playlist, but do not play.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Two-state toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * An item id of -1 is not a track index and goes to the superclass. Otherwise the group picks
     * the action, and every listed group reports handled even when its guards skip the action;
     * unknown groups return the superclass result directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int groupId = item.getGroupId();
        int itemId = item.getItemId();
        if (itemId != -1) {
            // The item id is the index of the corresponding playlist item.
            switch (groupId) {
                // Ringtone, notification and alarm share one path: with write access go straight
                // to the storage permission step, otherwise ask for write access first. The code
                // and the item index travel together through both steps.
                case 1:
                    // Set to Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        }
                        else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2:
                    // Set to Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        }
                        else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3:
                    // Set to Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        }
                        else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                // buildTitleText returns an empty string for items with neither
                                // title nor uri; the share text then names the app through its
                                // label.
                                String title = buildTitleText(shareItem);

                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, shareFallbackId));
                                }

                                // Build share intent
                                intent = new Intent(
                                        android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(
                                        android.content.Intent.EXTRA_TEXT,
                                        title);
                            }
                            else {
                                Toast toast = Toast
                                        .makeText(
                                                this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast toast = Toast.makeText(this, R
                                    .string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(itemId);
                        if (item1 != null) {
                            item1.source.isLiveStream();
                            pendingTrackInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads with auto play and group 12 without; both require a cacheable
                // item that is not a live stream. A bound service is called directly, otherwise a
                // DOWNLOAD intent starts the cache service with the uri and the AUTOPLAY flag.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            // Start download with auto play
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true);
                            }
                            else {
                                // Send intent to start the service
                                Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", item2
                                        .uri);
                                intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventNameForAnalytics();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null && item2.isCacheable() && !item2.source.isLiveStream()) {
                            // Start download, no auto play this time
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, false);
                                // Leaves the switch once the bound service has the request, so the
                                // intent below is only for the unbound case.
                                break;
                            }
                            // Send intent to start the service
                            Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", item2
                                    .uri);
                            intent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both start the track at once, like a row tap.
                    playTrack(itemId);
                    getEventNameForAnalytics();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemId);
                    getEventNameForAnalytics();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing; retry count and auto play are reset first.
                    if (audioService != null && playlist != null && playlist
                            .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist
                            .isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(),
                                null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 18:
                    // For the current track of the playing playlist the player seeks to 0 and the
                    // cached progress is reset; for any other row only the cached progress is
                    // reset, which needs a bound cache service. Rows are redrawn only when one of
                    // these happened.
                    if (audioService != null && playlist != null) {
                        boolean handledAttached = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            handledAttached = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                handledAttached = true;
                            }
                        }
                        if (handledAttached) {
                            // Update the list row images.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if (item2 != null) {
                            // Delete it from the cache.
                            if (cacheService != null) {
                                // Deletes the cached copy directly when bound; the break then
                                // skips the DELETE intent used in the unbound case.
                                cacheService.deleteCachedFile(item2.uri);
                                break;
                            }
                            // Send intent to start the service
                            Intent intent = new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", item2
                                    .uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the control bar, wires its buttons and the list, restores saved fields, then picks
     * the playlist source. Views must exist before restored status text is written and before
     * applyThemeColors tints them at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio298239_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Failed to inflate, hide
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            // Check to see if toolbar is initialized yet
            playButton = (ImageButton) findViewById(com.mivorio.dev676590.app682354.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            // Check to see if toolbar is initialized yet
            pauseButton = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(com.mivorio.dev676590.app682354.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(com.mivorio.dev676590.app682354.R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter the list's own size, so
        // it can skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Text used when sharing without a track title
        if (shareFallbackId == -1) {
            shareFallbackId = AppLabels.getLabelId(this);
        }

        boolean trackInfoPending = false;
        // Keys must stay identical to those written in onSaveInstanceState, including
        // LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Get the information needed to finish
            Parcelable parcelable = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled item means a fetch was running; otherwise an open info dialog still
            // counts as pending, which sets the load's age limit to 0 below.
            if (parcelable != null) {
                pendingTrackInfoItem = (AudioItem)parcelable;
                trackInfoPending = true;
            }
            else {
                trackInfoPending = showingTrackInfo;
            }

            // Restore the track info data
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

            refreshAnimating = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // With the manager idle, an expandable playlist is loaded from its saved file, and
        // PLAYLIST_NOT_LOADED later triggers an expansion; a plain one is built here from the
        // resource arrays and shown at once. While the manager is busy, its broadcast delivers the
        // playlist instead.
        if (!Audio298239_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio298239_track_types,
                    R.array.Audio298239_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // Accept a saved playlist up to a day old, unless track info
                // is being shown or restored.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create a playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio298239/playlist_682354_676590_298239";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio298239_track_files,
                        R.array.Audio298239_track_titles,
                        R.array.Audio298239_track_descriptions,
                        R.array.Audio298239_track_types);
                resourceExpander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                // Modes come from preferences so a rebuilt playlist keeps the user's last choice.
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                setupAdapter();
            }
        }
        else {
            // Without saved state the expandable flag is worked out again; with it, the restored
            // values stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio298239_track_types,
                        R.array.Audio298239_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio298239_PlaylistManager.isExpanding(this)) {
                // Resumes the refresh animation for an expansion that started before the activity
                // was recreated.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ad to the content layout
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, layout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 3 is the indeterminate progress shown while track info loads, 2 the info
     * dialog itself; both are only built here and filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    android.content.DialogInterface arg0) {
                                // Cancelling the progress dialog stops the fetch and forgets the
                                // item, so the info dialog never opens; when the task already
                                // finished there is nothing left to cancel.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * With shareMenuVisible the share action is forced into the toolbar with its icon, otherwise
     * removed. The refresh item stays only when needsRefresh holds, and a refresh requested before
     * the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Get the menu item for the refresh animation
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running metadata fetch and forgets its item so late callbacks find nothing
     * pending; the service reference is dropped here rather than on disconnect.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the list position and playback state, then expands the playlist
                // from resources again.
                savePlaybackState();
                expandPlaylist();
                getEventNameForAnalytics();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                handled = true;
                String message = "";
                // While the player is active share the current title and url,
                // otherwise the current playlist item.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title
                            .equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTitleText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, shareFallbackId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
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
                // Always reports that there is no current track.
                Toast toast = Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedConfig = false;
    }

    /**
     * Dialog 3 starts the fetch for the pending item: stream metadata for a live stream whose uri
     * differs from lastBadHtml, an empty ShoutcastInfo for other live streams, embedded metadata
     * from an asset file descriptor for assets, and a stream task for other uris. Results return
     * through the listener objects created here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        if (isNewErrorHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Fetcher streamTask = new Fetcher(new MetadataListener(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {
                                    item.uri
                            });
                        }
                        else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new Audio298239TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask fileTask = new AssetMetadataTask(listener);
                            trackInfoTask = fileTask;
                            try {
                                String url = item.uri;

                                // Assets may be kept in the playlist's folder
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                AssetFileDescriptor afd = getAssets()
                                        .openFd(url);
                                fileTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened the fetch is dropped and
                                // ShowTrackInfoRunnable is posted for the item instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] {
                                    item.uri
                            });
                        }
                    }
                }
                else if (handler != null) {
                    // With no pending item an error runnable is posted instead of a fetch.
                    handler.post(new Audio298239TrackInfoErrorRunnable(this));
                }
                break;
            case 2:
                // Dialog 2 is filled only while showingTrackInfo; each of the five sections shows
                // heading, rule and text when its value is non-empty and hides all three
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the track_has_no_title text rather than hiding the
                        // line.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the saved scroll position
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the stored shuffle and repeat
     * modes; missing items are skipped.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes match requestStoragePermission: a grant performs the stored action with
     * pendingRingtoneType as the track index, while a denial or an empty result array does
     * nothing. The pending pair is cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handle result of permission request
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are reconsidered after a stop: EXPANDED starts a new expansion,
     * SAVED reloads the file with the one-day limit, any other status keeps the current list. The
     * ad is refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            // Check to see if the playlist is saved or expanded
            PlaylistStatus status = Audio298239_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read only while dialog 2 is showing; otherwise it is not written and a
     * restore starts at 0 through getInt's default.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A fetch in progress is saved as its item so onCreate can reopen the request.
        AudioItem item = pendingTrackInfoItem;
        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString(
                "TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString(
                "TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString(
                "TrackInfoYear", trackInfoYear);
        savedInstanceState.putString(
                "TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString(
                "TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean(
                "PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player and cache services with BIND_AUTO_CREATE unless already bound or asked for,
     * registers the three receivers if absent, then refreshes the seek bar from whatever service
     * reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            // Bind to an existing service if already started,
            // otherwise start and bind
            serviceBindRequested = true;
            // The START action binds to a running service or creates one.
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev676590.app682354.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);

            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Listen for broadcasts from the audio service
            IntentFilter audioFilter = new IntentFilter(
                    "com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
            filter
                    .addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager answers for load, expansion, save and errors; PlaylistManagerReceiver acts
            // on all but PLAYLIST_SAVED.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is already writing it,
     * cancels the cache sync, unbinds both services, unregisters the receivers, drops cached views
     * and stops blinking with the time left visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the manager is already saving or expanding it
        if (playlistExpandable && !Audio298239_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, since bindService was already called with
        // this connection.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
        stopRefreshAnimation();
    }

    /**
     * A swatch colour of -1 keeps the current background; titleTextColor, which may also be -1,
     * goes to applyThemeColors, and the indicators are redrawn afterwards because their active
     * tint uses the new primaryColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        // Used for toolbar icons, title and indicator lights
        applyThemeColors(titleTextColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, in this activity's
     * private preferences, plus the playlist's playback state name and current index when a
     * playlist exists; setupAdapter reads listIndex back.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Also save the playlist's last state
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText changes even when the title view is missing, so saved state and the Stopped check
     * always see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Puts a playlist built only from the id, create mode, current modes and class name into the
     * manager's static slot, then sends EXPAND with the four resource array ids and the save file
     * name. SAVE_AFTER_EXPANDING asks the manager to write the result too, and the animation runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio298239_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio298239/playlist_682354_676590_298239";
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio298239_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio298239_track_files);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio298239_track_titles);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio298239_track_descriptions);
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio298239_track_types);

        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME",
                "Audio298239_playlist.json");
        intent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist; then restores the saved
     * list position, and a pending refresh starts track 0 if the service is stopped or paused on
     * another playlist.
     */
    private void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this,
                        playlist, R.layout.audio_list_row_audio298239));
            }
            else {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((AudioListAdapter)adapter).setPlaylist(playlist);
                }
            }
            // Restore last list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
                // !playingThisPlaylist). An idle service always starts track 0. A paused service
                // starts it only when its paused playlist is a different one.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Every broadcast is ignored while the service is not playing this playlist, so another
     * playlist's progress never reaches these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action)) {

                    // The STATE extra must name an AudioService.PlaybackState constant; valueOf
                    // throws for any other value.
                    String state = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE",
                            0);
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    switch (playbackState) {
                        // Preparing shows the pause button early and resets time and progress to
                        // zero with blinking stopped, so the previous position does not linger.
                        case Preparing:
                            if (audioService != null) {
                                String nowPlaying = audioService.getNowPlayingText();
                                setTrackTitle(nowPlaying);
                            }

                            // Change the play buttons to pause buttons.
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Set zero progress and time.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the bar, shows play and blanks the title unless it
                        // already shows no_track, so stale now-playing text disappears.
                        case Stopped:
                            // Check to see if seekBar is initialized yet
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(com.mivorio.dev676590.app682354.R.id
                                        .seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0); // Normalize seek bar
                            }
                            setCurrentTimeText("0:00");

                            // Change the pause buttons to play buttons.
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing rebuilds the seek bar, which sets its max and restarts the
                            // one-second progress updater.
                            updateSeekBar();

                            // Change the play buttons to pause buttons.
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;
                        // Paused leaves the time frozen and starts blinking it.
                        case Paused:
                            // Change the pause buttons to play buttons.
                            updatePlayPauseButtons(false);

                            // Start the blink timer
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Update the contents of any visible items.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Brings the cache states in line with the player, and downloads queued tracks.
                    if (cacheSyncTask != null) {
                        cacheSyncTask.cancel(true);
                    }
                    cacheSyncTask = new CacheSyncTask();
                    cacheSyncTask.activity = Audio298239.this;
                    cacheSyncTask.execute();
                }
                else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent
                                .getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                    String title = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track; while the service is stopped any other text
                    // blanks the title unless it already shows no_track, matching the Stopped
                    // case.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                }
                else if (!"com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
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

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: LOADED and EXPANDED take the playlist from the manager's
     * static slot and install it, NOT_LOADED starts an expansion, and ERROR stops the refresh
     * animation for a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service if it plays this one or none
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                // Stored modes override whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist incoming = Audio298239_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is handed straight back to the manager for saving.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();

                    // A service paused on this playlist makes the time label blink, as after a
                    // Paused broadcast.
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved yet, expand the playlist from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the new playlist to the service if it plays this one or none
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist incoming = Audio298239_PlaylistManager.getCurrentPlaylist();
                if (incoming != null) {
                    playlist = incoming;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stops the animation even when the manager had no playlist to hand over.
                stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev676590.app682354.Audio298239.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
                    // has any effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * cached files and the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the receiver before execute; doInBackground reads the activity's fields from its
         * worker thread.
         */
        Audio298239 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                // Both preference flags are read once per run.
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist playing, AudioItem.empty() is compared against instead
                    // of the service's item; every check that uses isCurrent also requires
                    // playingThisPlaylist, which is false then.
                    AudioItem currentItem = playingThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = list.size();
                    changed = false;
                    // isCancelled is checked on every pass, so a newer sync or onStop ends the
                    // loop early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = list.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A copy marked downloaded is flagged unavailable when caching is
                                // disabled or its file is gone.
                                if (cacheItem.downloaded && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued tracks download only with auto download on, and never for
                                // live streams or items that are not cacheable.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.source.isLiveStream()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is then taken from the player: STREAMING
                            // or PLAYING while playing, PAUSED while paused, unchanged otherwise;
                            // this runs even for urls the cache did not contain.
                            if (playingThisPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the availability check runs.
                    int size = list.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem track = list.getItem(index);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).downloaded
                                    && !(storageAvailable && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setAvailable(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            // Boxed so the untyped AsyncTask can return it; onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only when something changed and the task was not cancelled in the
            // meantime.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
