/*
 * Drives each of the fifteen screen-specific playlist managers in SCREENS through reflection.
 * start creates a manager by class name, handle calls its onHandleIntent directly on the test
 * thread, and current reads or replaces the static current playlist its class keeps. Outcomes are
 * read from what the manager leaves behind: the STATUS string in the screen's SharedPreferences
 * and the broadcasts Robolectric's shadow application recorded. The static playlist and the
 * preference file outlive any single instance, so one instance can save and a fresh one load.
 * Cancellation is staged by a preference listener that sends CANCEL to onStartCommand once the
 * manager writes LOADING or EXPANDING.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The fifteen PlaylistManagers, each sent the intents its screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each screen number names its manager class (Audio<screen>_PlaylistManager) and prefixes that
     * screen's actions, broadcasts, preference file and resource arrays.
     */
    static final String[] SCREENS = {"283901", "283910", "283912", "283914", "283915", "283920", "283926",
            "283927", "283929", "283936", "283937", "283938", "298236", "298239", "300031"};
    private static final String PKG = "com.mivorio.dev676590.app682354";
    /**
     * Extra keys carry no screen number, so every manager reads the same extra names; only actions
     * and broadcasts differ per screen.
     */
    private static final String EXTRA = PKG + ".PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    // Held here: SharedPreferences keeps its listeners weakly.
    private final List<SharedPreferences.OnSharedPreferenceChangeListener> listeners = new ArrayList<>();

    /**
     * create() runs onCreate but delivers no intent, so every intent a test sends goes through
     * handle.
     */
    private IntentService start(String screen) throws Exception {
        Class<? extends IntentService> type =
                Class.forName(PKG + ".Audio" + screen + "_PlaylistManager").asSubclass(IntentService.class);
        return Robolectric.buildIntentService(type).create().get();
    }

    /**
     * A null filename is still put as an extra; CANCEL is built that way.
     */
    private Intent intent(String screen, String action, String filename) {
        Intent intent = new Intent(PKG + ".Audio" + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private static void handle(IntentService manager, Intent intent) throws Exception {
        // onHandleIntent is protected and declared on the concrete subclass, so it is looked up
        // there and opened with setAccessible; the call runs the whole job synchronously, and the
        // asserts that follow see its results.
        Method onHandleIntent = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
    }

    /** Calls the manager's static getter (no argument) or setter (a Playlist) of its current playlist. */
    private static Playlist current(IntentService manager, Playlist... set) throws Exception {
        // Takes the first matching static method: with no argument, one with no parameters that
        // returns Playlist; with one, one whose only parameter is Playlist. The order of
        // getDeclaredMethods is unspecified, so with several methods of one shape the choice would
        // not be fixed.
        for (Method method : manager.getClass().getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && (set.length == 0
                    ? method.getParameterCount() == 0 && method.getReturnType() == Playlist.class
                    : Arrays.equals(method.getParameterTypes(), new Class<?>[]{Playlist.class}))) {
                method.setAccessible(true);
                // The cast spreads the varargs array as invoke's arguments: empty for the getter,
                // one Playlist for the setter.
                return (Playlist) method.invoke(null, (Object[]) set);
            }
        }
        throw new AssertionError("no current playlist in " + manager.getClass());
    }

    private SharedPreferences prefs(String screen) {
        // One preference file per screen, so a screen's STATUS never shows another screen's
        // result.
        return app.getSharedPreferences(PKG + ".Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE);
    }

    private String status(String screen) {
        return prefs(screen).getString("STATUS", null);
    }

    /** The last broadcast the manager sent with the given ending of its action. */
    private Intent broadcast(String screen, String kind) {
        // Scans from the newest recorded broadcast, so after several jobs in one loop the latest
        // outcome is the one checked; returns null when nothing matches.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ((PKG + ".Audio" + screen + ".PlaylistManager.broadcast." + kind).equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    /** The statuses of all ERROR broadcasts the manager sent. */
    private List<String> errors(String screen) {
        // Unlike broadcast, keeps every ERROR status in send order, so a test can look for one
        // status without depending on which came last.
        List<String> statuses = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + ".Audio" + screen + ".PlaylistManager.broadcast.ERROR").equals(sent.getAction())) {
                statuses.add(sent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private int array(String screen, String name) {
        // getIdentifier returns 0 when the array resource does not exist, and that 0 is passed on
        // unchanged.
        return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", PKG);
    }

    /** The playlist a screen hands its manager before EXPAND: its key and modes, no tracks. */
    private static Playlist seed(Context context, String screen) {
        // With no tracks, a size of zero after a cancelled job shows that the job neither filled
        // nor replaced this playlist.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Audio" + screen + "/playlist_682354_676590_" + screen;
        expander.createMode = Playlist.PlaylistCreateMode.AUTOMATIC;
        return expander.build();
    }

    /** The playlist a screen builds on the spot from its arrays. */
    private Playlist built(String screen) {
        // Uses the same four arrays that expand sends by id, so a saved file holds the screen's
        // full track list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.id = "Audio" + screen + "/playlist_682354_676590_" + screen;
        return expander.fromResources(app, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types")).build();
    }

    private Intent expand(String screen) {
        Intent intent = intent(screen, "EXPAND", "Audio" + screen + "_playlist.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
        // With this flag a finished expand would also save, so the cancel test checks that no
        // PLAYLIST_SAVED follows.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void savedPlaylistOlderThanTheMaxAgeIsNotLoaded() throws Exception {
        // Saves with one instance, clears the static playlist, then loads with a fresh instance
        // after 20 ms with a 5 ms maximum age, so the file is already too old.
        for (String screen : SCREENS) {
            String file = "Audio" + screen + "_playlist.json";
            IntentService manager = start(screen);
            current(manager, built(screen));
            handle(manager, intent(screen, "SAVE", file));
            assertEquals(screen, "SAVED", status(screen));

            // The cast makes the varargs a one-element array holding null, which picks the setter;
            // a bare null would be taken as the array itself, and set.length would throw.
            current(manager, (Playlist) null);
            Thread.sleep(20);
            handle(start(screen), intent(screen, "LOAD", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
            assertEquals(screen, "STALE", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // The fresh instance shares the static playlist, so reading it through manager shows
            // that the stale load left it null.
            assertNull(screen, current(manager));
        }
    }

    @Test
    public void loadOfAMissingBadOrUnnamedFileReportsWhy() throws Exception {
        for (String screen : SCREENS) {
            handle(start(screen), intent(screen, "LOAD", "missing.json"));
            assertEquals(screen, "NOT_FOUND", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // Not a saved playlist: the loader fails without an exception, and that is reported.
            try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
                out.write("no playlist".getBytes());
            }
            handle(start(screen), intent(screen, "LOAD", "bad.json"));
            assertEquals(screen, "ERROR_LOADING", broadcast(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

            // An empty filename fails differently from a missing or unreadable file: it reports
            // ERROR_LOADING as the stored STATUS and as an ERROR broadcast.
            handle(start(screen), intent(screen, "LOAD", ""));
            assertEquals(screen, "ERROR_LOADING", status(screen));
            assertEquals(screen, "ERROR_LOADING", broadcast(screen, "ERROR").getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void cancelStopsARunningLoadOrExpand() throws Exception {
        // One file saved from screen 283901's arrays serves every screen's LOAD, so each load has
        // a real file to work through until it is cancelled.
        new Playlist.PlaylistLoader(built("283901")).save(app, "saved.json");
        for (String screen : SCREENS) {
            // Each pair holds the status that triggers the cancel and the status the cancel must
            // leave.
            for (String[] job : new String[][]{{"LOADING", "CANCELLED_LOADING"}, {"EXPANDING", "CANCELLED_EXPANDING"}}) {
                IntentService manager = start(screen);
                current(manager, seed(app, screen));
                Intent cancel = intent(screen, "CANCEL", null);
                // The screen's CANCEL reaches onStartCommand on the main thread while the job runs.
                prefs(screen).registerOnSharedPreferenceChangeListener(listener(job[0], () ->
                        manager.onStartCommand(cancel, 0, 2)));
                // While the job runs, the listener sends CANCEL with start id 2 as soon as job[0]
                // is written to preferences.
                handle(manager, job[0].equals("LOADING")
                        ? intent(screen, "LOAD", "saved.json") : expand(screen));
                assertTrue(screen, errors(screen).contains(job[1]));
                assertEquals(screen, job[1], status(screen));
                assertTrue(screen, shadowOf(manager).isStoppedBySelf());
                assertNull(screen, broadcast(screen, "PLAYLIST_LOADED"));
                assertNull(screen, broadcast(screen, "PLAYLIST_EXPANDED"));
                // The seed is still current with no tracks, so the cancelled job neither loaded
                // nor expanded into it.
                assertEquals(screen, 0, current(manager).size());
                assertNull(screen, broadcast(screen, "PLAYLIST_SAVED"));
            }
        }
    }

    private SharedPreferences.OnSharedPreferenceChangeListener listener(String status, Runnable action) {
        // Reads the changed key's value as a string and acts only when it equals the wanted
        // status.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) -> {
            if (status.equals(preferences.getString(key, null))) {
                action.run();
            }
        };
        // Listeners are never unregistered, so each stays on its screen's preferences for the rest
        // of the test.
        listeners.add(listener);
        return listener;
    }
}
