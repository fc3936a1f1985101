/*
 * Runs SetRingtoneService once per case on a track of the playlist that
 * AudioServiceTest.screenPlaylist builds. It passes the item, the playlist folder and a
 * RingtoneManager type as extras, then takes the last broadcast sent as the outcome. A bundled
 * track must be copied into a media store entry and become the default for the asked type only. A
 * live stream, item 2, must be refused with an ERROR broadcast and no default set.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    static final String PREFIX = "com.mivorio.dev676590.app682354.SetRingtoneService.";

    final Application app = RuntimeEnvironment.getApplication();
    final Playlist playlist = AudioServiceTest.screenPlaylist(app);

    /** Sets the playlist's track as a screen does, and returns the service's broadcast. */
    Intent setSound(int index, int type) {
        // handleIntent runs onHandleIntent synchronously, so the last broadcast belongs to this
        // call; sent.get throws if nothing was broadcast at all.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", playlist.getItem(index));
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bundledTrackBecomesTheAlarm() throws IOException {
        // The host's part: Robolectric's media store keeps no files, so the test takes what is
        // written to the new entry.
        Uri entry = Uri.parse("content://media/external/audio/media/1");
        // The stream is registered before the service runs, so whatever it writes to this entry
        // lands in copy and can be compared byte for byte with the asset.
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(entry, copy);
        Intent result = setSound(0, RingtoneManager.TYPE_ALARM);
        assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
        try (InputStream asset = app.getAssets().open("Audio283901/chime.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
        }
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the asked type changes; the ringtone default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void liveStreamIsRefused() {
        // Item 2 is the live stream; asking for TYPE_RINGTONE leaves that default unset, as the
        // next lines check.
        Intent result = setSound(2, RingtoneManager.TYPE_RINGTONE);
        assertEquals(PREFIX + "ERROR", result.getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
