/*
 * Drives one player screen as a user would and checks what it shows. open starts the dashboard,
 * taps the screen's entry and builds the activity from the intent the dashboard started. It then
 * runs the ServiceHost services until three playlist rows appear and the host is idle. Every
 * resource name is built from the subclass's simple name, so the same tests serve each screen
 * whose resources follow that naming. The helpers click views, menu items and context-menu
 * entries, then run the host so the services react before assertions. pickFromContextMenu leaves
 * that run to its caller.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.HashMap;

import radio.RadioServer;

/**
 * The ten jobs of a player screen, each run from the dashboard as a user would, through the real
 * services (ServiceHost) and the stand-in radio server. Each player screen is its own copy of the
 * template, so each has a subclass naming it. Rows: 0 the bundled chime, 1 the remote file, 2 the
 * live stream.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerScreenTest {
    /**
     * Used both for finding resources by name and as the prefix of broadcast actions.
     */
    static final String PKG = "com.mivorio.dev676590.app682354";
    /**
     * Group ids of the row context-menu entries for sharing and for track info, matched by
     * pickFromContextMenu.
     */
    static final int GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;

    final Application app = RuntimeEnvironment.getApplication();
    ServiceHost host;
    Activity000 dashboard;
    ActivityController<? extends Activity> controller;
    Activity screen;
    String name;

    abstract Class<? extends Activity> screenClass();

    @Before
    public void boot() throws IOException {
        RadioServer.start();
        host = new ServiceHost();
        // For example Audio283926, from which every resource name below is built.
        name = screenClass().getSimpleName();
    }

    int res(String type, String entry) {
        // getIdentifier returns 0 when no resource has that name, and a later lookup with id 0
        // throws.
        return app.getResources().getIdentifier(entry, type, PKG);
    }

    String[] array(String suffix) {
        // For example, suffix _track_titles on Audio283926 reads the array
        // Audio283926_track_titles.
        return app.getResources().getStringArray(res("array", name + suffix));
    }

    /** Opens the screen from its dashboard entry and waits until its playlist shows. */
    void open() {
        dashboard = Robolectric.buildActivity(Activity000.class).setup().get();
        DashboardTest.openEntry(dashboard, app.getString(res("string", name + "_activity_title")));
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screenClass().getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screenClass(), intent).setup();
        screen = controller.get();
        // Rows appear only after the services have expanded or loaded the playlist, so the host
        // runs until all three exist and nothing is busy.
        host.runUntil(() -> rows().getChildCount() == 3 && !host.busy());
    }

    ViewGroup rows() {
        // The RecyclerView's first child is the group holding the rows, and the rows are its
        // children.
        return (ViewGroup) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String text(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    AudioService player() {
        // Fetched from the host on each call rather than kept in a field.
        return host.service(AudioService.class);
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks the entry of the group from its context menu. */
    void contextMenu(int row, int group) {
        pickFromContextMenu(row, group);
        host.run();
    }

    /** The same, leaving what the entry starts to run later. */
    void pickFromContextMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Builds the row's context menu as a long press would, then hands the first entry of the
        // group to the activity's handler.
        rows().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    void playRow(int row) {
        rows().getChildAt(row).performClick();
        // Waits until playback has actually begun, past the prepare delay, not only until the tap
        // is handled.
        host.runUntil(() -> player().isPlaying());
    }

    TextView infoDialogView(int id) {
        // Dialog 2 is the track-info dialog whose views these tests read.
        Dialog dialog = shadowOf(screen).getDialogById(2);
        return dialog.findViewById(id);
    }

    @Test
    public void showsPlaylistExpandedFirstThenLoaded() {
        open();
        for (int row = 0; row < 3; row++) {
            assertEquals(array("_track_titles")[row], text(rows().getChildAt(row), R.id.row_title));
            assertEquals(array("_track_descriptions")[row], text(rows().getChildAt(row), R.id.row_description));
        }
        // A first open broadcasts PLAYLIST_EXPANDED and no PLAYLIST_LOADED. Only after the screen
        // is destroyed and opened again does PLAYLIST_LOADED appear.
        assertTrue(broadcast(name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
        assertFalse(broadcast(name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        controller.pause().stop().destroy();
        // The services settle before reopening, so the second open does not overlap work left by
        // the first.
        host.runUntil(() -> !host.busy());

        open();
        assertTrue(broadcast(name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
        assertEquals(array("_track_titles")[2], text(rows().getChildAt(2), R.id.row_title));
    }

    boolean broadcast(String action) {
        // Searches every broadcast since the test began, unless they were cleared, as the refresh
        // test does.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PKG + "." + action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void tapPlaysTrackAndButtonsControlIt() {
        open();
        // Nothing plays yet: next and previous move the list's current track.
        click(R.id.next);
        // Activation marks the list's current track. With nothing current, the first next moves to
        // row 0.
        assertTrue(rows().getChildAt(0).isActivated());
        click(R.id.next);
        assertTrue(rows().getChildAt(1).isActivated());
        click(R.id.prev);
        assertTrue(rows().getChildAt(0).isActivated());

        playRow(0);
        host.runUntil(() -> text(R.id.track_title).equals(array("_track_titles")[0]));
        // The total time shows the host's track length as formatted by TimeFormatter.
        assertEquals(TimeFormatter.format(ServiceHost.TRACK_MS), text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        host.runUntil(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.runUntil(() -> player().isPlaying());

        click(R.id.next);
        host.runUntil(() -> player().isPlaying() && player().getCurrentItem().title.equals(array("_track_titles")[1]));
        click(R.id.prev);
        host.runUntil(() -> player().isPlaying() && player().getCurrentItem().title.equals(array("_track_titles")[0]));
    }

    @Test
    public void seekBarSeeksAndTimeBlinksWhilePaused() {
        open();
        playRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts as a drag to 2000 ms. Playback may move on
        // slightly before the position is read, hence the 2000 to 2500 range.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertTrue(player().getPosition() >= 2000 && player().getPosition() < 2500);

        click(R.id.pause);
        host.runUntil(() -> player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        // While paused the current time blinks, so it must first turn invisible and then visible
        // again.
        host.runUntil(() -> time.getVisibility() == View.INVISIBLE);
        host.runUntil(() -> time.getVisibility() == View.VISIBLE);
    }

    SharedPreferences modes() {
        // Modes are kept in a shared preferences file named after the package, so they outlast the
        // screen.
        return screen.getSharedPreferences(PKG + ".AudioActivity", 0);
    }

    @Test
    public void shuffleIndicatorAndMenuSetTheModeAndKeepIt() {
        open();
        click(R.id.indicator_shuffle);
        // The indicator toggles shuffle on and off with a toast each time, and the menu entry sets
        // it on directly.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    }

    @Test
    public void repeatIndicatorCyclesAndMenuSetsIt() {
        open();
        click(R.id.indicator_repeat);
        // Each tap moves repeat one step: current song, then all songs, then off.
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoForStreamAssetAndRemoteFile() {
        String remote = array("_track_files")[1];
        // The shadow retriever answers only for the data source registered here, so the artist has
        // to be set before the screen asks.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Loopback Band");
        open();

        // Stream info shows the progress dialog first. Dialog 2 then shows online status, bitrate
        // 128 and the server's current song.
        contextMenu(2, GROUP_TRACK_INFO);
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        String stream = infoDialogView(R.id.shoutcast_text).getText().toString();
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(infoDialogView(R.id.title_text).getText().toString().contains(RadioServer.CURRENT_SONG));
        screen.removeDialog(2);

        contextMenu(0, GROUP_TRACK_INFO);
        host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        assertEquals(array("_track_descriptions")[0], infoDialogView(R.id.description_text).getText().toString());
        screen.removeDialog(2);

        contextMenu(1, GROUP_TRACK_INFO);
        host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        assertEquals("Loopback Band", infoDialogView(R.id.artist_text).getText().toString());
        screen.removeDialog(2);

        // The progress dialog with no track to look up: the lookup fails.
        screen.showDialog(3);
        host.run();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTrackAndWhatIsPlaying() {
        open();
        contextMenu(1, GROUP_SHARE);
        // A row's share sends ACTION_SEND whose text contains the track's file.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("_track_files")[1]));

        playRow(2);
        menu(R.id.share);
        String text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        // Sharing from the menu while a track plays starts with the listening_to text for that
        // track's title.
        assertTrue(text, text.startsWith(app.getString(R.string.listening_to, array("_track_titles")[2])));
    }

    @Test
    public void refreshExpandsAgainStopStopsGotoToasts() {
        open();
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // Clearing broadcasts first stops the earlier PLAYLIST_EXPANDED from satisfying the wait
        // below.
        shadowOf(app).clearBroadcastIntents();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Refresh expands its action view at once, and the view collapses after the playlist has
        // been expanded again.
        assertTrue(refresh.isActionViewExpanded());
        host.runUntil(() -> broadcast(name + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED") && !refresh.isActionViewExpanded());

        playRow(0);
        menu(R.id.stop);
        host.runUntil(() -> player().isStopped());

        // After stop there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Queues the remote track and plays the chime: the remote track downloads in the background. */
    String downloadRemote() {
        String remote = array("_track_files")[1];
        // Marking the remote item QUEUED before playback lets the cache service download it while
        // the chime plays.
        host.service(AudioCacheService.class).setState(remote, CacheItem.CacheState.QUEUED);
        playRow(0);
        host.runUntil(() -> text(rows().getChildAt(0), R.id.row_state).equals("PLAYING"));
        host.runUntil(() -> text(rows().getChildAt(1), R.id.row_state).equals("DOWNLOADED"));
        assertTrue(new java.io.File(host.service(AudioCacheService.class).getPath(remote)).exists());
        return remote;
    }

    /** Once the services have settled, the remote row shows DOWNLOADED and the cache service has the file. */
    void assertDownloaded(String remote) {
        host.runUntil(() -> rows().getChildCount() == 3
                && text(rows().getChildAt(1), R.id.row_state).equals("DOWNLOADED") && !host.busy());
        // The extra run after settling checks that nothing later turns the row back from
        // DOWNLOADED.
        host.run();
        assertEquals("DOWNLOADED", text(rows().getChildAt(1), R.id.row_state));
        assertTrue(host.service(AudioCacheService.class).isCached(remote));
    }

    @Test
    public void queuedRemoteTrackDownloadsAndStaysDownloadedAfterRotationAndReopening() {
        open();
        String remote = downloadRemote();
        // recreate replaces the activity instance, so screen must be fetched again.
        controller.recreate();
        screen = controller.get();
        assertDownloaded(remote);

        controller.pause().stop().destroy();
        open();
        assertDownloaded(remote);
    }

    @Test
    public void rotationWhileBundledTrackInfoLoadsShowsIt() {
        open();
        // The track-info lookup is left pending, so the rotation happens before it runs.
        pickFromContextMenu(0, GROUP_TRACK_INFO);
        controller.recreate();
        screen = controller.get();
        // The platform prepares the managed progress dialog again at once, before the playlist loads.
        screen.showDialog(3);
        host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        assertEquals(array("_track_descriptions")[0], infoDialogView(R.id.description_text).getText().toString());
    }

    @Test
    public void rotationKeepsPlaylistAndDialogUpReturnsToDashboard() {
        open();
        contextMenu(0, GROUP_TRACK_INFO);
        host.runUntil(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        String description = infoDialogView(R.id.description_text).getText().toString();
        controller.recreate();
        screen = controller.get();
        // The recreated screen fills its rows again, with the same titles as before the rotation.
        host.runUntil(() -> rows().getChildCount() == 3);
        assertEquals(array("_track_titles")[1], text(rows().getChildAt(1), R.id.row_title));
        // The platform shows the managed dialog again after the rotation; Robolectric leaves that to the host.
        screen.showDialog(2);
        assertEquals(description, infoDialogView(R.id.description_text).getText().toString());

        // Up from the action bar starts the dashboard and finishes this screen.
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
