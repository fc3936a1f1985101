/*
 * Tests AudioService and SoundboardService on their own, with no activity. Each test creates the
 * service with Robolectric, takes the instance out of the ServiceBinder that onBind returns, and
 * hands it the playlist Audio283901 builds from its resources. Commands go in as start intents
 * through the controller. A receiver registered in setUp captures the five broadcasts of interest,
 * so tests can check both broadcast order and the service's own state. The shadow player makes
 * every source 3000 ms long and ready after 100 ms, so idle steps the main looper through
 * preparing, playing and the end of a track.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the broadcast, extra and soundboard action names the tests build.
     */
    static final String PREFIX = "com.mivorio.dev676590.app682354.";
    // Every track lasts 3 s and is ready 100 ms after the player asks for it.
    static final int TRACK_MS = 3000;
    static final int PREPARE_MS = 100;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver in the order the service sends, so an index in this list means
     * broadcast order.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    Playlist playlist;
    ServiceController<? extends AudioService> controller;
    AudioService service;

    @Before
    public void setUp() {
        // Only these five broadcast actions are captured; anything else the service sends is not
        // counted.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The host's part: the shadow player is told what each source holds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, PREPARE_MS));
        playlist = screenPlaylist(app);
        // Binding comes last, so the service receives the finished playlist. A test may call bind
        // again for another service class.
        bind(AudioService.class);
    }

    /** Audio283901's playlist as the screen builds it: a bundled chime, a remote file, a live stream. */
    static Playlist screenPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio283901/playlist_682354_676590_283901";
        expander.className = PREFIX + "Audio283901";
        // Tracks come from four parallel resource arrays read by index: files, titles,
        // descriptions and types.
        return expander.fromResources(context, R.array.Audio283901_track_files, R.array.Audio283901_track_titles,
                R.array.Audio283901_track_descriptions, R.array.Audio283901_track_types).build();
    }

    /** Binds the service as the screens do, and hands it the playlist. */
    void bind(Class<? extends AudioService> serviceClass) {
        // PLAYER_TYPE 0 goes in the one start intent that both creation and onBind see.
        Intent start = new Intent(PREFIX + "audio.action.START", null, app, serviceClass).putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(serviceClass, start).create();
        // onBind returns a ServiceBinder, and serviceRef.get() gives the service instance the
        // tests call directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        service.setPlaylist(playlist);
        // retryCount and autoplay are set here, so every bound service class starts from the same
        // settings.
        service.retryCount = 0;
        service.setAutoPlay(false);
    }

    void send(String action) {
        send(new Intent(action, null, app, service.getClass()));
    }

    void send(Intent intent) {
        // Calls onStartCommand at once, with flags 0 and start id 1, for every command sent.
        controller.withIntent(intent).startCommand(0, 1);
    }

    void play(int index) {
        // Every play goes through the service's own play action, with the index in TRACK_INDEX.
        send(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    static void idle(int ms) {
        // Advances the paused main looper by ms, running whatever the service or shadow player
        // scheduled within that time. idle(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Intent last(String action) {
        // Keeps the latest captured broadcast with the action, or null if none. lastState would
        // then throw on the null.
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + action)) {
                found = intent;
            }
        }
        return found;
    }

    String lastState() {
        return last("STATE_CHANGED").getStringExtra(PREFIX + "extra.STATE");
    }

    @Test
    public void playsTrackByIndexAndTellsTheScreens() {
        // No current track (-1): the first one plays.
        play(-1);
        assertEquals(0, playlist.getCurrentIndex());
        // Three broadcasts in order: STATE_CHANGED with Preparing and the item, then
        // TRACK_CHANGED, then NOW_PLAYING_TEXT_CHANGED with the title.
        assertEquals(3, broadcasts.size());
        Intent state = broadcasts.get(0);
        assertEquals("Preparing", state.getStringExtra(PREFIX + "extra.STATE"));
        assertSame(playlist.getItem(0), state.getParcelableExtra(PREFIX + "extra.CURRENT_ITEM"));
        assertEquals(PREFIX + "broadcast.TRACK_CHANGED", broadcasts.get(1).getAction());
        assertEquals("Bundled chime", broadcasts.get(2).getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT"));
        assertFalse(service.isPrepared());

        // After the 100 ms prepare delay the player starts. The state turns to Playing and the
        // duration is the 3000 ms the shadow reports.
        idle(PREPARE_MS);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertEquals(TRACK_MS, service.getDuration());
        assertFalse(service.isStreaming());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The foreground notification text joins the title and the state in parentheses, as in
        // Bundled chime (Playing).
        assertEquals("Bundled chime (Playing)", notification.extras.getString(Notification.EXTRA_TEXT));

        // Item 1 is remote, so the service reports streaming even before it has been prepared.
        play(1);
        assertEquals("Remote tone", service.getNowPlayingText());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming());
    }

    @Test
    public void pauseResumeSkipRewindSeekStopAndTrackEnds() {
        play(0);
        idle(PREPARE_MS);
        service.seekTo(1000);
        // idle(0) runs anything the seek posted before the position broadcast is read.
        idle(0);
        assertEquals(1000, last("POSITION_CHANGED").getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));

        send(service.getPauseAction());
        assertEquals("Paused", lastState());
        assertSame(playlist.getItem(0), last("STATE_CHANGED").getParcelableExtra(PREFIX + "extra.CURRENT_ITEM"));
        int count = broadcasts.size();
        play(0);
        assertEquals("Playing", lastState());
        // Resuming the paused track adds exactly one broadcast, the Playing state, and keeps the
        // 1000 ms position instead of restarting.
        assertEquals(count + 1, broadcasts.size());
        assertEquals(1000, service.getPosition());

        // Next and previous change the current item at once, without waiting for preparation.
        send(service.getNextAction());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(service.getPreviousAction());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        idle(PREPARE_MS);

        // Repeat all: the end of the last track starts the first; repeat one: the track again.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(2);
        // 100 + 3000 ms lets item 2 prepare and play out. Repeat all then moves to item 0, which
        // is preparing again.
        idle(PREPARE_MS + TRACK_MS);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals("Preparing", lastState());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(PREPARE_MS + TRACK_MS);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // Shuffled, the next track is the playlist's next in its shuffled order.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After the next track end, the current item is whatever the reshuffled playlist now calls
        // current, not item 0.
        playlist.shuffle();
        idle(PREPARE_MS + TRACK_MS);
        assertNotSame(playlist.getItem(0), service.getCurrentItem());
        assertSame(playlist.getCurrentItem(), service.getCurrentItem());
        // Repeat off: playback stops after the last track.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // 2 × 100 + 3000 = 3200 ms lets item 2 prepare and play out. With repeat off, the service
        // stops instead of starting another track.
        idle(2 * PREPARE_MS + TRACK_MS);
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());

        play(1);
        send(service.getStopAction());
        assertEquals("Stopped", lastState());
        // Stopping releases the player, so the field is null and the position reads -1.
        assertNull(service.player);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void audioFocusIsHeldFromPlayToStop() {
        AudioManager audioManager = app.getSystemService(AudioManager.class);
        ShadowAudioManager shadowAudioManager = shadowOf(audioManager);
        play(0);
        ShadowAudioManager.AudioFocusRequest request = shadowAudioManager.getLastAudioFocusRequest();
        assertNotNull(request);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.audioFocusRequest.getFocusGain());
        // Play requests plain AUDIOFOCUS_GAIN and records the focus as GRANTED.
        assertEquals(AudioService.FocusState.GRANTED, service.focusState);
        idle(PREPARE_MS);

        // Another app takes the focus for a while: playback pauses and comes back with it, but a
        // pause the user asked for stays.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        send(service.getPauseAction());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
        // So does one asked for while the other app holds the focus.
        send(service.getPlayAction());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        send(service.getPauseAction());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        send(service.getStopAction());
        // Stop abandons the very request play made, and the focus state goes back to NONE.
        assertSame(request.audioFocusRequest, shadowAudioManager.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NONE, service.focusState);
    }

    @Test
    public void soundboardRestartsPausesResumesSkipsAndPlaysUrls() {
        // Rebinding swaps in SoundboardService with the same playlist, so controller and service
        // now point at it.
        bind(SoundboardService.class);
        String soundboard = PREFIX + "soundboard.action.";
        play(0);
        idle(PREPARE_MS + 1000);
        int count = broadcasts.size();
        play(0);
        idle(0);
        // One second into playback, playing item 0 again seeks back to 0 and keeps playing instead
        // of preparing again.
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        assertEquals(count + 1, broadcasts.size()); // only the seek's POSITION_CHANGED
        // The soundboard asks for a focus gain other than the plain service's AUDIOFOCUS_GAIN.
        assertEquals(3, shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                .audioFocusRequest.getFocusGain());

        send(soundboard + "PAUSE");
        assertTrue(service.isPaused());
        send(soundboard + "PLAY_IF_PAUSED");
        // PLAY_IF_PAUSED leaves a pause from plain PAUSE in place. It resumes only after
        // PAUSE_IF_PLAYING, as the next steps show.
        assertTrue(service.isPaused());
        play(0);
        send(soundboard + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(soundboard + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());

        send(soundboard + "SKIP");
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send(soundboard + "REWIND");
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // URL makes the intent's data URI the current item and prepares it like any other track.
        send(new Intent(soundboard + "URL", Uri.parse("http://127.0.0.1:8765/files/three.wav"), app, service.getClass()));
        idle(PREPARE_MS);
        assertEquals("http://127.0.0.1:8765/files/three.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send(soundboard + "STOP");
        assertTrue(service.isStopped());
    }

    @Test
    public void playerErrorStopsAndReportsTheTrack() {
        play(1);
        idle(PREPARE_MS);
        // An error raised by the shadow player stops playback and broadcasts ERROR naming the
        // track's title in the unable_to_play_track message.
        shadowOf(service.player).invokeErrorListener(1, 0);
        idle(0);
        assertEquals("Stopped", lastState());
        assertEquals(app.getString(R.string.unable_to_play_track, "Remote tone"),
                last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }
}
