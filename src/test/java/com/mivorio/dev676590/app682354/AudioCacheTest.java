/*
 * Each test starts the radio server and a ServiceHost. It then drives the cache in one of two
 * ways: by sending action intents through send, which runs the host once, or by calling the bound
 * AudioCacheService directly. Results are read back from two places. One is the broadcasts the
 * application recorded, matched by action and by the file named in one of three extras. The other
 * is the service's own state queries. waitFor keeps running the host until the condition holds and
 * no started service is still busy, so assertions only see finished work.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.mivorio.dev676590.app682354.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import radio.RadioServer;

/**
 * The download cache as the screens use it: AudioCacheService bound through its ServiceBinder and
 * sent its actions, with FileDownloader, AudioCacheSaver and AudioCacheLoader run as the platform
 * runs started services, against the stand-in radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action, broadcast and extra name. Its trailing dot lets callers
     * append only the short name, e.g. PACKAGE + "extra.FILE".
     */
    private static final String PACKAGE = "com.mivorio.dev676590.app682354.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioCacheService cache;

    @Before
    public void bindCacheService() throws Exception {
        // The server has to be running before any test builds a URL with RadioServer.url.
        RadioServer.start();
        host = new ServiceHost();
        // The instance the host hands back is the one every direct call in the tests queries.
        cache = host.service(AudioCacheService.class);
    }

    /** Starts an AudioCacheService action as a screen does. */
    private void send(String action, String extra, String value) {
        // The intent names AudioCacheService explicitly, so the action string alone selects what
        // the service does. host.run then lets the started service handle it before send returns.
        app.startService(new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra." + extra, value));
        host.run();
    }

    /** Runs the services until the condition holds and every started service has finished. */
    private void waitFor(BooleanSupplier condition) {
        // Both parts must hold at once: a condition that is already true still waits until no
        // started service is busy.
        host.runUntil(() -> !host.busy() && condition.getAsBoolean());
    }

    private Intent broadcast(String action, String file) {
        // Returns the first recorded broadcast with the action that names the file in FROM_URI,
        // FILENAME or FILE, because different broadcasts carry the name in different extras.
        // Returns null when none matches, and the list grows for the whole test.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PACKAGE + action)
                    && (file.equals(intent.getStringExtra(PACKAGE + "extra.FROM_URI"))
                    || file.equals(intent.getStringExtra(PACKAGE + "extra.FILENAME"))
                    || file.equals(intent.getStringExtra(PACKAGE + "extra.FILE")))) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        // Collects the STATUS extra of every STATUS_CHANGE broadcast for the uri, in the order
        // sent, so a test can check the whole sequence of states.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast.STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra(PACKAGE + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PACKAGE + "extra.STATUS"));
            }
        }
        return statuses;
    }

    private String download(String uri) throws Exception {
        // Sends DOWNLOAD, waits for the DOWNLOADED broadcast for that uri, then asks the cache
        // where the file lives.
        send("DOWNLOAD", "FROM_URI", uri);
        waitFor(() -> broadcast("AudioCache.broadcast.DOWNLOADED", uri) != null);
        return cache.getPath(uri);
    }

    @Test
    public void downloadStoresTheTrackOnceAndThenAnswersAlreadyInCache() throws Exception {
        String uri = RadioServer.url("/files/one.wav");
        String path = download(uri);

        // Exactly these three statuses in this order, with no repeats and nothing after
        // DOWNLOADED.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        // The stored file must have the exact size the server sends: 44 + 8000 = 8044 bytes.
        assertEquals(44 + 8000, new File(path).length());
        assertTrue(cache.getItem(uri).downloaded);
        for (String action : List.of("DOWNLOADING", "DOWNLOADED")) {
            assertEquals(path, broadcast("AudioCache.broadcast." + action, uri).getStringExtra(PACKAGE + "extra.TO_PATH"));
        }

        // A second request for a cached track returns true without starting any service. Instead
        // it broadcasts ALREADY_IN_CACHE carrying the path and the autoplay flag given as the
        // third argument.
        assertTrue(cache.download(uri, false, true));
        assertNull(shadowOf(app).getNextStartedService());
        Intent again = broadcast("AudioCache.broadcast.ALREADY_IN_CACHE", uri);
        assertEquals(path, again.getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertTrue(again.getBooleanExtra(PACKAGE + "extra.AUTOPLAY", false));
        assertEquals(CacheState.READY, cache.getState(uri));
    }

    @Test
    public void webPageIsRefusedDownloadCanBeCancelledAndNoNetworkStartsNothing() throws Exception {
        String page = RadioServer.url("/page.html");
        send("DOWNLOAD", "FROM_URI", page);
        // A page that is not audio ends in ERROR with a message, and leaves neither a cache entry
        // nor a file behind.
        waitFor(() -> cache.getState(page) == CacheState.ERROR);
        assertNotNull(broadcast("AudioCache.broadcast.ERROR", page).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        assertFalse(cache.isCached(page));
        assertFalse(new File(cache.getPath(page)).exists());

        String slow = RadioServer.url("/slow/two.wav");
        send("DOWNLOAD", "FROM_URI", slow);
        // Runs only until the download has begun, not until it ends, so the cancel lands while the
        // transfer is still running.
        host.runUntil(() -> cache.getState(slow) == CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        // Cancelling sets CANCELLED and removes the partial file, and DOWNLOADED is never
        // broadcast for it.
        waitFor(() -> cache.getState(slow) == CacheState.CANCELLED && !new File(cache.getPath(slow)).exists());
        assertFalse(cache.isCached(slow));
        assertNull(broadcast("AudioCache.broadcast.DOWNLOADED", slow));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false, starts no service and leaves the state
        // at NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String three = RadioServer.url("/files/three.wav");
        assertFalse(cache.download(three, false, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheState.NONE, cache.getState(three));
    }

    @Test
    public void deleteRemovesTheCachedFileAndLeavesTheItemReady() throws Exception {
        String uri = RadioServer.url("/files/four.wav");
        String path = download(uri);

        // Deleting removes only the file. The item stays as READY with downloaded false, and
        // DELETED still reports the old path.
        send("DELETE", "FROM_URI", uri);
        waitFor(() -> broadcast("AudioCache.broadcast.DELETED", uri) != null);
        assertFalse(new File(path).exists());
        assertEquals(CacheState.READY, cache.getState(uri));
        assertFalse(cache.getItem(uri).downloaded);
        assertEquals(path, broadcast("AudioCache.broadcast.DELETED", uri).getStringExtra(PACKAGE + "extra.TO_PATH"));
    }

    @Test
    public void cacheIsSavedAndLoadedAndSwitchingFilesSavesTheCurrentOneFirst() throws Exception {
        String uri = RadioServer.url("/files/five.wav");
        // requestCache loads the named file and broadcasts LOADED with its name. A file never
        // saved yet leaves the uri absent.
        cache.requestCache("Audio283926_cache.dat");
        waitFor(() -> broadcast("AudioCache.broadcast.LOADED", "Audio283926_cache.dat") != null);
        assertFalse(cache.contains(uri));

        // PAUSED is saved, then overwritten in memory with STOPPED, so seeing PAUSED after
        // LOAD_CACHE proves the state came back from the file.
        cache.setState(uri, CacheState.PAUSED);
        send("SAVE_CACHE", "FILENAME", "Audio283926_cache.dat");
        waitFor(() -> broadcast("AudioCache.broadcast.SAVED", "Audio283926_cache.dat") != null);
        assertTrue(new File(app.getFilesDir(), "Audio283926_cache.dat").exists());
        cache.setState(uri, CacheState.STOPPED);
        send("LOAD_CACHE", "FILENAME", "Audio283926_cache.dat");
        waitFor(() -> cache.getState(uri) == CacheState.PAUSED);

        // Another screen's file: the current one is saved (with STREAMING) before it is loaded.
        cache.setState(uri, CacheState.STREAMING);
        cache.requestCache("Audio283936_cache.dat");
        waitFor(() -> broadcast("AudioCache.broadcast.LOADED", "Audio283936_cache.dat") != null);
        // Loading the other screen's file replaces the in-memory items, so the uri is gone until
        // the first file is requested again.
        assertFalse(cache.contains(uri));
        cache.requestCache("Audio283926_cache.dat");
        waitFor(() -> cache.contains(uri));
        assertEquals(CacheState.STREAMING, cache.getState(uri));
        // Switching back to the first file also saved the second one, as its SAVED broadcast
        // shows.
        assertNotNull(broadcast("AudioCache.broadcast.SAVED", "Audio283936_cache.dat"));
    }
}
