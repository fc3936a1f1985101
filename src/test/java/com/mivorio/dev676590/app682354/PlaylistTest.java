/*
 * Checks Playlist's navigation, shuffle and identity rules on playlists built in memory.
 * playlist(n) gives n FILE tracks whose file, title and description are the same local URL,
 * differing only by index. advance and previous move getCurrentIndex according to repeatMode and
 * to whether the move is MANUAL or AUTOMATIC. isEqualTo, isSameAs and hasSameOrder compare two
 * playlists at different strictness. AudioItem comparisons tell a full item match apart from a URI
 * match.
 */
package com.mivorio.dev676590.app682354;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the screens and the audio service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int tracks) {
        // The (id, title) constructor needs no Context, and expand takes the arrays directly
        // rather than resource ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/list", "List");
        String[] files = new String[tracks];
        String[] types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "http://127.0.0.1:8765/files/" + i + ".wav";
            types[i] = "FILE";
        }
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist list = playlist(3);
        // A new playlist has no current track, so the index starts at -1.
        assertEquals(-1, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // previous from index 0 wraps to the last index, 2 of a three-track list.
        list.previous();
        assertEquals(2, list.getCurrentIndex());

        // The last track ends: nothing is current with repeat off, the list starts over with all
        // tracks; the user's next always starts over.
        list.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        list.setCurrentIndex(2);
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.advance(Playlist.AdvanceReason.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.setCurrentIndex(2);
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());

        // One track repeats when it ends, but the user's next moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.advance(Playlist.AdvanceReason.AUTOMATIC);
        // With ONE_TRACK the index stays 0 when the track ends.
        assertEquals(0, list.getCurrentIndex());
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(list.isCurrentIndex(1));
        assertEquals(list.getItem(1), list.getCurrentItem());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        // After shuffle from index 5 with ALL_TRACKS, the eight indices seen before each advance
        // are all different, and the ninth position is 5 again, so the cycle closes where it
        // began.
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            played.add(list.getCurrentIndex());
            list.advance(Playlist.AdvanceReason.AUTOMATIC);
        }
        assertEquals(8, played.size());
        assertEquals(5, list.getCurrentIndex());
        list.previous();
        // previous followed by a MANUAL advance comes back to index 5, so in shuffled order the
        // two moves undo each other.
        list.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(5, list.getCurrentIndex());

        // The same tracks in another order: the same playlist, but not the same order.
        Playlist sequential = playlist(8);
        assertTrue(sequential.isSameAs(list));
        // isSameAs ignores track order while hasSameOrder does not.
        assertFalse(sequential.hasSameOrder(list));
    }

    @Test
    public void samenessOfPlaylistsAndItems() throws Exception {
        Playlist list = playlist(3);
        Playlist copy = playlist(3);
        // isEqualTo also compares the current index; isSameAs ignores it but does compare the id.
        assertTrue(list.isEqualTo(copy));
        copy.setCurrentIndex(1);
        assertFalse(list.isEqualTo(copy));
        assertTrue(list.isSameAs(copy));
        assertFalse(list.isSameAs(null));
        Playlist other = playlist(3);
        other.id = "Audio2/list";
        assertFalse(list.isSameAs(other));
        assertFalse(list.hasSameOrder(playlist(2)));

        AudioItem item = list.getItem(2);
        // An item from another playlist built the same way is found, so indexOf matches by
        // content, not by object identity.
        assertEquals(2, copy.indexOf(item));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertFalse(AudioItem.areSame(list.getItem(0), AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, item));
        // Same URI, other title: indexOf(AudioItem) no longer finds it, while indexOf(uri) still
        // finds index 2.
        AudioItem renamed = new AudioItem(item.uri, "New title", "", null, null, null, AudioItem.Source.FILE);
        assertEquals(-1, list.indexOf(renamed));
        assertEquals(2, list.indexOf(renamed.uri));

        // An item crosses a Bundle as a Parcelable.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the read starts at the data just written.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, back));
        assertEquals(item.description, back.description);
    }
}
