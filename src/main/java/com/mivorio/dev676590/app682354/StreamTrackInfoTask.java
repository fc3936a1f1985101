package com.mivorio.dev676590.app682354;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL; execute(url). */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // Nothing is left to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
