package com.mivorio.dev676590.app682354;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class Audio283915Test extends PlayerScreenTest {
    @Override
    Class<? extends Activity> screenClass() {
        return Audio283915.class;
    }

    /** Another screen opened on top (from a link or the notification) has its own cache file. */
    @Test
    public void anotherScreenOnTopKeepsThisScreensDownloadStates() {
        open();
        String remote = downloadRemote();
        // Nothing plays, so only the cache service's own broadcasts refresh the rows.
        menu(R.id.stop);
        host.runUntil(() -> player().isStopped());
        controller.pause().stop();
        ActivityController<Audio283901> other = Robolectric.buildActivity(Audio283901.class).setup();
        host.runUntil(() -> !host.service(AudioCacheService.class).contains(remote) && !host.busy());
        other.pause().stop().destroy();

        controller.restart().resume();
        assertDownloaded(remote);
    }
}
