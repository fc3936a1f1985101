package com.mivorio.dev676590.app682354;

import java.util.HashMap;

/** Reads the tags of a remote audio file from its URL; execute(url). */
final class StreamTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    StreamTrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
