package com.mivorio.dev676590.app682354;

/** Told, on the UI thread, the tags a track-info task read; null when the track can't be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
