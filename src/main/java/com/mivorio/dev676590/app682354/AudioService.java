package com.mivorio.dev676590.app682354;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, one at a time, on a MediaPlayer. The player screens bind it and
 * send it their commands as intents (getPlayAction() and its siblings); it tells them what it does
 * through the broadcasts below, and shows a notification while it plays. SoundboardService
 * specialises it through the package-private and protected hooks.
 */
public class AudioService extends Service {
    public enum PlaybackState {
        Preparing,
        Playing,
        Paused,
        Stopped
    }

    enum FocusState {
        NONE,
        GRANTED
    }

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev676590.app682354.extra.TRACK_INDEX";
    static final String EXTRA_STATE = "com.mivorio.dev676590.app682354.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev676590.app682354.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev676590.app682354.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev676590.app682354.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev676590.app682354.extra.ERROR_MESSAGE";
    static final String STATE_CHANGED = "com.mivorio.dev676590.app682354.broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = "com.mivorio.dev676590.app682354.broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev676590.app682354.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = "com.mivorio.dev676590.app682354.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.mivorio.dev676590.app682354.broadcast.ERROR";
    private static final String NOTIFICATION_CHANNEL = "playback";

    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    FocusState focusState = FocusState.NONE;
    FocusListener focusListener;
    /** Failed starts since the screens last reset it, which they do with each command. */
    public int retryCount;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    private boolean autoPlay;
    private boolean pausedByUser;
    private String nowPlayingText;
    private String notificationText;
    private AudioFocusRequest focusRequest;

    /**
     * The service's player: a MediaPlayer that knows whether its source is a live stream, which
     * cannot seek.
     */
    static class Player extends MediaPlayer implements PlayerControls {
        private final boolean liveStream;

        Player(boolean liveStream) {
            this.liveStream = liveStream;
        }

        @Override
        public boolean isActionSupported(PlayerControls.Action action) {
            return action != PlayerControls.Action.SEEK_TO || !liveStream;
        }
    }

    /**
     * Asks the AudioManager for audio focus and gives it up; each call is true when the manager
     * grants it. Playback pauses while another app has the focus and resumes when it comes back.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int durationHint) {
            return audioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                playIfPaused(null);
                return;
            }
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Lost for good: the next start asks again.
                focusState = FocusState.NONE;
            }
            pauseIfPlaying();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    NOTIFICATION_CHANNEL, getString(R.string.audio_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        updateFocusState();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding starts playback only when auto play is on; the screens keep it off.
        if (autoPlay) {
            startPlayback(intent);
        }
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.audio.action.PLAY".equals(action)) {
                startPlayback(intent);
            } else if ("com.mivorio.dev676590.app682354.audio.action.PAUSE".equals(action)) {
                pausePlayback(true);
            } else if ("com.mivorio.dev676590.app682354.audio.action.SKIP".equals(action)) {
                skipPlayback();
            } else if ("com.mivorio.dev676590.app682354.audio.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev676590.app682354.audio.action.REWIND".equals(action)) {
                rewindPlayback();
            } else if ("com.mivorio.dev676590.app682354.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev676590.app682354.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev676590.app682354.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev676590.app682354.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev676590.app682354.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev676590.app682354.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev676590.app682354.audio.action.SKIP";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev676590.app682354.audio.action.REWIND";
    }

    /**
     * Plays the playlist's track at TRACK_INDEX. An index outside the list (-1 when the screen's
     * list has no current track) plays the current track, or else the first. The track already
     * playing goes on, and a paused one resumes.
     */
    void startPlayback(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (player != null && AudioItem.areSame(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resumePlayback();
            }
            return;
        }
        play(item);
    }

