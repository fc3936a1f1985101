/*
 * Runs soundboard clip playback on top of AudioService. onStartCommand maps each incoming intent
 * action to one of the inherited playback operations, and onPrepared marks the clip as playing and
 * posts the notification. Requesting play while a clip is already playing rewinds it to the start
 * before the base playback logic runs. Audio focus is requested and abandoned through
 * focusListener: on API 26 and later it uses one cached AudioFocusRequest, below that a plain gain
 * value. focusState records whether focus is currently held.
 */
package com.mivorio.dev676590.app682354;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    /**
     * Built lazily by buildAudioFocusRequest and then reused, so requestAudioFocus and
     * updateFocusState hand focusListener the same request object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final void startPlayback(Intent intent) {
        // Replaying a clip that is still playing restarts it from position 0, but only if the
        // player reports seek support; in every case the request then continues to the base
        // startPlayback.
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.isActionSupported(PlayerControls.Action.SEEK_TO)) {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    protected final void onPositionChanged(String uri, long position) {
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getForegroundNotificationId() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String uri) {
    }

    /**
     * The action strings returned by these getters must match the literals compared in
     * onStartCommand, or intents built from them fall through unhandled.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev676590.app682354.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev676590.app682354.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev676590.app682354.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev676590.app682354.soundboard.action.SKIP";
    }

    @Override
    public final String getPreviousAction() {
        return "com.mivorio.dev676590.app682354.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        if (audioFocusRequest == null) {
            // 3 = AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            audioFocusRequest = new AudioFocusRequest.Builder(3).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusListener).build();
        }

        return audioFocusRequest;
    }

    @Override
    final void updateFocusState() {
        // Focus is abandoned only while focusState is GRANTED, and the state resets to NONE only
        // when focusListener reports success, so a failed abandon leaves it GRANTED.
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusState == AudioService.FocusState.GRANTED && focusListener != null && focusListener.abandonFocus(this.buildAudioFocusRequest())) {
                focusState = AudioService.FocusState.NONE;
            }
        } else if (focusState == AudioService.FocusState.GRANTED && focusListener != null && focusListener.abandonFocus()) {
            focusState = AudioService.FocusState.NONE;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification text is built; a title of Bell
        // becomes Bell followed by the localized playing label in parentheses.
        this.setPlaybackState(AudioService.PlaybackState.Playing);
        this.updateNotificationText(this.getTitle() + " (" + this.getString(R.string.audio_notification_playing) + ")");
        this.showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. The URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions are
        // accepted here even though no getter returns them, and unknown actions do nothing.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev676590.app682354.soundboard.action.PLAY".equals(action)) {
                this.startPlayback(intent);
            } else if ("com.mivorio.dev676590.app682354.soundboard.action.PAUSE".equals(action)) {
                this.pausePlayback(true);
            } else if ("com.mivorio.dev676590.app682354.soundboard.action.SKIP".equals(action)) {
                this.skipPlayback();
            } else if ("com.mivorio.dev676590.app682354.soundboard.action.STOP".equals(action)) {
                this.stopPlayback();
            } else if ("com.mivorio.dev676590.app682354.soundboard.action.REWIND".equals(action)) {
                this.rewindPlayback();
            } else if ("com.mivorio.dev676590.app682354.soundboard.action.URL".equals(action)) {
                this.playUrl(intent);
            } else if ("com.mivorio.dev676590.app682354.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.mivorio.dev676590.app682354.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    protected final void onPlaybackStart() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackStop() {
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when not already held. On API 26 and later the cached request is
        // passed; below it, the same gain value that request uses. focusState becomes GRANTED only
        // when focusListener reports success.
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusState != AudioService.FocusState.GRANTED && focusListener != null && focusListener.requestFocus(this.buildAudioFocusRequest())) {
                focusState = AudioService.FocusState.GRANTED;
            }
        } else if (focusState != AudioService.FocusState.GRANTED && focusListener != null && focusListener.requestFocus(3)) {
            focusState = AudioService.FocusState.GRANTED;
        }

    }
}
