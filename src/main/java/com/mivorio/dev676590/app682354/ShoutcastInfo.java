package com.mivorio.dev676590.app682354;

import android.text.Html;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a Shoutcast server's HTML status page tells of its stream: whether it is up, its current,
 * unique, peak and most allowed listeners, its bitrate in kbps and the song now playing.
 */
final class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
    // For example "Stream is up at 128 kbps with 5 of 100 listeners (3 unique)".
    private static final Pattern STREAM_UP = Pattern.compile(
            "Stream\\s+is\\s+up\\s+at\\s+(\\d+)\\s+kbps\\s+with\\s+(\\d+)\\s+of\\s+(\\d+)\\s+listeners\\s+\\((\\d+)\\s+unique\\)");
    private static final Pattern PEAK = Pattern.compile("Listener Peak:\\s*(\\d+)");
    private static final Pattern SONG = Pattern.compile("Current Song:\\s*([^\\n]*)");

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    /** The one "no stream info" instance; callers compare with it by reference. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing, "" if the page names none. */
    String getSongTitle() {
        return songTitle;
    }

    /** Parses a status page; null when the page is not one. */
    static ShoutcastInfo fromHTML(String html) {
        // Each tag becomes a line break, so every table cell stands on its own line.
        String text = html.replaceAll("<[^>]*>", "\n");
        if (!text.contains("Server Status:")) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        Matcher stream = STREAM_UP.matcher(text);
        if (stream.find()) {
            info.online = 1;
            info.bitrate = Integer.parseInt(stream.group(1));
            info.currentListeners = Integer.parseInt(stream.group(2));
            info.maxListeners = Integer.parseInt(stream.group(3));
            info.uniqueListeners = Integer.parseInt(stream.group(4));
        }
        Matcher peak = PEAK.matcher(text);
        if (peak.find()) {
            info.peakListeners = Integer.parseInt(peak.group(1));
        }
        Matcher song = SONG.matcher(text);
        if (song.find()) {
            info.songTitle = Html.fromHtml(song.group(1)).toString().trim();
        }
        return info;
    }
}
