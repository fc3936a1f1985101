/*
 * Lists one playlist in a RecyclerView and drives playback through a bound AudioService, with
 * play, pause, skip, seek, shuffle and repeat controls. The playlist comes either from resource
 * arrays or, when expandable, from Audio283937_PlaylistManager, whose broadcasts replace the
 * playlist field. onStart binds AudioService and AudioCacheService and registers receivers, and
 * onStop saves, unbinds and unregisters, so the service fields are usable only in between. Player
 * broadcasts update the controls and start a CacheStatusTask that aligns cache states with
 * playback. Context menu entries set sounds after permission checks, share, manage downloads and
 * open a track info dialog that is kept across recreation.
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
 * Implements the adapter's click and context callbacks, so row taps come back to onItemClick and
 * long presses to onCreateItemContextMenu on this activity.
 */
public class Audio283937
        extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.AdapterClickListener,
        AudioListAdapter.AdapterContextListener {
    /**
     * Shows one row per playlist entry. Its AudioListAdapter is created by refreshPlaylistView and
     * afterwards only has its playlist swapped, so adapter positions are playlist indices.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It is replaced wholesale when the manager reports a load or an
     * expansion. In onServiceConnected it becomes the service's own object when the two are the
     * same playlist, so later changes to it reach both.
     */
    private Playlist playlist;
    private CacheStore pendingCacheLoader;
    /**
     * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
     * alarm) and which row a permission request is for. The pair survives the rationale dialog,
     * the system prompt or the settings screen. -1 means nothing is pending, and every outcome
     * resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle. It is kept so onSaveInstanceState can store it and so the
     * player receiver can compare it with the no_track string when playback stops.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    private Toast toast = null;

    /**
     * Text and accent colours for the bottom bar. Both start as translucent white until
     * applyToolbarTheme replaces them. The accent is used for the off states of the shuffle and
     * repeat indicators.
     */
    private int themeTextColor = 0xDFFFFFFF;
    private int themeAccentColor = 0xDFFFFFFF;
    private AudioService playerService;
    /**
     * serviceBound is true from onServiceConnected until disconnection; serviceBinding is true
     * from the bindService call onwards. onStart checks both to avoid a second bind, and onStop
     * unbinds when either is set, even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver playerReceiver;
    /**
     * These flags gate both the context menu entries and their handlers. Here setting a sound is
     * off and sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, the next refreshPlaylistView or onServiceConnected starts track 0 and clears the
     * flag. onCreate resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * The refresh menu item, whose action view serves as the progress indicator. It is null before
     * the menu is built or when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshAction call made before refreshItem existed, so onCreateOptionsMenu can
     * expand the action view once the menu is built. The flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Item whose track info is being fetched. It is set from the context menu, consumed when
     * dialog 3 is prepared, and cleared when the fetch ends or is cancelled. It is saved as a
     * parcelable, so a recreated activity knows that a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, as it may be written off the main thread. isNewHtml treats a URI equal to this
     * value as not worth fetching again. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog (id 2) is up; its OK button and its cancel both clear it.
     * It is saved, and when it is set at creation the playlist is loaded with a max age of 0.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfoAsync fills these fields, onPrepareDialog
     * reads them, and onSaveInstanceState stores them so the dialog can be rebuilt after
     * recreation. trackInfoScrollY is the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private int lastRotation = -1;
    /**
     * -1 until onCreate fills it from AppLabels.getLabelId. It is passed to AppLabels.getLabel for
     * the fallback share text.
     */
    int themeResId = -1;
    /**
     * Whether the playlist goes through Audio283937_PlaylistManager rather than being built from
     * resources. It decides the path taken in onCreate, the save in onStop and the reload in
     * onRestart, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * At most one cache pass runs at a time. Each STATE_CHANGED broadcast cancels the previous
     * task before starting a new one, and onStop cancels it.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * cacheBound, cacheBinding and cacheService follow the same bind pattern as the player service
     * fields, for AudioCacheService.
     */
    private boolean cacheBound;
    private boolean cacheBinding = false;
    private AudioCacheService cacheService;
    private int toolbarColor;
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it about the material parent.
     */
    private static MivorioActivity.ParentResolver parentChecker = new MivorioActivity.ParentResolver();
    /**
     * Builds the share text for an item. Example: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)", then " " and the URL when hasShareableUrl is true. A non-empty result is
     * wrapped in the listening_to string; otherwise an empty string is returned.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URI, yields an empty string;
        // callers then fall back to the app label.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Metadata goes in parentheses in artist, album, year order, skipping empty parts.
                // Example: title "Song", no artist, album "Best" and year "1999" give "Song (Best,
                // 1999)". With none of the three, the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // Only a URL that hasShareableUrl allows is appended, after a single space.
                if (item.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the URI alone is used, and hasShareableUrl is not consulted.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // listening_to takes the built text as its format argument.
        if (nowPlayingText.length() > 0) {
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        }
        return nowPlayingText;
    }

    /**
     * Sets a sound once WRITE_SETTINGS is settled. The request is recorded first, since the
     * permission callbacks have only the request code to go on. With storage permission already
     * granted it calls setItemAsSound at once. Otherwise it asks for the permission, showing a
     * rationale dialog first when the platform says one is due, and onRequestPermissionsResult
     * finishes the job.
     */
    private void requestStorageAndSetSound(int requestType, int index) {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case Dialog.BUTTON_POSITIVE:
                                // The request code is the pending type, 1 to 3, which
                                // onRequestPermissionsResult maps back to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Audio283937.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            // Cancel, like dismissing the dialog, drops the pending request so
                            // that a later callback cannot act on it.
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // No rationale is needed, so the permission is asked for directly, again with the
                // type as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
            switch (requestType) {
                case 1:
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after the direct path, so a stray callback finds nothing pending.
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist. The argument travels as MAX_AGE_MILLISECS:
     * onCreate passes 0 while track info is pending and one day otherwise, and onRestart passes
     * one day. The answer arrives as PLAYLIST_LOADED, handled in PlaylistManagerReceiver, or as
     * PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long delayMillis) {
        Intent serviceIntent =
                new Intent("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.LOAD",
                        null, this, Audio283937_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283937_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillis);
        startService(serviceIntent);
    }

    /**
     * Completes a track info fetch. The task and the pending item are cleared first, so a rebuilt
     * waiting dialog does not start another fetch. The rest is posted to the main thread, where
     * waiting dialog 3 is removed, the dialog fields are filled and dialog 2 is shown.
     */
    void showTrackInfoAsync(final AudioItem item, final ShoutcastInfo result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String newl = System.getProperty("line.separator");
                    String description = "";
                    // Only real Shoutcast data adds the song title and the listener figures. The
                    // empty marker and null both leave just the item title and an empty Shoutcast
                    // section.
                    if (result != null && result != ShoutcastInfo.empty()) {
                        // Example: item title "Radio" and song title "Tune" give "Radio", two line
                        // separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                    item.title +
                                            newl +
                                            newl +
                                            result.getSongTitle();
                        } else {
                            trackInfoTitle =
                                    item.title;
                        }
                        // A non-zero online value counts as online. Each figure is formatted into
                        // its own string resource, one per line.
                        description =
                                (result.online != 0 ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline)) +
                                        newl;
                        description +=
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) +
                                        newl +
                                        getString(R.string.metadata_peak_listeners,
                                                result.peakListeners) +
                                        newl +
                                        getString(R.string.metadata_max_listeners,
                                                result.maxListeners) +
                                        newl +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = description;
                    } else {
                        trackInfoTitle =
                                item.title;
                        trackInfoShoutcast =
                                description;
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. Shuffle on uses the full text colour; sequential and any other
     * mode use the accent colour with the shuffle icon. When the view is missing, nothing happens.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and to the service's playlist, then repaints
     * the indicator. It stores the mode under PLAYLIST_MODE, where getSavedShuffleMode reads it,
     * and shows message when it is non-empty. Options menu calls pass null, so only the indicator
     * button produces a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode playMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                // If hasSameOrder reports that the service playlist is already in the activity
                // playlist's order, as when both are one object after onServiceConnected, it is
                // not shuffled a second time. Otherwise it gets its own shuffle.
                boolean reshuffle = true;
                if (playlist != null) {
                    if (servicePlaylist.hasSameOrder(playlist)) {
                        reshuffle = false;
                    }
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", playMode.name());
                // commit writes synchronously, so the mode is stored before the indicator or the
                // menu next reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state. OFF uses the accent colour. ONE_TRACK swaps in the repeat-one icon
     * and ALL_TRACKS the plain repeat icon, both in the full text colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode playMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (playMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the activity playlist, repaints the indicator,
     * stores the mode under REPEAT_MODE and shows message when it is non-empty. The service is set
     * even when no playlist exists.
     */
    private void setRepeatMode(Playlist.RepeatMode playMode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(playMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playMode;
        }
        updateRepeatIndicator(playMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", playMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or a touch outside reaches only the cancel listener, so callers clear
     * their pending state in both.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();

    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service is playing this activity's playlist, so playback of another playlist leaves play
     * visible here. The button views are looked up lazily and kept.
     */
    private void updateControlButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlayingPlaylist();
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

    /**
     * True for a non-null string that differs from lastBadHtml. While lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and the file at the cache
     * service's path for it exists on disk. It is static so that CacheStatusTask can call it with
     * its activity reference.
     */
    private static boolean isCachedFile(Audio283937 activity, String uri) {
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getPath(uri)).exists();
    }

    /**
     * From API 23, changing system sounds needs WRITE_SETTINGS, which is granted on a system
     * settings screen rather than by a runtime prompt. The dialog explains this, and OK opens that
     * screen for this package with request code 50. onActivityResult then resumes through
     * requestStorageAndSetSound, using the pending pair stored here.
     */
    private void requestWriteSettingsAndSet(int requestType, int index) {
        pendingPermissionType = requestType;
        pendingTrackIndex = index;
        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev676590.app682354"));
                        startActivityForResult(intent, 50);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping its playback
     * position. Callers assign playlist before calling, so the first check compares the service's
     * playlist with the new one. When they differ but isSameAs still matches, the current index is
     * carried over. When isSameAs fails as well, the method returns and the service keeps its
     * playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (playerService != null && newPlaylist != null) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // carry the service's current track over to the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item being
                    // played. Otherwise the item is looked up in the new playlist, first as an
                    // item and then by URI. If the played item sits at 5 there, 5 becomes current;
                    // -1 fails isValidIndex and leaves the new index alone.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                            playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied on every path that reaches here, so the new
                // playlist reports the same state as the service.
                newPlaylist.playbackState = playerService.getState();
            }
            // Also reached when the service had no playlist. retryCount goes back to 0, as
            // everywhere else the service is handed a playlist.
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the visible text instead of queuing
     * toasts. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio283937.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours every bottom-bar control. textColor -1 means the text colour is derived from the
     * toolbar_theme attribute; since -1 is also the int for opaque white (0xFFFFFFFF), that colour
     * is treated the same way. The accent is the themed secondary text colour, or the text colour
     * itself when no toolbar theme is set. Shuffle and repeat take the accent; everything else
     * takes the text colour.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            themeTextColor = textColor;
        }
        themeAccentColor = themeTextColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themeAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeTextColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeTextColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(themeTextColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeTextColor);
        }
    }

    /**
     * Checks the request and hands the work to SetRingtoneService, sending the item, the playlist
     * folder and the type. Each failure shows a long toast instead: external storage not mounted,
     * no playlist, an index out of range, a live stream, or a ringtone on a device without
     * telephony.
     */
    private void setItemAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) { // we can write

            // check for playlist

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {

                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText
                                (this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getSoundTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else {
                        // Devices whose TelephonyManager reports no phone type cannot take a
                        // ringtone, but notification and alarm sounds are still allowed.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText
                                    (this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG).show();
                        } else {
                            Intent serviceIntent =
                                    new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText
                            (this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText
                        (this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText
                    (this,
                            getString(R.string.unable_to_set_no_external_storage,
                                    getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of a row. The activity playlist's current index moves even when the service
     * is absent; everything else needs a bound service and an adapter item. The service gets this
     * playlist with retries reset and autoplay off, then a play intent carrying TRACK_INDEX.
     * trackTitleView is cleared so that updateSeekBar reads the new now-playing text.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;
                playerService.setAutoPlay(false);
                // send a playback request to the service
                Intent serviceIntent =
                        new Intent(playerService.getPlayAction(),
                                null, this, playerService.getClass());
                serviceIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                trackTitleView = null;
                // When the connection is not up, binding now lets onServiceConnected refresh the
                // seek bar; otherwise it is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Callers here pass only the three supported types.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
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
     * Records the text in statusText even when the view is missing, so it is still saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * True when the service is bound and its playlist isSameAs the activity's. Seeking, prev/next
     * routing, button state and the whole player broadcast receiver depend on it, so a service
     * busy with another playlist does not drive this screen.
     */
    private boolean isServicePlayingPlaylist() {
        return playerService != null &&
                playlist != null &&
                playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so the answer is true; from API 23 on,
     * the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canRead = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canRead = Settings.System.canWrite(this);
        }

        return canRead;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rebuilds the playlist from the resource arrays in Audio283937_PlaylistManager. The template
     * travels through the static setPlaylist, not in the intent, so it must be set before
     * startService. SAVE_AFTER_EXPANDING stores the result in the same JSON file that loadPlaylist
     * reads.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio283937_PlaylistManager.class);

        // The template carries the id, the automatic create mode, the saved shuffle and repeat
        // modes and this class name. The four resource arrays follow in the intent for the manager
        // to expand.
        Playlist.PlaylistExpander plBuilder = new Playlist.PlaylistExpander(this);
        plBuilder.id = "Audio283937/playlist_682354_676590_283937";
        plBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        plBuilder.shuffleMode = getSavedShuffleMode();
        plBuilder.repeatMode = getSavedRepeatMode();
        plBuilder.className = getClass().getName();
        Audio283937_PlaylistManager.setPlaylist(plBuilder.build());

        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILES_RES_ID", R.array.Audio283937_track_files);
        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio283937_track_titles);
        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio283937_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio283937_track_types);
        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283937_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // The refresh progress shows until the manager reports the expansion.
        showRefreshAction();
    }

    /**
     * Shows the current playlist. The adapter is created once, with this activity as context and
     * as both click and context listener; later calls only swap its playlist. The list then
     * scrolls to the row that savePlaylistPosition stored under listIndex, or to 0 if none was
     * stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio283937));

            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null) {
                    audioListAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                int index = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist. A service that is playing, or paused on this same playlist,
            // is left alone. Either way the flag is cleared.
            if (pendingPlaylistRefresh && playlist != null && playerService != null) {
                boolean isSame = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() ||
                        playerService.isPaused() && !isSame) {
                    playTrackAt(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preference file, defaulting to OFF. The fallback to the
     * playlist, the service or OFF is used only when no preferences object is returned. valueOf
     * throws on a stored name that matches no mode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode playMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {

            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            playMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.repeatMode;
            } else if (playerService != null) {
                playMode = playerService.getRepeatMode();
            } else {
                playMode = Playlist.RepeatMode.OFF;
            }
        }
        return playMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. The playlist, the service and the SEQUENTIAL
     * fallback matter only when there is no preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev676590.app682354.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {

            String playmodeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playMode = Playlist.ShuffleMode.valueOf(playmodeName);
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            } else if (playerService != null) {
                playMode = playerService.getShuffleMode();
            } else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences, using
     * 0 when no row is fully visible. It also stores the playlist's playback state name and
     * current index. Nothing is written before the layout manager exists.
     */
    private void savePlaylistPosition() {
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
     * Expanding the refresh item's action view shows progress. Before the menu exists, the request
     * is deferred through startProgressWhenReady.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view and drops any deferred request, so a menu built later does not
     * show progress.
     */
    void hideRefreshAction() {
        if (refreshItem != null) {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is enabled
     * only while the service plays this playlist; its range is the service duration. While
     * playing, seekBarUpdater is scheduled one second out and keeps itself going. A new listener
     * is attached on each call; it seeks only on user drags, and only while the service still
     * plays this playlist.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.isPrepared()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is read only when the cached view has been cleared, as playTrackAt
                    // and onStop do, so titles set by broadcasts are not overwritten.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    int currentPosition = playerService.getPosition();
                    // -1 from the service means there is no position, so the bar and the label
                    // show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = playerService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                if (isServicePlayingPlaylist()) {
                                    playerService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updateControlButtons(playerService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist to write is handed over through setPlaylist, so it must be set before the
     * service is started.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.action.SAVE",
                null, this, Audio283937_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.FILENAME", "Audio283937_playlist.json");
        Audio283937_PlaylistManager.setPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Row taps play that row; negative indices are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the action as its group id and the track index as its item id, which
     * onContextItemSelected reads back. Track info needs a real item, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // menu group ids: 1 = ringtone, 2 = notification, 3 = alarm, 4 = share, 6 = track info
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio283937_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write settings screen. If the permission is now held
        // and a request is pending, it continues with the storage check; otherwise the pending
        // pair is dropped. Other codes go straight to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {

                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands the playlist to the service and resumes from the playlist's current
            // index, or from 0 without a playlist, with player type 0.
            if (viewId == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    // send a playback request to the service

                    Intent playerIntent = new Intent(playerService.getPlayAction(),
                            null, this, playerService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    playerIntent.putExtra("com.mivorio.dev676590.app682354.extra.TRACK_INDEX", currentIndex);
                    playerIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (playerService != null) {
                    Intent playerIntent = new Intent(playerService.getPauseAction(),
                            null, this, playerService.getClass());
                    startService(playerIntent);
                }
            } else if (viewId == R.id.stop) {
                if (playerService != null) {
                    Intent playerIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(playerIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, it changes tracks itself. Otherwise only
                // the local current index moves and the list is redrawn.
                if (isServicePlayingPlaylist()) {
                    Intent playerIntent = new Intent(playerService.getPreviousAction(),
                            null, this, playerService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText
                            (this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent playerIntent = new Intent(playerService.getNextAction(),
                            null, this, playerService.getClass());
                    startService(playerIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText
                            (this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The toggle follows the saved mode rather than the playlist field, so it works
                // before any playlist exists.
                Playlist.ShuffleMode playMode = getSavedShuffleMode();
                if (playMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
                // new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        // The item id carries the track index and the group id the action, as set by menu.add in
        // onCreateItemContextMenu. An index of -1 goes to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {

                case 18: // go to beginning
                    // When this row is the service's current track of this playlist, it seeks to
                    // 0. The cached progress is reset to 0 when the cache service is bound. The
                    // list is redrawn only if something changed.
                    if (playlist != null && playerService != null) {
                        boolean changed;
                        boolean playingCurrent = playlist.isSameAs(playerService.getPlaylist())
                                && playlist.isCurrentIndex(index);
                        if (playingCurrent) {
                            playerService.retryCount = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 16: // pause
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; other rows are ignored.
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        Intent playerIntent =
                                new Intent(playerService.getPauseAction(),
                                        null, this, playerService.getClass());
                        startService(playerIntent);
                    }
                    break;

                case 17: // stop
                    if (playerService != null && playlist != null
                            && playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        Intent playerIntent =
                                new Intent(playerService.getStopAction(),
                                        null, this, playerService.getClass());
                        startService(playerIntent);
                    }
                    break;

                case 13: // cancel download
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 11: // queue for playback
                    // Queue for playback and queue for download differ only in the last download
                    // flag and in AUTOPLAY. Non-cacheable items and live streams are skipped.
                    // Without a bound cache service, the request goes to AudioCacheService by
                    // intent.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // queue for download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false);
                            } else {
                                Intent downloadIntent =
                                        new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev676590.app682354.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;

                case 14:
                case 15: // play
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 19: // delete
                    // The cached file is deleted directly through the bound service, or by a
                    // DELETE intent when the service is not bound.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent deleteIntent =
                                        new Intent("com.mivorio.dev676590.app682354.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev676590.app682354.extra.FROM_URI", trackItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                case 6: // track info

                    // Only stores the item and shows waiting dialog 3; onPrepareDialog for that
                    // dialog picks the fetch method and starts it.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.source.isLiveStream();
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 1: // ringtone
                    // Each sound entry first clears WRITE_SETTINGS, then storage permission, and
                    // the type number is kept through both steps.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(1, index);
                        } else {
                            requestWriteSettingsAndSet(1, index);
                        }
                    }
                    break;

                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(2, index);
                        } else {
                            requestWriteSettingsAndSet(2, index);
                        }
                    }
                    break;

                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSetSound(3, index);
                        } else {
                            requestWriteSettingsAndSet(3, index);
                        }
                    }
                    break;

                case 4: // share
                    // The share text comes from the row's item. When that text is empty,
                    // listening_to is filled with the app label instead.
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {

                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppLabels.getLabel(this, themeResId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText
                                        (this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText
                                    (this,
                                            R.string.error_no_playlist,
                                            Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Unknown groups return super's answer directly, bypassing handled.
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio283937_activity_title);

        // The bottom controls are inflated from music_controls into the stub. setInflatedId(NO_ID)
        // leaves the inflated root with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Every control sends its clicks to onClick here.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeResId == -1) {
            themeResId = AppLabels.getLabelId(this);
        }

        // justLoaded marks that a track info fetch was in progress before recreation.
        boolean justLoaded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                justLoaded = true;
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

            // Refresh state is restored, so the menu shows progress again if an expansion was
            // running.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is idle, the playlist source is chosen now. Expandable playlists load
        // asynchronously and arrive through PlaylistManagerReceiver; a static playlist is built
        // from the four resource arrays and shown at once.
        pendingPlaylistRefresh = false;
        if (!Audio283937_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio283937_track_types, R.array.Audio283937_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // one day, or no age limit while track info is pending
                long delayMillis = showingTrackInfo || justLoaded ? 0 : 86400000L;
                loadPlaylist(delayMillis);
            } else { // static playlist
                Playlist.PlaylistExpander plBuilder = new Playlist.PlaylistExpander(this);
                plBuilder.id = "Audio283937/playlist_682354_676590_283937";
                plBuilder = plBuilder.fromResources(
                        this,
                        R.array.Audio283937_track_files,
                        R.array.Audio283937_track_titles,
                        R.array.Audio283937_track_descriptions,
                        R.array.Audio283937_track_types);
                plBuilder.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
                plBuilder.shuffleMode = getSavedShuffleMode();
                plBuilder.repeatMode = getSavedRepeatMode();
                plBuilder.className = getClass().getName();

                playlist = plBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist. A fresh start
            // still needs the expandable flag, and a running expansion shows progress.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio283937_track_types, R.array.Audio283937_track_files);
            }
            // check if the playlist is still loading
            if (Audio283937_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme use the theme's own text colour until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // dialog ids: 2 = track info, 3 = waiting for track info
        Dialog dialog = null;
        switch (id) {
            case 2:
                // The track info view is inflated once per dialog and kept in trackInfoView, so
                // that onPrepareDialog and onSaveInstanceState can reach its parts. Its content is
                // filled at prepare time, not here.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait aborts the running fetch and removes the dialog, so the next
                // request builds a fresh one. With no task running, cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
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

        // The refresh item stays only when a refresh action is needed, and a progress request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track info fetch is cancelled and the service reference dropped; unbinding has
        // already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // goto_current_track only reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText
                        (this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh stores the scroll position before rebuilding the playlist, so
            // refreshPlaylistView returns to the same rows.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle choices leave handled false, so super also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat choices need a playlist; without one they fall through to super.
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

            case R.id.share:
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and adds its current item's URL when it is shareable. Without a prepared service
                // it uses the playlist's current item. Empty text falls back to the app label.
                String nowPlayingText = "";
                if (playerService != null && playerService.isPrepared()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUrl()) {
                            if (nowPlayingText.length() > 0) {
                                nowPlayingText += " ";
                            }
                            nowPlayingText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(audioItem);
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppLabels.getLabel(this, themeResId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;

            case R.id.stop:
                if (playerService != null) {
                    Intent playerIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                    startService(playerIntent);
                }
                handled = true;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The scroll position is stored each time the screen leaves the foreground, and
        // retainingInstance is reset for the next configuration change.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled each time it shows. The title comes first, or track_has_no_title
        // when it is empty. Then come the artist, album, year, Shoutcast and description sections,
        // whose heading, divider and text are shown only when that text is non-empty.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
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
                        // The scroll offset is restored in a post, so it runs after the dialog has
                        // laid out its text.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch that fits the item: Fetcher for live streams,
            // AssetMetadataTask for assets, and StreamTrackInfoTask for other URIs. Each is stored
            // in trackInfoTask, so that cancel and onDestroy can stop it.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                if (trackItem.source.isLiveStream()) {
                    String url = trackItem.uri;
                    // A live stream URI equal to lastBadHtml is not fetched again; the dialog
                    // shows the item's own info with empty Shoutcast data at once.
                    boolean isHtml = isNewHtml(url);
                    if (isHtml) {
                        pendingTrackInfoItem = trackItem;
                        AudioItemFileListener callback = new AudioItemFileListener(this, trackItem);
                        Fetcher fetcher = new Fetcher(callback);
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{url});
                    } else {
                        showTrackInfoAsync(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    AudioItemInfoCallback callback = new AudioItemInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        trackInfoTask = task;
                        try {
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3". With no folder, the uri is used as
                            // it is.
                            String fileName = trackItem.uri;
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                fileName = folderName + "/" + fileName;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and
                            // AudioItemRunnable for the item is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioItemRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the waiting dialog is closed and the failure shown rather
                // than leaving the waiting dialog up.
                handler.post(new Audio283937TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes, so the menu follows the
        // preferences rather than the playlist object.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem itemToCheck = shuffleMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int modeToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                switch (savedRepeatMode) {
                    case OFF:
                        modeToCheck = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeToCheck = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemToCheck = repeatMenu.findItem(modeToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pending sound types. A grant sets the item at
        // pendingTrackIndex as that sound, and a denial does nothing. The pending pair is cleared
        // afterwards, whatever the code.
        switch (requestCode) {
            case 1: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist refreshes the ad and syncs again with the manager.
        // After an expansion it expands again; after a save it loads the file with a one-day age
        // limit. Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio283937_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that an instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a fetch runs, and its presence tells onCreate that
        // a fetch was interrupted.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read and saved only while the dialog is showing; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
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
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is outstanding or done. The flags are reset only in
        // onStop, so each start/stop pair binds once.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.dev676590.app682354.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.mivorio.dev676590.app682354.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are created and registered only when absent. onStop unregisters them and sets
        // them to null for the next start.
        if (playerReceiver == null) {
            IntentFilter playerFilter = new IntentFilter("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED");
            playerFilter.addAction("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerFilter.addAction("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED");
            playerFilter.addAction("com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED");
            playerFilter.addAction("com.mivorio.dev676590.app682354.broadcast.ERROR");
            playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                registerReceiver(playerReceiver, playerFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev676590.app682354.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, plFilter);
            }
        }
        // On a first start, with no service yet, this disables the seek bar; onServiceConnected
        // calls it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio283937_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so that the next start looks them up again and re-reads the
        // title. The time label is made visible in case the pause blinker had hidden it.
        trackTitleView = null;
        seekBar = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means there is no swatch colour, and the bar background is left as it is. Text
        // colours are applied either way. The indicators are then repainted by their saved modes,
        // since applyToolbarTheme paints both in the accent colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Polls the service once a second while it plays. Each run reschedules itself only while the
     * service is still playing, so it stops on pause or stop without being removed. It does
     * nothing once onStop has cleared seekBar.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef, which is cast to AudioService.
            playerService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused service starts the blinking time label straight away.
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && playerService != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {

                    // For the same playlist, the activity adopts the service's object, so index
                    // and modes are shared, and the adapter is pointed at it. A service with no
                    // playlist, or an empty one, is given the activity's. A different non-empty
                    // playlist is left playing.
                    if (playlist.isSameAs(servicePlaylist)) {
                        /* The service's and activity's playlists are the same */
                        playlist = servicePlaylist;
                        playerService.retryCount = 0;
                        playerService.setAutoPlay(false);
                        AudioListAdapter adapter =
                                (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    playerService.setPlaylist(playlist);
                    playerService.retryCount = 0;
                    playerService.setAutoPlay(false);
                }
                // A pending refresh starts the first track now that the service is known.
                if (pendingPlaylistRefresh) {
                    playTrackAt(0);
                    pendingPlaylistRefresh = false;
                }
            }

            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service loads this screen's cache file as soon as it is bound.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache("Audio283937_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheLoader = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible. It is started on pause
     * and stopped on play, prepare, stop and onStop, which also force the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        public void run() {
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

    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback of another playlist does not change this screen.
            String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev676590.app682354.extra.PLAYER_TYPE", 0);
                    // The state extra must name an AudioService.PlaybackState; valueOf throws
                    // otherwise.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updateControlButtons(false);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, the title is blanked unless it already shows the no_track
                            // text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Preparing:
                            if (playerService != null) {
                                setTrackTitle(playerService.getNowPlayingText());
                            }
                            updateControlButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updateControlButtons(true);
                            if (progressBlinker != null && currentTimeView != null) {
                                progressBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updateControlButtons(false);
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                            break;

                    }
                    // Any state change redraws the rows and restarts the cache pass, cancelling
                    // one that is still running.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                    // Brings the cache states in line with the player, and downloads queued tracks.
                    if (cacheStatusTask != null) {
                        cacheStatusTask.cancel(true);
                    }
                    cacheStatusTask = new CacheStatusTask();
                    cacheStatusTask.activity = Audio283937.this;
                    cacheStatusTask.execute();
                } else if ("com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPos = intent.getIntExtra("com.mivorio.dev676590.app682354.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                } else if ("com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text shows no_track. A real text is replaced by an empty title when
                    // the service is stopped and a title other than no_track is showing.
                    String info = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT");
                    if (info == null || info.length() == 0) {
                        info = getString(R.string.no_track);
                    } else {
                        if (playerService != null) {
                            AudioService.PlaybackState state = playerService.getState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                info = "";
                            }
                        }
                    }
                    setTrackTitle(info);
                } else if (!"com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev676590.app682354.broadcast.ERROR".equals(action)) {
                    // Errors are shown as the title line; TRACK_CHANGED and other actions change
                    // nothing.
                    String errorText = intent.getStringExtra("com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Background pass that aligns cache entries with the player; activity must be set before
     * execute. It returns TRUE when any entry changed, and onPostExecute then redraws the list on
     * the main thread unless the task was cancelled. The loops check isCancelled on every item, so
     * a replacement task ends this one quickly.
     */
    final class CacheStatusTask
            extends AsyncTask {
        Audio283937 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // wifiOnly holds the caching-enabled setting. A downloaded entry is marked
                // unavailable unless caching is enabled and its file still exists.
                boolean wifiOnly = CachePreferences.isCachingEnabled();
                boolean isAuto = CachePreferences.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    boolean playingPlaylist = playlist.isSameAs(activity.playerService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() and playingPlaylist is false, so no row is marked as
                    // playing.
                    AudioItem currentItem = playingPlaylist
                            ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int k = playlist.size();
                    changed = false;
                    for (int i = 0; i < k && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isSame = listItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cItem = activity.cacheService.getItem(uri);
                                if (cItem.downloaded && !(wifiOnly && Audio283937.isCachedFile(activity, uri))) {
                                    activity.cacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cItem.state;
                                // With auto download on, queued items that are cacheable and not
                                // live streams start downloading. Otherwise, rows left in PLAYING
                                // or STREAMING that are not the service's current item are set to
                                // STOPPED.
                                if (isAuto && state == CacheItem.CacheState.QUEUED) {
                                    boolean cacheable = listItem.isCacheable() && !listItem.source.isLiveStream();
                                    if (cacheable) {
                                        activity.cacheService.download(listItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isSame)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING or PLAYING while it plays,
                            // chosen by isStreaming, or PAUSED while it is paused.
                            if (playingPlaylist && isSame) {
                                boolean playing = activity.playerService.isPlaying();
                                if (playing) {
                                    boolean streaming = activity.playerService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the availability check runs.
                    int k = playlist.size();
                    changed = false;
                    for (int i = 0; i < k && !isCancelled(); i++) {
                        AudioItem listItem = playlist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.cacheService.contains(uri)
                                    && activity.cacheService.getItem(uri).downloaded
                                    && !(wifiOnly && Audio283937.isCachedFile(activity, uri))) {
                                activity.cacheService.setAvailable(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }

    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev676590.app682354.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev676590.app682354.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed before playlist is replaced. It is true when the service has
                // no playlist or holds the one being replaced, and then the service is given the
                // new playlist.
                boolean isSame = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio283937_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved modes, so the preferences win over what
                    // the file held.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    savePlaylist();
                    if (isSame) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    updateSeekBar();

                    if (playerService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (playerService.getState() == AudioService.PlaybackState.Paused) {
                                if (progressBlinker != null) {
                                    progressBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // When no playlist could be loaded, it is rebuilt from resources, and the
                // expansion reports back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without savePlaylist, since the expansion request asks
                // the manager to save. The refresh progress is hidden whether or not a playlist
                // came back.
                boolean isSame = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio283937_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (isSame) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                hideRefreshAction();
            } else if (!"com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev676590.app682354.Audio283937.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus =
                        intent.getStringExtra("com.mivorio.dev676590.app682354.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only a failed expansion is handled here, and it stops the refresh progress;
                    // other statuses are ignored. valueOf throws on a status name that matches no
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

    }

}