    void pausePlayback(boolean byUser) {
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            // Only a pause the user did not ask for ends by itself (playIfPaused).
            pausedByUser = byUser;
            setPlaybackState(PlaybackState.Paused);
            stopForeground(true);
            showNotification(R.string.audio_notification_paused);
            onPlaybackPause();
        } else if (byUser && playbackState == PlaybackState.Paused) {
            pausedByUser = true;
        }
    }

    void skipPlayback() {
        if (playlist != null && playlist.size() > 0) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentItem());
        }
    }

    void rewindPlayback() {
        if (playlist != null && playlist.size() > 0) {
            playlist.previous();
            play(playlist.getCurrentItem());
        }
    }

    void stopPlayback() {
        releasePlayer();
        setPlaybackState(PlaybackState.Stopped);
        updateFocusState();
        stopForeground(true);
        getSystemService(NotificationManager.class).cancel(getNotificationId());
        onPlaybackStop();
        // A service still bound lives on until its last client unbinds.
        stopSelf();
    }

    /** Plays the address in the intent's data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            play(new AudioItem(url, url, "", null, null, null, AudioItem.Source.FILE));
        }
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pausePlayback(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused() && !pausedByUser) {
            resumePlayback();
        }
    }

    private void resumePlayback() {
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        showNotification(R.string.audio_notification_playing);
        onPlaybackStart();
    }

    private void play(AudioItem item) {
        releasePlayer();
        currentItem = item;
        streaming = !item.isAsset();
        nowPlayingText = getTitle();
        requestAudioFocus();
        player = new Player(item.source.isLiveStream());
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(mediaPlayer -> {
            prepared = true;
            // The player starts itself; onPrepared then tells the screens and the notification.
            mediaPlayer.start();
            onPrepared(mediaPlayer);
            onPlaybackStart();
        });
        player.setOnCompletionListener(mediaPlayer -> onCompletion());
        player.setOnSeekCompleteListener(mediaPlayer -> {
            broadcast(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
            onPositionChanged(currentItem.uri, getPosition());
        });
        player.setOnErrorListener((mediaPlayer, what, extra) -> {
            onError();
            return true;
        });
        setPlaybackState(PlaybackState.Preparing);
        broadcast(new Intent(TRACK_CHANGED));
        broadcast(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        onSourceChanged(item.uri);
        try {
            if (item.isAsset()) {
                // Bundled tracks are named within the playlist's asset folder, when it has one.
                String folder = playlist.folder;
                try (AssetFileDescriptor file = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            onError();
        }
    }

    /** The track ended: the playlist moves on per its repeat and shuffle modes, or playback stops. */
    private void onCompletion() {
        onPlaybackComplete();
        boolean inPlaylist = playlist != null && AudioItem.areSame(playlist.getCurrentItem(), currentItem);
        if (inPlaylist) {
            playlist.advance(Playlist.AdvanceReason.AUTOMATIC);
        }
        if (inPlaylist && playlist.getCurrentItem() != null) {
            play(playlist.getCurrentItem());
        } else {
            stopPlayback();
        }
    }

    private void onError() {
        retryCount++;
        String message = getString(R.string.unable_to_play_track, getTitle());
        stopPlayback();
        broadcast(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        showNotification(R.string.audio_notification_playing);
    }

    /** Sets the state and tells the screens, with the current track. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        broadcast(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
    }

    /** Shows the notification as the title with the state after it, e.g. "Song (Playing)". */
    private void showNotification(int stateText) {
        updateNotificationText(getTitle() + " (" + getString(stateText) + ")");
        showNotification();
    }

    void updateNotificationText(String text) {
        notificationText = text;
    }

    /**
     * Shows the notification: while playing as the service's foreground notification, otherwise
     * as a plain one. A tap opens the screen the playlist came from.
     */
    void showNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText);
        if (playlist != null && playlist.className != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0,
                    new Intent().setClassName(this, playlist.className), PendingIntent.FLAG_IMMUTABLE));
        }
        if (isPlaying()) {
            getSystemService(NotificationManager.class).cancel(getNotificationId());
            startForeground(getForegroundNotificationId(), builder.build());
        } else {
            getSystemService(NotificationManager.class).notify(getNotificationId(), builder.build());
        }
    }

    int getNotificationId() {
        return 3;
    }

    int getForegroundNotificationId() {
        return 4;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes()).setOnAudioFocusChangeListener(focusListener).build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusState != FocusState.GRANTED && focusListener != null && focusListener.requestFocus(buildAudioFocusRequest())) {
                focusState = FocusState.GRANTED;
            }
        } else if (focusState != FocusState.GRANTED && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.GRANTED;
        }
    }

    /** Gives up the audio focus it holds. */
    void updateFocusState() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusState == FocusState.GRANTED && focusListener != null && focusListener.abandonFocus(buildAudioFocusRequest())) {
                focusState = FocusState.NONE;
            }
        } else if (focusState == FocusState.GRANTED && focusListener != null && focusListener.abandonFocus()) {
            focusState = FocusState.NONE;
        }
    }

    protected void onPositionChanged(String uri, long position) {
    }

    protected void onSourceChanged(String uri) {
    }

    protected void onPlaybackStart() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackStop() {
    }

    protected void onPlaybackComplete() {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the track comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is prepared: its duration and the position are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The track's length in ms, or -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** The position in ms, or -1 when unknown. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int positionMs) {
        if (prepared && player.isActionSupported(PlayerControls.Action.SEEK_TO)) {
            player.seekTo(positionMs);
        }
    }

    /** The current track's title, its address when it has none, or no_track without a track. */
    String getTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        return currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri;
    }

    /** The text the screens show for what plays, as last broadcast; no_track before any track. */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** With auto play on, a client that binds starts the playlist's current track. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }
}
