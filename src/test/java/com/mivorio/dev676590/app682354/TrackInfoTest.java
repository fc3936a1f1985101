/*
 * Robolectric tests that run Fetcher and StreamTrackInfoTask against the loopback RadioServer and
 * record, in order, what each one reports to its listener. Each task is started with execute and
 * waited on with get. Its result only reaches the listener once the main looper is idled.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /** Records what a Fetcher tells its listener, in order. */
    static final class Heard implements Fetcher.FetchListener, TrackInfoCallback {
        final List<Object> told = new ArrayList<>();

        @Override
        public void onResult(ShoutcastInfo info) {
            told.add(info);
        }

        @Override
        public void onError(String url, int code) {
            told.add(code + " " + url);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            told.add(info);
        }
    }

    @Before
    public void startRadio() throws Exception {
        // Once the server is listening, later calls return at once, so each test reuses the same
        // server.
        RadioServer.start();
    }

    /** Waits for the started task and delivers its result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> started) throws Exception {
        // get only waits for the background work, and the listener is not told until the main
        // looper runs the delivery that was posted to it.
        started.get();
        ShadowLooper.idleMainLooper();
    }

    private static List<Object> fetch(String url) throws Exception {
        Heard heard = new Heard();
        finish(new Fetcher(heard).execute(url));
        return heard.told;
    }

    @Test
    public void noStatusPageEndsInTheErrorPathWithItsCode() throws Exception {
        String page = RadioServer.url("/page.html");
        String missing = RadioServer.url("/missing");
        String closed;
        // Port 0 binds a free port, and the try closes it again, so the address built from it has
        // nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
        }
        // Each kind of failure reports its own code: the plain page gives -1, the closed port -2
        // and the missing path -3.
        assertEquals(List.of("-1 " + page), fetch(page).subList(0, 1));
        assertEquals(List.of("-2 " + closed), fetch(closed).subList(0, 1));
        assertEquals(List.of("-3 " + missing), fetch(missing).subList(0, 1));
        // After its error, the plain page also reports a null result as the second thing heard.
        assertNull(fetch(page).get(1));

        String unreadable = RadioServer.url("/files/broken.wav");
        // The retriever shadow throws this exception when this data source is set, so the task
        // meets an unreadable file.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        Heard heard = new Heard();
        finish(new StreamTrackInfoTask(heard).execute(unreadable));
        // A failed read reaches the callback as a null TrackInfo, not as an error.
        assertNull(heard.told.get(0));
    }
}
